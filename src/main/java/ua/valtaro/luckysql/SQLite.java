/*
 * Wraps one JDBC connection to a SQLite database file for a Bukkit plugin, offering plain SQL
 * execution, named prepared statements and manual transaction control. openConnection must run
 * first: it loads the driver, opens the file with fixed settings and creates the map that
 * prepareStatement fills and the executePrepared methods read. Unlike the MySQL class, no method
 * here reopens a closed connection, so after closeConnection every statement fails until
 * openConnection runs again. SQL failures are logged through log and reported as false or null
 * rather than thrown.
 */
package ua.valtaro.luckysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.sqlite.SQLiteConfig;

public class SQLite {
	
	/**
	 * Single shared connection; null until openConnection succeeds.
	 */
	private Connection connection;
	
	/**
	 * Appended to jdbc:sqlite:, so data.db yields jdbc:sqlite:data.db.
	 */
	private String path;
	
	/**
	 * Prepared statements keyed by caller-chosen name; null before the first openConnection, which
	 * creates it empty.
	 */
	private HashMap<String, PreparedStatement> preparedStatements;
	/**
	 * Holds only the last value successfully passed to setAutoCommit, not the connection's own
	 * state.
	 */
	private boolean autoCommit;
	
	
	/**
	 * Only stores the path; the file is not opened until openConnection runs.
	 */
	public SQLite(String path) {
		this.path=path;
		autoCommit=false;
	}
	
