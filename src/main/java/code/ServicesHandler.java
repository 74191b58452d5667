/*
 * Returns service names as JSON under "response". With a "domain" query parameter it lists the
 * services that domain uses; without one it lists every available service. A valid token is
 * required, and a GET always gets status 200.
 */
package code;

import static code.Helper.checkTokenGetUser;
import static code.Helper.parseQuery;
import static code.Helper.sendCors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		URI requestURI = httpExchange.getRequestURI();
		String m = httpExchange.getRequestMethod();
		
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
		String query;
		//posso non avere query e richiedere tutti i servizi disponibili
		String domainName = null;
		// A query without a domain parameter also leaves domainName null, so it lists every
		// service too.
		if((query=requestURI.getRawQuery()) != null) {
			Map<String, Object> parametri = parseQuery(query);
			domainName = (String) parametri.get("domain");
		}
		
		if(m.compareToIgnoreCase("GET") == 0) {
			JSONObject response = new JSONObject();
			//devo restituire solo i servizi che usa un dominio
			if(domainName != null) {
				ArrayList<String> servizi =null;
				try {
					servizi = DBC.getServicesInUseByDomain(domainName);
					response.put("response",servizi);
				} catch (SQLException | JSONException e) {
					// On a database or JSON error the response object stays empty, so the client
					// receives 200 with {}.
					e.printStackTrace();
				}
			}
			else {	
				//se non mi è stato passato il nome del dominio cerco tutti i servizi disponibili
				JSONArray services= DBC.getAllServices();
				try {
					response.put("response",services);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The JSON text is sent with an explicit 200 through the three-argument sendCors.
			sendCors(httpExchange,HttpURLConnection.HTTP_OK,response.toString());
			return;
			
		}
	}

}
