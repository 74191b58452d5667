/*
 * Starts a domain. After CORS preflight and the token check, a POST whose JSON names a domain the
 * caller administers is forwarded unchanged to a local backend, and the backend's status is
 * relayed. On a 2xx status the domain's state in the database is set to 1. Non-administrators get
 * 401, and bad JSON or database errors go through sendError.
 */
package code;

import static code.Helper.checkTokenGetUser;
import static code.Helper.sendCors;
import static code.Helper.sendError;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		//devo controllare se l'utente è admin, mandare la richiesta a python, aggiornare il database, mandare la risposta a react 
		//mi prendo i dati
		String m = httpExchange.getRequestMethod();
		//handle cors
		if(m.compareToIgnoreCase("options")==0)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_OK);
			return;
		}
		
		String body = readBody(httpExchange.getRequestBody());
		//controllo token
		String username;
		if((username = checkTokenGetUser(httpExchange))==null)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		
		if(m.compareToIgnoreCase("POST") == 0) {
			JSONObject informazioniStart = null;
			String dominio;
			
			try {
				informazioniStart = new JSONObject(body);
				dominio = informazioniStart.getString("domain");
				// Being a plain user of the domain is not enough; only administrators pass this
				// check.
				if( !DBC.getDomainsAdmin(username).contains(dominio) ) {
					//l'utente non è admin in quel dominio
					sendCors(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED);
					return;
				}
			} catch (JSONException | SQLException e1) {
				e1.printStackTrace();
				sendError(httpExchange, e1);
				return;
			}
			
			HttpURLConnection urlPython = (HttpURLConnection) new URL("http://localhost:3002/start").openConnection();
			urlPython.setRequestMethod("POST");
			urlPython.setRequestProperty("Content-Type", "application/json");
			urlPython.setRequestProperty("version", "1.0");
			urlPython.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(urlPython.getOutputStream());
			
			// The raw body is sent, not the parsed object, so every field the client included
			// reaches the backend.
			wr.writeBytes(body);
			
			wr.flush();
			wr.close();
			
			urlPython.setConnectTimeout(5000);
			urlPython.setReadTimeout(5000);
			
			// The request body is sent and the status read here; only that status is used, with no
			// response body read.
			int status = urlPython.getResponseCode();
			
			urlPython.disconnect();
			
			//spedisco
			sendCors(httpExchange, status);
			
			// The reply is already sent when the state is written, and the state changes only for
			// 200 to 299: e.g. 204 sets it to 1, while 300 or 500 leave it as it was.
			if(status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE)
				DBC.setStatoDomain(dominio,1);
		}
		
	}
	
	/**
	 * Reads until read returns -1, appending each byte as one char; an IOException is printed and
	 * the partial text is returned.
	 */
	private String readBody(InputStream is) {
		StringBuffer content = new StringBuffer();
	    try {
	        int ch;
	        while((ch = is.read()) != -1) { 
	            content.append((char)ch);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return content.toString();
	}

}
