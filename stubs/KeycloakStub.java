// Stand-in for Keycloak (realm test00 on localhost:8080), the sign-in service the back end checks tokens against.
// It is not Keycloak: at each start it makes a new RSA key with a self-signed certificate, serves that certificate,
// and signs a token for whatever username it is given. It checks no password.

import static code.Helper.sendCors;

import com.sun.net.httpserver.HttpServer;

import io.fusionauth.jwt.Signer;
import io.fusionauth.jwt.domain.JWT;
import io.fusionauth.jwt.rsa.RSASigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeycloakStub {

	//firma i token del realm
	static Signer signer;

	public static void main(String[] args) throws Exception {
		//chiave e certificato nuovi, in un keystore temporaneo
		File keystore = File.createTempFile("keycloak-stub", ".p12");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test00",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test00", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		keystore.delete();
		String certificato = Base64.getEncoder().encodeToString(ks.getCertificate("test00").getEncoded());
		signer = RSASigner.newSHA256Signer((PrivateKey) ks.getKey("test00", "changeit".toCharArray()));

		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/realms/test00/protocol/openid-connect/certs", ex -> sendCors(ex, new JSONObject().put("keys",
				new JSONArray().put(new JSONObject().put("kty", "RSA").put("alg", "RS256").put("use", "sig").put("x5c", new JSONArray().put(certificato)))).toString()));
		server.createContext("/realms/test00/protocol/openid-connect/token", ex -> {
			String username = null;
			for (String coppia : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = coppia.split("=", 2);
				if (kv.length == 2 && kv[0].equals("username"))
					username = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
			if (username == null) {
				sendCors(ex, HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("error", "invalid_request").toString());
				return;
			}
			// The token holds only expiry and preferred_username, unlike Keycloak, whose access
			// tokens also carry issuer, subject and issue time.
			JWT jwt = new JWT().setExpiration(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(10)).addClaim("preferred_username", username);
			sendCors(ex, new JSONObject().put("access_token", JWT.getEncoder().encode(jwt, signer)).put("token_type", "Bearer").toString());
		});
		server.start();
		System.out.println("Keycloak stand-in on port 8080");
	}
}
