/*
 * Tests the whole back end over real HTTP. Once before any test it starts KeycloakStub,
 * OrchestratorStub and code.Main in this JVM, empties the database, seeds two services and fetches
 * one token per user. The @Order tests share state and depend on their order: install creates
 * domain d1, the next tests read it, startStop flips its state and delete removes it.
 * OrchestratorStub.ricevuti shows what the back end forwarded, and OrchestratorStub.stato sets the
 * status the orchestrator answers with. tokenAndCors has no @Order, so JUnit gives it the default
 * order value and runs it after the numbered tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fusionauth.jwt.domain.JWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

//il back end attraverso richieste HTTP vere, con le controfigure di Keycloak e dell'orchestratore
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackEndTest {

	/**
	 * Pinned to HTTP/1.1, so no upgrade to HTTP/2 is attempted against the com.sun HttpServer
	 * instances.
	 */
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * anna creates d1 and so administers it, bea is added with role A, ugo with role U, and sara
	 * belongs to no domain.
	 */
	static String admin, admin2, utente, estraneo;

	@BeforeAll
	static void avvia() throws Exception {
		KeycloakStub.main(null);
		OrchestratorStub.main(null);
		// Each main returns once its server has started, so ports 8080, 3002 and 3001 must be free
		// before the tests run.
		code.Main.main(null);
		// Uses the same URL and account as DBC's fallbacks, so the back end must run without
		// DB_URL, DB_USER and DB_PASSWORD for both to see the same rows.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/domini", "root", ""); Statement s = c.createStatement()) {
			for (String tabella : new String[] { "dominio", "amministra", "usa", "servizio", "host_servizio", "servizi_dominio" })
				s.executeUpdate("DELETE FROM " + tabella);
			// db gets no host_servizio row, so installing it adds nothing to what is forwarded,
			// while web runs on two hosts.
			s.executeUpdate("INSERT INTO servizio VALUES ('web', 'http://web.example/app'), ('db', 'http://db.example')");
			s.executeUpdate("INSERT INTO host_servizio VALUES ('web', 'h1'), ('web', 'h2')");
		}
		// Tokens are fetched only after KeycloakStub is listening, because token() posts to it.
		admin = token("anna");
		admin2 = token("bea");
		utente = token("ugo");
		estraneo = token("sara");
	}

	static String token(String user) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:8080/realms/test00/protocol/openid-connect/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=password&username=" + user + "&password=x")).build();
		return new JSONObject(client.send(r, HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
	}

	/**
	 * A null body sends no body, and a null token leaves out the Authorization header, which
	 * tokenAndCors uses to expect 401.
	 */
	static HttpResponse<String> chiedi(String metodo, String percorso, String token, String corpo) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:3001" + percorso)).timeout(Duration.ofSeconds(10))
				.method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(corpo));
		if (token != null)
			b.header("Authorization", "Bearer " + token);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static void assertJson(String atteso, HttpResponse<String> r) {
		assertEquals(200, r.statusCode());
		// similar compares the JSON structurally, so key order does not matter; the body is the
		// failure message.
		assertTrue(new JSONObject(atteso).similar(new JSONObject(r.body())), r.body());
	}

	@Test
	@Order(1)
	void install() throws Exception {
		// ugo joins as a plain user and bea as an admin, with services web and db; anna, the
		// caller, becomes an admin too.
		String corpo = "{\"domain\":\"d1\",\"users\":[{\"user\":\"ugo\",\"role\":\"U\"},{\"user\":\"bea\",\"role\":\"A\"}],\"services\":[\"web\",\"db\"]}";
		assertEquals(200, chiedi("POST", "/install", admin, corpo).statusCode());
		Set<String> inviati = new HashSet<String>();
		// The last forwarded install body holds one entry per host of each used service: web on h1
		// and h2 gives two entries, and db gives none.
		for (Object o : new JSONObject(OrchestratorStub.ricevuti.get("/install")).getJSONArray("services")) {
			JSONObject s = (JSONObject) o;
			inviati.add(s.getString("host") + " " + s.getString("service") + " " + s.getString("uri"));
		}
		assertEquals(Set.of("h1 web http://web.example/app", "h2 web http://web.example/app"), inviati);
		assertJson("{\"priviledges\":\"admin\"}", chiedi("GET", "/priviledges?domain=d1", admin2, null));
		// Installing an existing domain again is refused with 403.
		assertEquals(403, chiedi("POST", "/install", admin, corpo).statusCode());
		//corpo non valido, o errato a metà: niente dominio scritto e niente inoltro
		assertEquals(400, chiedi("POST", "/install", admin, "{").statusCode());
		// A user entry without a role fails validation, so d2 is not written (404 below) and the
		// last forwarded body still names d1.
		assertEquals(400, chiedi("POST", "/install", admin, "{\"domain\":\"d2\",\"users\":[{\"user\":\"ugo\"}],\"services\":[]}").statusCode());
		assertEquals(404, chiedi("GET", "/priviledges?domain=d2", admin, null).statusCode());
		assertEquals("d1", new JSONObject(OrchestratorStub.ricevuti.get("/install")).getString("domain"));
		//lo stato di errore dell'orchestratore arriva al client
		OrchestratorStub.stato = 500;
		// sara installs d3 while the orchestrator answers 500, and that status comes through
		// unchanged.
		assertEquals(500, chiedi("POST", "/install", estraneo, "{\"domain\":\"d3\",\"users\":[],\"services\":[]}").statusCode());
		// stato is static and shared, so it is reset here or later tests would see 500.
		OrchestratorStub.stato = 200;
	}

	@Test
	@Order(2)
	void token() throws Exception {
		// stato 0 comes from insertDom; the admin flag is true for anna and false for ugo.
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":0,\"admin\":true}]}", chiedi("GET", "/token", admin, null));
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":0,\"admin\":false}]}", chiedi("GET", "/token", utente, null));
		assertEquals(405, chiedi("POST", "/token", admin, "{}").statusCode());
	}

	@Test
	@Order(3)
	void priviledges() throws Exception {
		assertJson("{\"priviledges\":\"admin\"}", chiedi("GET", "/priviledges?domain=d1", admin, null));
		assertJson("{\"priviledges\":\"user\"}", chiedi("GET", "/priviledges?domain=d1", utente, null));
		// A user tied to no domain gets 404, and a request without the domain parameter gets 400.
		assertEquals(404, chiedi("GET", "/priviledges?domain=d1", estraneo, null).statusCode());
		assertEquals(400, chiedi("GET", "/priviledges", admin, null).statusCode());
	}

	@Test
	@Order(4)
	void services() throws Exception {
		JSONArray tutti = new JSONObject(chiedi("GET", "/services", admin, null).body()).getJSONArray("response");
		assertEquals(Set.of("web", "db"), new HashSet<Object>(tutti.toList()));
		// Without a domain the whole catalogue is listed; with domain=d1 the services d1 uses are
		// listed, here both of them.
		assertEquals(Set.of("web", "db"), new HashSet<Object>(new JSONObject(chiedi("GET", "/services?domain=d1", admin, null).body()).getJSONArray("response").toList()));
	}

	@Test
	@Order(5)
	void startStop() throws Exception {
		// Only admins may start, so ugo gets 401; a missing domain or a body that is not JSON
		// gives 400.
		assertEquals(401, chiedi("POST", "/start", utente, "{\"domain\":\"d1\"}").statusCode());
		assertEquals(400, chiedi("POST", "/start", admin, "{}").statusCode());
		assertEquals(400, chiedi("POST", "/stop", admin, "x").statusCode());
		//se l'orchestratore fallisce lo stato non cambia
		OrchestratorStub.stato = 500;
		// A failing orchestrator leaves stato at 0, which the /token check right after confirms.
		assertEquals(500, chiedi("POST", "/start", admin, "{\"domain\":\"d1\"}").statusCode());
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":0,\"admin\":true}]}", chiedi("GET", "/token", admin, null));
		OrchestratorStub.stato = 200;
		assertEquals(200, chiedi("POST", "/start", admin, "{\"domain\":\"d1\"}").statusCode());
		assertEquals("d1", new JSONObject(OrchestratorStub.ricevuti.get("/start")).getString("domain"));
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":1,\"admin\":true}]}", chiedi("GET", "/token", admin, null));
		OrchestratorStub.stato = 500;
		assertEquals(500, chiedi("POST", "/stop", admin, "{\"domain\":\"d1\"}").statusCode());
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":1,\"admin\":true}]}", chiedi("GET", "/token", admin, null));
		OrchestratorStub.stato = 200;
		assertEquals(200, chiedi("POST", "/stop", admin, "{\"domain\":\"d1\"}").statusCode());
		assertJson("{\"response\":[{\"nome\":\"d1\",\"stato\":0,\"admin\":true}]}", chiedi("GET", "/token", admin, null));
	}

	@Test
	@Order(6)
	void delete() throws Exception {
		// As with start, ugo cannot delete.
		assertEquals(401, chiedi("POST", "/delete", utente, "{\"domain\":\"d1\"}").statusCode());
		assertEquals(200, chiedi("POST", "/delete", admin, "{\"domain\":\"d1\"}").statusCode());
		assertEquals("d1", new JSONObject(OrchestratorStub.ricevuti.get("/delete")).getString("domain"));
		// After the delete, ugo has no domains, d1 lists no services and has no privileges, and
		// deleting it again gives 404.
		assertJson("{\"response\":[]}", chiedi("GET", "/token", utente, null));
		assertJson("{\"response\":[]}", chiedi("GET", "/services?domain=d1", admin, null));
		assertEquals(404, chiedi("GET", "/priviledges?domain=d1", admin, null).statusCode());
		assertEquals(404, chiedi("POST", "/delete", admin, "{\"domain\":\"d1\"}").statusCode());
		assertEquals(400, chiedi("POST", "/delete", admin, "{}").statusCode());
		OrchestratorStub.stato = 500;
		// d3 was never stored, yet the test expects the orchestrator's 500 rather than a 404.
		assertEquals(500, chiedi("POST", "/delete", estraneo, "{\"domain\":\"d3\"}").statusCode());
		OrchestratorStub.stato = 200;
	}

	@Test
	void tokenAndCors() throws Exception {
		// Every path, even with a POST, answers 401 when no token is sent.
		for (String percorso : new String[] { "/token", "/services", "/priviledges", "/install", "/delete", "/start", "/stop" })
			assertEquals(401, chiedi("POST", percorso, null, "{}").statusCode(), percorso);
		String[] a = admin.split("\\."), s = estraneo.split("\\.");
		// anna's header and signature joined to sara's payload no longer match, so the token is
		// refused.
		assertEquals(401, chiedi("GET", "/token", a[0] + "." + s[1] + "." + a[2], null).statusCode());
		// Correctly signed with KeycloakStub.signer but expired a minute ago, so it tests expiry
		// separately from the signature.
		JWT scaduto = new JWT().setExpiration(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(1)).addClaim("preferred_username", "anna");
		assertEquals(401, chiedi("GET", "/token", JWT.getEncoder().encode(scaduto, KeycloakStub.signer), null).statusCode());
		// A preflight OPTIONS with no token still gets 200 and a wildcard
		// Access-Control-Allow-Origin.
		HttpResponse<String> r = chiedi("OPTIONS", "/install", null, null);
		assertEquals(200, r.statusCode());
		assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}
}
