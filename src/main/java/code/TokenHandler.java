package code;

import static code.Helper.checkTokenGetUser;
import static code.Helper.sendCors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import io.fusionauth.jwt.InvalidJWTSignatureException;
import io.fusionauth.jwt.Verifier;
import io.fusionauth.jwt.domain.Algorithm;
import io.fusionauth.jwt.domain.JWT;
import io.fusionauth.jwt.rsa.RSAVerifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET returns the caller's domains as {"response":[{"nome","stato","admin"}]}. Any method other
 * than GET or OPTIONS gets 405.
 */
public class TokenHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		String m = httpExchange.getRequestMethod();
		//handle cors
		if(m.compareToIgnoreCase("options")==0)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_OK);
			return;
		}
		//controllo token
		String username;
		if((username = checkTokenGetUser(httpExchange))==null)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		
		if(m.compareToIgnoreCase("GET") == 0) {
			JSONObject response = new JSONObject();
			JSONArray risposte = new JSONArray();

			JSONObject inner = null;
			try {
				//voglio avere tutti i domini di cui faccio parte, sia come admin che come user
				ArrayList<String> listaDomini = DBC.getDomainsUser(username);
				for(String s : listaDomini) {
					inner = new JSONObject();
					inner.put("nome",s);
                    inner.put("stato", DBC.getDomain(s).getStatus());
	    			inner.put("admin",false);
	        		risposte.put(inner);
				}
				listaDomini.clear();
				listaDomini = DBC.getDomainsAdmin(username);
				//caso utente è admin, restituisco true altrimenti false
	    		for(String s : listaDomini) {
	    			inner = new JSONObject();
	    			inner.put("nome",s);
					inner.put("stato", DBC.getDomain(s).getStatus());
					inner.put("admin",true);
	    			risposte.put(inner);
	    		}	
	    		response.put("response",risposte);
			} catch (SQLException | JSONException e) {
				e.printStackTrace();
				// Any database or JSON error drops the partial list and answers 500 with no body.
				sendCors(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
				return;
			}	
    		sendCors(httpExchange,HttpURLConnection.HTTP_OK, response.toString());
		}else {
			sendCors(httpExchange,HttpURLConnection.HTTP_BAD_METHOD,"{\"message\":\"Method not allowed!\"}");
		}
	}
	
	//il bearerToken consiste nella intestazione, payload e firma separati dai punti
	//la intestazione ci dice quale tipo di cifratura lato client è stato usato
	public static String verificaToken(String bearerToken,String firma) throws IOException, JSONException, NoSuchAlgorithmException {		//devo contattare keycloak e lui mi dà la chiave pubblica con la quale io posso verificare la firma fatta con la chiave privata
		// The key set is fetched on every call, so each authenticated request makes one extra
		// request to the identity server on localhost:8080.
		HttpURLConnection urlKeycloak = (HttpURLConnection) new URL("http://localhost:8080/realms/test00/protocol/openid-connect/certs").openConnection();
		
		//aggiungo gli header necessari
		urlKeycloak.setRequestMethod("GET");
		urlKeycloak.setRequestProperty("Content-Type", "application/json");
		urlKeycloak.setRequestProperty("Accept", "application/json");
		urlKeycloak.setDoOutput(true);
		
		//setto un timeout per la connessione
		urlKeycloak.setConnectTimeout(5000);
		urlKeycloak.setReadTimeout(5000);
		
		//mi prendo la risposta
   		BufferedReader in = new BufferedReader(new InputStreamReader(urlKeycloak.getInputStream()));
   		String inputLine;
   		StringBuffer content = new StringBuffer();
   		while ((inputLine = in.readLine()) != null) {
   			content.append(inputLine);
   		}
 		in.close();
   		urlKeycloak.disconnect();
   			
   		JSONObject risposta = new JSONObject(content.toString());
   		// Uses only the first key's first x5c certificate, wrapped in PEM markers so RSAVerifier
   		// can parse it.
   		String key = "-----BEGIN CERTIFICATE-----\n"+risposta.getJSONArray("keys").getJSONObject(0).getJSONArray("x5c").get(0).toString()+"\n-----END CERTIFICATE-----";
   		Verifier verifier = RSAVerifier.newVerifier(key);
		
		try {
			
	   		// The signed input is header.payload, which is everything before the last dot.
	   		byte[] message = bearerToken.substring(0, bearerToken.lastIndexOf('.')).getBytes(StandardCharsets.UTF_8);
	   		// The signature part is base64url, the JWT encoding, so the URL decoder is needed.
	   		byte[] data = Base64.getUrlDecoder().decode(firma);
			
	
			verifier.verify(Algorithm.RS256 , message,  data);
		}catch(InvalidJWTSignatureException e) { //se la firma non è valida il metodo verify lancia una eccezione, in quel caso ritorno null
			// An invalid signature returns null, which checkTokenGetUser treats as
			// unauthenticated.
			return null;
		}
   		
   		//la verify non ritorna 
   		
   		//qui ho poi il payload del token (quindi username e altre informazioni utili)
   		JWT jwt = JWT.getDecoder().decode(bearerToken,verifier);
   		// The user name comes from the preferred_username claim of the payload.
   		return jwt.getString("preferred_username");
	}

}
