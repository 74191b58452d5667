// Stand-in for the orchestrator on port 3002, the server that installs, deletes, starts and stops the domains' services.
// It commands nothing: it prints each request it gets, keeps the last body per path, and answers 200 or the status a test sets.

import static code.Helper.sendCors;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrchestratorStub {

	//ultimo corpo ricevuto per ogni percorso
	public static final Map<String, String> ricevuti = new ConcurrentHashMap<String, String>();

	//stato della risposta
	public static volatile int stato = HttpURLConnection.HTTP_OK;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(3002), 0);
		for (String percorso : new String[] { "/install", "/delete", "/start", "/stop" })
			server.createContext(percorso, ex -> {
				String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("orchestrator stand-in: " + ex.getRequestMethod() + " " + percorso + " " + corpo);
				ricevuti.put(percorso, corpo);
				sendCors(ex, stato, "{\"status\":\"ok\",\"path\":\"" + percorso + "\"}");
			});
		server.start();
		System.out.println("orchestrator stand-in on port 3002");
	}
}
