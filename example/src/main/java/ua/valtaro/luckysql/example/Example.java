/*
 * Fills a luck table with three players in an SQLite file and then in a MySQL database, reads the
 * rows back by points from high to low, and logs each row through the server logger. Both
 * databases go through the same steps: open, create the table, clear it, prepare the insert under
 * the key "add", run it once per player, query, then close. If openConnection returns false, that
 * database is skipped entirely. The MySQL settings come from system properties, and each one has a
 * default.
 */
package ua.valtaro.luckysql.example;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import ua.valtaro.luckysql.MySQL;
import ua.valtaro.luckysql.SQLite;

/** Keeps a few players' luck in an SQLite file and in a MySQL database, and logs what it reads back. */
public class Example extends JavaPlugin {
	/**
	 * Each row is passed as the parameters of the "add" statement, so the two strings fill player
	 * and then points in INSERT order, with points given as text.
	 */
	private static final String[][] PLAYERS = { { "Alice", "7" }, { "Bob", "3" }, { "Carol", "12" } };
	private static final String CREATE = "CREATE TABLE IF NOT EXISTS luck (player VARCHAR(16), points INT)";
	private static final String INSERT = "INSERT INTO luck (player, points) VALUES (?, ?)";
	private static final String SELECT = "SELECT player, points FROM luck ORDER BY points DESC";

	public void onEnable() {
		SQLite sqlite = new SQLite("example.db");
		if (sqlite.openConnection()) {
			sqlite.executeUpdate(CREATE);
			// CREATE TABLE IF NOT EXISTS keeps an existing table and its rows, so clearing it
			// stops repeated enables from piling up the same three players.
			sqlite.executeUpdate("DELETE FROM luck");
			sqlite.prepareStatement("add", INSERT);
			for (String[] player : PLAYERS) {
				sqlite.executePreparedUpdate("add", player);
			}
			// The rows are read and logged before closeConnection, while the connection behind the
			// result set is still open.
			log("SQLite", sqlite.executeQuery(SELECT));
			sqlite.closeConnection();
		}

		// An unset property falls back to its default; for example, without -Dmysql.host the host
		// is localhost:3306.
		MySQL mysql = new MySQL(System.getProperty("mysql.host", "localhost:3306"), System.getProperty("mysql.database", "test"),
				System.getProperty("mysql.user", "root"), System.getProperty("mysql.password", ""));
		if (mysql.openConnection()) {
			mysql.executeUpdate(CREATE);
			mysql.executeUpdate("DELETE FROM luck");
			mysql.prepareStatement("add", INSERT);
			for (String[] player : PLAYERS) {
				mysql.executePreparedUpdate("add", player);
			}
			log("MySQL", mysql.executeQuery(SELECT));
			mysql.closeConnection();
		}
	}

	/**
	 * A null result logs nothing, which the tests show executeQuery returns for an empty or
	 * failing query; an SQLException while reading logs one warning and stops.
	 */
	private void log(String database, ResultSet rows) {
		Logger logger = Bukkit.getServer().getLogger();
		try {
			while (rows != null && rows.next()) {
				logger.info("[Example] " + database + ": " + rows.getString("player") + " has " + rows.getInt("points") + " luck");
			}
		} catch (SQLException ex) {
			logger.warning("[Example] " + database + ": " + ex.getMessage());
		}
	}
}
