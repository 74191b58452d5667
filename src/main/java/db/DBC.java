/*
 * Reads and writes the domain tables over JDBC. Every public method runs one or more parameterised
 * statements through aggiorna or lista. Each helper opens and closes its own connection per call,
 * so calls share nothing but the three connection settings. Queries hand back the first column of
 * each row as text, and callers parse it as needed. In insertService and delDom each statement
 * runs on its own connection, so an earlier statement stays applied if a later one throws.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

//accesso al database dei domini (schema in src/main/resources/schema.sql)
public class DBC {

	//connessione dalle variabili d'ambiente DB_URL, DB_USER e DB_PASSWORD; senza, il database locale come root senza password
	private static final String URL = System.getenv().getOrDefault("DB_URL", "jdbc:mariadb://localhost:3306/domini");
	private static final String USER = System.getenv().getOrDefault("DB_USER", "root");
	private static final String PASSWORD = System.getenv().getOrDefault("DB_PASSWORD", "");

	//un dominio letto dal database
	public static class Dominio {
		private final int stato;

		Dominio(int stato) {
			this.stato = stato;
		}

		public int getStatus() {
			return stato;
		}
	}

	//esegue una insert, update o delete con i parametri dati
	private static void aggiorna(String sql, Object... parametri) throws SQLException {
		// Parameters bind by position, starting at 1 because JDBC indexes are one-based, and
		// setObject picks the SQL type from the Java value.
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametri.length; i++)
				ps.setObject(i + 1, parametri[i]);
			ps.executeUpdate();
		}
	}

	//esegue una select e restituisce la prima colonna di ogni riga
	private static ArrayList<String> lista(String sql, Object... parametri) throws SQLException {
		// Stays empty when no row matches, so callers test isEmpty rather than null.
		ArrayList<String> risultato = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametri.length; i++)
				ps.setObject(i + 1, parametri[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// getString(1) turns the first column into text whatever its SQL type, which is
				// why getDomain parses stato back with parseInt.
				while (rs.next())
					risultato.add(rs.getString(1));
			}
		}
		return risultato;
	}

	//null se il dominio non esiste
	public static Dominio getDomain(String nome) throws SQLException {
		ArrayList<String> stato = lista("SELECT stato FROM dominio WHERE nome = ?", nome);
		// Only the first row counts; a stato of 1 gives Dominio(1).
		return stato.isEmpty() ? null : new Dominio(Integer.parseInt(stato.get(0)));
	}

	public static ArrayList<String> getDomainsAdmin(String utente) throws SQLException {
		return lista("SELECT dominio FROM amministra WHERE utente = ?", utente);
	}

	public static ArrayList<String> getDomainsUser(String utente) throws SQLException {
		return lista("SELECT dominio FROM usa WHERE utente = ?", utente);
	}

	public static void insertDom(String dominio) throws SQLException {
		// A new domain starts with stato 0; the tests expect /start to set it to 1 and /stop to
		// set it back to 0.
		aggiorna("INSERT INTO dominio (nome, stato) VALUES (?, 0)", dominio);
	}

	public static void insertAmministra(String utente, String dominio) throws SQLException {
		aggiorna("INSERT INTO amministra (utente, dominio) VALUES (?, ?)", utente, dominio);
	}

	public static void insertUsa(String utente, String dominio) throws SQLException {
		aggiorna("INSERT INTO usa (utente, dominio) VALUES (?, ?)", utente, dominio);
	}

	//il dominio usa il servizio; restituisce "servizio---host" per ogni host che lo esegue
	public static ArrayList<String> insertService(String dominio, String servizio) throws SQLException {
		aggiorna("INSERT INTO servizi_dominio (dominio, servizio) VALUES (?, ?)", dominio, servizio);
		// The pairs cover every host registered for the service, not only this domain's; web on
		// hosts h1 and h2 gives web---h1 and web---h2, and a service with no host rows gives an
		// empty list.
		return lista("SELECT CONCAT(servizio, '---', host) FROM host_servizio WHERE servizio = ?", servizio);
	}

	public static String getURI(String servizio) throws SQLException {
		ArrayList<String> uri = lista("SELECT uri FROM servizio WHERE nome = ?", servizio);
		// Null when the service has no row.
		return uri.isEmpty() ? null : uri.get(0);
	}

	public static ArrayList<String> getServicesInUseByDomain(String dominio) throws SQLException {
		return lista("SELECT servizio FROM servizi_dominio WHERE dominio = ?", dominio);
	}

	public static JSONArray getAllServices() {
		JSONArray servizi = new JSONArray();
		try {
			// On a database error the trace is printed and the array comes back empty, because
			// putAll never runs.
			servizi.putAll(lista("SELECT nome FROM servizio"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return servizi;
	}

	public static void setStatoDomain(String dominio, int stato) {
		try {
			// Errors are printed, not thrown, so the caller cannot tell a failure apart from
			// success; an unknown name updates zero rows without error.
			aggiorna("UPDATE dominio SET stato = ? WHERE nome = ?", stato, dominio);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//cancella il dominio con i suoi amministratori, utenti e servizi
	public static void delDom(String dominio) throws SQLException {
		// Rows that name the domain go first and the domain row itself last; the table names come
		// only from this fixed array.
		for (String tabella : new String[] { "amministra", "usa", "servizi_dominio" })
			aggiorna("DELETE FROM " + tabella + " WHERE dominio = ?", dominio);
		aggiorna("DELETE FROM dominio WHERE nome = ?", dominio);
	}
}