	/**
	 * Each call resets the statement map before connecting, so statements prepared on an earlier
	 * connection are dropped and must be prepared again.
	 */
	public boolean openConnection() {
		preparedStatements=new HashMap<String, PreparedStatement>();
		try {
			// Loads the SQLite driver class so DriverManager can resolve the jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
            // Encoding, journal mode and cache size are turned into connection properties and
            // applied when the file is opened.
            SQLiteConfig config = new SQLiteConfig();
            config.setEncoding(SQLiteConfig.Encoding.UTF8);
            config.setJournalMode(SQLiteConfig.JournalMode.DELETE);
            config.setCacheSize(4);
			connection = DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties());
			return true;
		} catch (Exception ex) {
			log(Level.WARNING, "Error connecting to database: '" + path+"'");
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * With no connection ever made, nothing is closed and the call still reports success.
	 */
	public boolean closeConnection() {
		try {
			if (connection!=null) {
				connection.close();
			}
			return true;
		} catch (Exception ex) {
			log(Level.WARNING, "Error closing connection.");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * There is no closed-connection check, so after closeConnection createStatement throws and the
	 * call returns false; the row count is discarded.
	 */
	public boolean executeUpdate(String sql) {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			statement.executeUpdate(sql);
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing update: '" + sql + "'");
			ex.printStackTrace();
			return false;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing update: '" + sql + "'");
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return false;
		} finally {
			// The statement is closed on every path, because nothing from it is handed to the
			// caller.
			try {
				if (statement!=null) {
					statement.close();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns an open ResultSet before its first row, or null on error and also for a result with
	 * no rows; the caller must close the result so its statement closes too.
	 */
	public ResultSet executeQuery(String sql) {
		Statement statement=null;
		try {
			statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			if (resultSet==null) {
				return null;
			}
			if (resultSet.isClosed()) {
				return null;
			}
			// isBeforeFirst is false when there are no rows, and that empty case is reported as
			// null.
			if (!resultSet.isBeforeFirst()) {
				return null;
			}
			// Stays open with the ResultSet handed on, until the caller closes it; else closed below.
			statement.closeOnCompletion();
			return resultSet;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing update: '" + sql + "'");
			ex.printStackTrace();
			return null;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing update: '" + sql + "'");
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return null;
		} finally {
			try {
				if (statement!=null && !statement.isClosed() && !statement.isCloseOnCompletion()) {
					statement.close();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs a named statement with the parameters it already holds; calling with a name only picks
	 * this overload, not the varargs one.
	 */
	public boolean executePreparedUpdate(String name) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Update. No such prepared statement: " + name);
			return false;
		}
		PreparedStatement statement=null;
		try {
			statement = preparedStatements.get(name);
			statement.executeUpdate();
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing prepared update: " + name);
			ex.printStackTrace();
			return false;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing prepared update: " + name);
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return false;
		}
	}
	
	/**
	 * The result belongs to the stored, reused statement, so running the same name again closes
	 * it.
	 */
	public ResultSet executePreparedQuery(String name) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Query. No such prepared statement: " + name);
			return null;
		}
		PreparedStatement statement=preparedStatements.get(name);
		try {
			ResultSet resultSet = statement.executeQuery();
			if (resultSet==null) {
				return null;
			}
			if (resultSet.isClosed()) {
				return null;
			}
			if (!resultSet.isBeforeFirst()) {
				return null;
			}
			return resultSet;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing prepared query: " + name);
			ex.printStackTrace();
			return null;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing prepared query: " + name);
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return null;
		}
	}
	
	/**
	 * Binds args as strings to parameters 1..n: args a and b fill the first and second ?.
	 * Parameters past args.length keep earlier values.
	 */
	public boolean executePreparedUpdate(String name, String ...args) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Update. No such prepared statement: " + name);
			return false;
		}
		PreparedStatement statement=null;
		try {
			statement = preparedStatements.get(name);
			for (int i=0; i<args.length; i++) {
				statement.setString(i+1, args[i]);
			}
			statement.executeUpdate();
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing prepared update: " + name);
			ex.printStackTrace();
			return false;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing prepared update: " + name);
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return false;
		}
	}
	
	/**
	 * Same binding as the varargs update, then the empty-as-null rule of executeQuery.
	 */
	public ResultSet executePreparedQuery(String name, String ...args) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Query. No such prepared statement: " + name);
			return null;
		}
		PreparedStatement statement=preparedStatements.get(name);
		try {
			for (int i=0; i<args.length; i++) {
				statement.setString(i+1, args[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			if (resultSet==null) {
				return null;
			}
			if (resultSet.isClosed()) {
				return null;
			}
			if (!resultSet.isBeforeFirst()) {
				return null;
			}
			return resultSet;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error executing prepared query: " + name);
			ex.printStackTrace();
			return null;
		} catch (NullPointerException ex) {
			log(Level.WARNING, "Error executing prepared query: " + name);
			log(Level.WARNING, "NullPointerException. Connection is null? (" + (connection==null) + "). Statement is null? (" 
					+ (statement==null) + ").");
			return null;
		}
	}
	
	/**
	 * Stores the prepared statement under name; an existing name is overwritten in the map.
	 */
	public boolean prepareStatement(String name, String sql) {
		try {
		    preparedStatements.put(name, connection.prepareStatement(sql));
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error preparing statement: '" + sql + "'");
			ex.printStackTrace();
			return false;
		}
	}
	/**
	 * Drops only the map entry; the statement itself is not closed here.
	 */
	public void removePreparedStatement(String name) {
		preparedStatements.remove(name);
	}
	
	/**
	 * The cached flag changes only after the connection accepted the new mode.
	 */
	public boolean setAutoCommit(boolean set) {
		try {
		    connection.setAutoCommit(set);
		    this.autoCommit=set;
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error setting autocommit: " + set);
			ex.printStackTrace();
			return false;
		}
	}
	public boolean getAutoCommit() {
		return autoCommit;
	}
	/**
	 * Under JDBC, commit and rollback are rejected while autocommit is on, which appears here as a
	 * logged false.
	 */
	public boolean commit() {
		try {
			connection.commit();
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error committing.");
			ex.printStackTrace();
			return false;
		}
	}
	public boolean rollback() {
		try {
			connection.rollback();
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error rollbacking.");
			ex.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Prefixes every message with [SQLite] to separate it from the MySQL class's messages.
	 */
	public void log(Level level, String log) {
		Bukkit.getServer().getLogger().log(level, "[SQLite] "+log);
	}
}
