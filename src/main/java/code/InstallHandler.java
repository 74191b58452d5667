/*
 * Creates a domain from a POST body holding a domain name, a users list and a services list. A
 * name already in the database gets 403. Otherwise it writes the domain, the caller as
 * administrator, the other users by role and the services. It then rewrites the services list with
 * the hosts and URIs the database returns and forwards the result to a local backend whose status
 * becomes the reply. If a database or JSON step fails, any domain row this request wrote is
 * deleted, the client gets an error, and the backend is not called.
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler implements HttpHandler{

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		//mi prendo i dati
		String m = httpExchange.getRequestMethod();
		//handle cors
		if(m.compareToIgnoreCase("options")==0)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_OK);
			return;
		}
		
		// For OPTIONS the body is never read; for every other method it is read before
		// authentication.
		String body = readBody(httpExchange.getRequestBody());
		//controllo token
		String username;
		if((username = checkTokenGetUser(httpExchange))==null)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_UNAUTHORIZED);
			return;
		}
		
		if(m.compareToIgnoreCase("POST") == 0) {
			JSONObject informazioniInput = null;
			String inserito = null; //il dominio scritto da questa richiesta
			try {
				//controllo esistenza del dominio, posso prendere il nome del dominio dal json senza controllo
				informazioniInput = new JSONObject(body);
				// An existing domain name is refused with 403 instead of being overwritten.
				if(DBC.getDomain(informazioniInput.getString("domain")) != null ) {
					sendCors(httpExchange, HttpURLConnection.HTTP_FORBIDDEN);
					return;
				}
			} catch (JSONException | SQLException e) {
				e.printStackTrace();
				sendError(httpExchange, e);
				return;
			}
			
			try {
				String domain = informazioniInput.getString("domain");
				
				//inserisco il dominio
				DBC.insertDom(domain);
				// inserito is set only after insertDom returns, so the cleanup in the catch
				// deletes a domain only when this request created it.
				inserito = domain;
				
				//inserisco l'amministratore
				DBC.insertAmministra(username, domain);
				
				//inserisco le info sugli utenti rimanenti
				JSONArray jsnArrUtenti = informazioniInput.getJSONArray("users");
				for (int i=0; i<jsnArrUtenti.length(); i++){ 
					
					//controllo che non mi stia assegnando
					JSONObject ob = jsnArrUtenti.getJSONObject(i);
					String user = ob.getString("user");
					// The caller's own entry in the list is skipped, so they keep the
					// administrator role recorded above whatever role the entry gives.
					if(username.equals(user))
						continue;
					// "A" records an administrator and "U" a user; any other role is printed to
					// standard error and that entry is skipped without failing the request.
					if( (ob.getString("role")).equals("A") )
						DBC.insertAmministra(user, domain);
					else if( (ob.getString("role")).equals("U") )
						DBC.insertUsa(user, domain);

					else
						System.err.println(ob.toString());
				}
				
				//inserisco i servizi
				JSONArray serviziDaInstallare = informazioniInput.getJSONArray("services");
				ArrayList<String> serviziHost = new ArrayList<String>();
				for (int i=0; i<serviziDaInstallare.length(); i++) {
					// insertService returns strings of the form service---host, one per host; all
					// are gathered before grouping.
					serviziHost.addAll(DBC.insertService(domain,serviziDaInstallare.getString(i)));
				}
				//raggruppa gli host per servizio
				HashMap<String,ArrayList<String>> hostPerServizio = new HashMap<String, ArrayList<String>>();
				for(String servizioHost : serviziHost) {
					// Example: "web---h1" and "web---h2" group into web → [h1, h2].
					String[] split = servizioHost.split("---");
					String servizio = split[0];
					String host = split[1];
					ArrayList<String> valore = null;
					if(hostPerServizio.containsKey(servizio))
						valore=hostPerServizio.get(servizio);
					else {
						valore = new ArrayList<String>();
						hostPerServizio.put(servizio,valore);
					}
					valore.add(host);
				}
				
				JSONObject servizioSuHost = null;
				JSONArray arr = new JSONArray();
				// The output follows the order of the request's services array, not the map's
				// order; a service with no hosts adds no entries.
				for(int i =0;i<serviziDaInstallare.length();i++) {
					String servizioInUso = serviziDaInstallare.getString(i);
					for(String host : hostPerServizio.getOrDefault(servizioInUso, new ArrayList<String>())) {
						servizioSuHost=new JSONObject();
						servizioSuHost.put("host", host);
						servizioSuHost.put("service", servizioInUso);
						servizioSuHost.put("uri",DBC.getURI(servizioInUso));
						arr.put(servizioSuHost);
					}
				}
				// The array of service names is replaced by objects such as
				// {"host":"h1","service":"web","uri":...}, and this rewritten JSON, not the raw
				// body, is what the backend receives.
				informazioniInput.put("services",arr);
				
			}catch(SQLException | JSONException e) {
				e.printStackTrace();
				//tolgo il dominio scritto a metà e non inoltro la richiesta
				try {
					if(inserito != null)
						DBC.delDom(inserito);
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
				sendError(httpExchange, e);
				return;
			}
			
			HttpURLConnection urlPython = (HttpURLConnection) new URL("http://127.0.0.1:3002/install").openConnection();
			urlPython.setRequestMethod("POST");
			urlPython.setRequestProperty("Content-Type", "application/json");
			urlPython.setRequestProperty("Accept", "application/json");
			urlPython.setDoOutput(true);
			urlPython.setConnectTimeout(5000);
			urlPython.setReadTimeout(5000);
				
			
			DataOutputStream wr = new DataOutputStream(urlPython.getOutputStream());
			
			wr.writeBytes(informazioniInput.toString());
				
			wr.flush();
			wr.close();
				
			//mi prendo la risposta
			int status = urlPython.getResponseCode();
				
	   		//con uno stato di errore la risposta sta nell'error stream, che può mancare
	   		InputStream risposta = status < HttpURLConnection.HTTP_BAD_REQUEST ? urlPython.getInputStream() : urlPython.getErrorStream();
	   		// A null error stream is replaced by an empty stream, so the read loop ends at once
	   		// instead of failing.
	   		BufferedReader in = new BufferedReader(new InputStreamReader(risposta != null ? risposta : InputStream.nullInputStream()));
	   		String inputLine;
	   		StringBuffer content = new StringBuffer();
	   		while ((inputLine = in.readLine()) != null) {
	   			content.append(inputLine);
	   		}
	 		in.close();
	   		urlPython.disconnect();
	   			
	   		// Only the backend's status reaches the client, with no body.
	   		sendCors(httpExchange, status);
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
