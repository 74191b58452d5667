/*
 * Starts an HTTP server on port 3001 that sends each of seven request paths to its own handler
 * object, then returns from main while the server goes on serving in the background.
 */
package code;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Main {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(3001), 0);
		server.createContext("/token", new TokenHandler());
		server.createContext("/services", new ServicesHandler());
		server.createContext("/priviledges", new PriviledgesHandler());
		server.createContext("/install", new InstallHandler());
		server.createContext("/delete", new DeleteHandler());
		server.createContext("/start", new StartHandler());
		server.createContext("/stop", new StopHandler());
		// A null executor makes the server use its default one, which runs every exchange on the
		// thread that start() creates.
		server.setExecutor(null);
		server.start();
	}
}
