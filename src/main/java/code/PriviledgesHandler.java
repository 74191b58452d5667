/*
 * Answers a GET with the caller's role in the domain given by the "domain" query parameter, as a
 * JSON body of "admin" or "user". Administrator is checked first, so it wins when the caller holds
 * both roles. Non-GET methods get 405 and a missing query gets 400, both after the token check.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class PriviledgesHandler implements HttpHandler{

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		String method = httpExchange.getRequestMethod();
		//handle cors
		if(method.compareToIgnoreCase("options")==0)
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
		if(method.compareToIgnoreCase("get")!=0)
		{
			sendCors(httpExchange,HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}

		String query = httpExchange.getRequestURI().getRawQuery();
		if(query==null) {
			sendCors(httpExchange,HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}
		// A request with a query but no domain parameter leaves dominio null, which matches no
		// list and ends in 404.
		Map<String, Object> parametri = parseQuery(query);
		String dominio = (String) parametri.get("domain");
		try {
			ArrayList<String> domainsAdmin = DBC.getDomainsAdmin(username);
			if(!domainsAdmin.isEmpty())
				if(domainsAdmin.contains(dominio)) {
					sendCors(httpExchange,"{\"priviledges\":\"admin\"}");
					return;
				}
			ArrayList<String> domainsUser = DBC.getDomainsUser(username);
			if(!domainsUser.isEmpty())
				if(domainsUser.contains(dominio)) {
					sendCors(httpExchange,"{\"priviledges\":\"user\"}");
					return;
				}
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
		}
		// Reached when no role matches and also after a caught exception, so a database error
		// answers 404 just like a missing role.
		sendCors(httpExchange,HttpURLConnection.HTTP_NOT_FOUND);
		
	}

	

}
