/*
 * Handles a domain-deletion request. It answers CORS preflight, resolves the caller from the
 * bearer token, and then handles a POST whose JSON names a domain: it checks the domain against
 * the database, removes it there, and forwards the same body to a local backend whose status code
 * becomes the reply. A missing domain gets 404 and a caller who does not administer it gets 401.
 * Bad JSON or a database failure goes through sendError.
 */
package code;

import static code.Helper.checkTokenGetUser;
import static code.Helper.sendCors;
import static code.Helper.sendError;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		String m = httpExchange.getRequestMethod();
		if(m.compareToIgnoreCase("options")==0)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_OK);
			return;
		}
		// The body is read before the token check, so it is consumed even for requests later
		// rejected with 401.
		String body = readBody(httpExchange.getRequestBody());
		//controllo token
		String username;
		if((username = checkTokenGetUser(httpExchange))==null)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		
		if(m.compareToIgnoreCase("POST") == 0) {
			JSONObject informazioniCancellazioneJSON;
			String dominioDaCancellare;
			try {
				informazioniCancellazioneJSON = new JSONObject(body);
				dominioDaCancellare = informazioniCancellazioneJSON.getString("domain");
				
				//controllo esistenza del dominio
				if(DBC.getDomain(dominioDaCancellare) == null )
				{
					sendCors(httpExchange, HttpURLConnection.HTTP_NOT_FOUND);
					return;
				}
				
				//controllo amministrazione in dominio
				if(!DBC.getDomainsAdmin(username).contains(dominioDaCancellare)) {
					sendCors(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED);
					return;
				}
				
				
				//se non ho ancora fatto il return vuol dire che posso cancellare dal database
				DBC.delDom(dominioDaCancellare);
				
			}catch(SQLException | JSONException e) {
				e.printStackTrace();
				sendError(httpExchange, e);
				return;
			}
			
			HttpURLConnection urlPython = (HttpURLConnection) new URL("http://127.0.0.1:3002/delete").openConnection();
			urlPython.setRequestMethod("POST");
			urlPython.setRequestProperty("Content-Type", "application/json");
			urlPython.setRequestProperty("Accept", "application/json");
			urlPython.setDoOutput(true);
			urlPython.setConnectTimeout(5000);
			urlPython.setReadTimeout(5000);
				
			
			DataOutputStream wr = new DataOutputStream(urlPython.getOutputStream());
			
			// The client's body is forwarded unchanged, so the backend sees the same "domain"
			// field checked above.
			wr.writeBytes(body);
				
			wr.flush();
			wr.close();
				
			//mi prendo la risposta
			int status = urlPython.getResponseCode();
				
	   		//con uno stato di errore la risposta sta nell'error stream, che può mancare
	   		InputStream risposta = status < HttpURLConnection.HTTP_BAD_REQUEST ? urlPython.getInputStream() : urlPython.getErrorStream();
	   		BufferedReader in = new BufferedReader(new InputStreamReader(risposta != null ? risposta : InputStream.nullInputStream()));
	   		String inputLine;
	   		StringBuffer content = new StringBuffer();
	   		while ((inputLine = in.readLine()) != null) {
	   			content.append(inputLine);
	   		}
	 		in.close();
	   		urlPython.disconnect();
	   			
	   		// The backend's status is relayed with no body, e.g. a backend 200 becomes a 200 to
	   		// the client.
	   		sendCors(httpExchange, status);
	   		return;
		}
	}
	
	/**
	 * Reads until read returns -1, appending each byte as one char; an IOException is printed and
	 * the text read so far is returned, so a failure yields a partial or empty string instead of
	 * an exception.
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
