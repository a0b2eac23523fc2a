/*
 * Wraps one JDBC connection to a MySQL server for a Bukkit plugin, with plain SQL execution, named
 * prepared statements and manual transaction control. openConnection must run first: it loads the
 * driver, connects, and creates the map that prepareStatement fills and the executePrepared
 * methods look names up in. Every method that uses the connection, except closeConnection, first
 * checks whether it is closed and reopens it. SQL failures are logged through log and reported as
 * false or null rather than thrown.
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

public class MySQL {
	
	/**
	 * Single shared connection; null until openConnection succeeds, and replaced by each reopen.
	 */
	private Connection connection;
	
	private String url;
	private String name;
	private String user;
	private String pass;
	
	/**
	 * Prepared statements keyed by caller-chosen name; created empty by openConnection, so it is
	 * null before the first open and emptied by each reopen.
	 */
	private HashMap<String, PreparedStatement> preparedStatements;
	/**
	 * Holds only the last value successfully passed to setAutoCommit; it is never read back from
	 * the connection.
	 */
	private boolean autoCommit;
	
	
	/**
	 * Only stores the settings; no connection is made until openConnection runs.
	 */
	public MySQL(String url, String name, String user, String pass) {
		this.url=url;
		this.name=name;
		this.user=user;
		this.pass=pass;
		autoCommit=false;
	}
	
	public boolean openConnection() {
		preparedStatements=new HashMap<String, PreparedStatement>();
		try {
			// Loads the MySQL driver class so DriverManager can match it to the jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			connection = DriverManager.getConnection("jdbc:mysql://" + url + "/" + name + "?user=" + user + "&password=" + pass
					+ "&autoReconnect=true&sslMode=PREFERRED");
			return true;
		} catch (Exception ex) {
			// The logged URL shows HIDDEN in place of user and password so credentials stay out of
			// the server log.
			log(Level.WARNING, "Error connecting to database: '" + url + "/" + name + "?user=HIDDEN&password=HIDDEN&"
					+ "autoReconnect=true&sslMode=PREFERRED'");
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
	 * Runs a one-off statement such as INSERT or CREATE TABLE and reports only success; the
	 * affected row count is discarded.
	 */
	public boolean executeUpdate(String sql) {
		Statement statement = null;
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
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
			// The statement is closed on every path, including failures, because nothing from it
			// is handed to the caller.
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
	 * Returns an open ResultSet before its first row, or null on error and also when the query
	 * yields no rows, so null alone does not tell the two apart; the caller must close the result
	 * to release its statement.
	 */
	public ResultSet executeQuery(String sql) {
		Statement statement=null;
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
			statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			if (resultSet==null) {
				return null;
			}
			if (resultSet.isClosed()) {
				return null;
			}
			// isBeforeFirst is false for a result with no rows, and that empty case is reported as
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
	 * Runs a named statement with whatever parameters it already holds; calling with a name only
	 * picks this overload, not the varargs one.
	 */
	public boolean executePreparedUpdate(String name) {
		// An unknown name is logged and reported as false before the connection is touched.
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Update. No such prepared statement: " + name);
			return false;
		}
		PreparedStatement statement=null;
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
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
	 * The returned ResultSet belongs to the stored, reused statement, so executing the same name
	 * again closes it; the empty-as-null rule of executeQuery applies.
	 */
	public ResultSet executePreparedQuery(String name) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Query. No such prepared statement: " + name);
			return null;
		}
		PreparedStatement statement=preparedStatements.get(name);
		try {
		    if (connection.isClosed()) {
		    	openConnection();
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
	 * Binds args in order as strings, then executes: args a and b set the first ? to a and the
	 * second to b. Parameters past args.length keep values bound by an earlier call.
	 */
	public boolean executePreparedUpdate(String name, String ...args) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Update. No such prepared statement: " + name);
			return false;
		}
		PreparedStatement statement=null;
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
			statement = preparedStatements.get(name);
			for (int i=0; i<args.length; i++) {
				// JDBC parameter indexes start at 1, hence i+1.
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
	 * Same binding as the varargs update; the result follows the empty-as-null rule of
	 * executeQuery.
	 */
	public ResultSet executePreparedQuery(String name, String ...args) {
		if (!preparedStatements.containsKey(name)) {
			log(Level.WARNING, "Query. No such prepared statement: " + name);
			return null;
		}
		PreparedStatement statement=preparedStatements.get(name);
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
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
	 * Prepares sql on the current connection and stores it under name; an existing name is
	 * overwritten in the map.
	 */
	public boolean prepareStatement(String name, String sql) {
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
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
	 * The cached flag changes only after the connection accepted the new mode, so a failure leaves
	 * getAutoCommit as it was.
	 */
	public boolean setAutoCommit(boolean set) {
		try {
		    if (connection.isClosed()) {
		    	openConnection();
		    }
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
	 * Under JDBC, commit is rejected while autocommit is on, which shows up here as a logged
	 * false.
	 */
	public boolean commit() {
		try {
			if (connection.isClosed()) {
		    	openConnection();
		    }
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
			if (connection.isClosed()) {
		    	openConnection();
		    }
			connection.rollback();
			return true;
		} catch (SQLException ex) {
			log(Level.WARNING, "Error rollbacking.");
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Prefixes every message with [MySQL] so it can be told apart from the SQLite class's messages
	 * in the server log.
	 */
	public void log(Level level, String log) {
		Bukkit.getServer().getLogger().log(level, "[MySQL] "+log);
	}
}
