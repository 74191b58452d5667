/*
 * Shared helpers used by the HTTP handlers. sendCors writes every reply with permissive CORS
 * headers, and sendError maps an exception to a status through it. checkTokenGetUser turns the
 * Authorization header into a username via TokenHandler, and callers treat null as 401. parseQuery
 * splits a raw query string into decoded parameters.
 */
package code;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import io.fusionauth.jwt.JWTExpiredException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Helper {

	/**
	 * Headers must be added before sendResponseHeaders, because that call sends them. A null
	 * response sends length -1, meaning no body; otherwise the length is the encoded byte count
	 * rather than the character count, so the declared length matches what is written.
	 */
	public static void sendCors(HttpExchange httpExchange, int status, String response) throws IOException  {
		Headers headers = httpExchange.getResponseHeaders();
		headers.add("Access-Control-Allow-Origin", "*");
		headers.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		headers.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
		if(response==null) {
			httpExchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] r = response.getBytes();
		httpExchange.sendResponseHeaders(status, r.length);
		OutputStream os = httpExchange.getResponseBody();
		os.write(r);
		os.close();
	}

	public static void sendCors(HttpExchange httpExchange, int status) throws IOException {
		sendCors(httpExchange,status,null);
	}

	public static void sendCors(HttpExchange httpExchange, String response) throws IOException {
		sendCors(httpExchange,HttpURLConnection.HTTP_OK,response);
	}

	//400 se il corpo della richiesta non è il JSON atteso, 500 se il database fallisce
	public static void sendError(HttpExchange httpExchange, Exception e) throws IOException {
		// Any exception other than JSONException gets 500, not only SQLException.
		sendCors(httpExchange, e instanceof JSONException ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/**
	 * Returns null when the header is absent, shorter than seven characters, not three
	 * dot-separated parts, or fails verification. The first seven characters, the length of
	 * "Bearer ", are dropped without being checked; e.g. "Bearer a.b.c" gives token "a.b.c" and
	 * signature "c".
	 */
	public static String checkTokenGetUser(HttpExchange httpExchange) {
		List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
		if(authorization==null || authorization.isEmpty() || authorization.get(0).length()<7)
			return null;
		String bearerToken = authorization.get(0).substring(7);
		String[] split = bearerToken.split("[.]");
		if(split.length!=3)
			return null;
		String firma = split[2];
		try {
			return TokenHandler.verificaToken(bearerToken,firma);
		} catch (NoSuchAlgorithmException | IOException | JSONException | JWTExpiredException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Example: "domain=x&domain=y&flag" maps domain to the list [x, y] and flag to null. A
	 * repeated key first holds a String and becomes a List on its second occurrence. Names and
	 * values are decoded with the JVM's file.encoding charset, and a null query throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, Object> parameters = new HashMap<>();
        if (query == null) {
            throw new IllegalArgumentException("Query string can't be null");
        }
        // query should be look like param=value&param2=value2
        String[] pairs = query.split("[&]");
        for (String pair : pairs) {
            // Only the first two split parts are read, so "a=b=c" maps a to b, and a pair without
            // '=' keeps a null value.
            String[] param = pair.split("[=]");
            String key = null;
            String value = null;
            if (param.length > 0) {
                key = URLDecoder.decode(param[0], System.getProperty("file.encoding"));
            }
            if (param.length > 1) {
                value = URLDecoder.decode(param[1], System.getProperty("file.encoding"));
            }
            if (parameters.containsKey(key)) {
                Object obj = parameters.get(key);
                if(obj instanceof List) {
                    List<String> values = (List<String>)obj;
                    values.add(value);
                } else if(obj instanceof String) {
                    List<String> values = new ArrayList<>();
                    values.add((String)obj);
                    values.add(value);
                    parameters.put(key, values);
                }
            } else {
                parameters.put(key, value);
            }
        }
        return parameters;
    }
}
