/*
 * Checks MySQL against a live server. Each test opens a connection, recreates the luckysql_test
 * table, and closes the connection afterwards. The tests cover reopening after close, hiding
 * credentials in error messages, plain and prepared SQL, null for empty results, and commit and
 * rollback. ServerLog records the log messages that the assertions look for.
 */
package ua.valtaro.luckysql;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;
import static ua.valtaro.luckysql.ServerLog.rows;

import java.lang.reflect.Field;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs MariaDB or MySQL at localhost:3306, database test, user root with an empty password. */
class MySQLTest {
	/**
	 * Creating ServerLog first attaches its handler to the server logger, so messages from db end
	 * up in lines.
	 */
	private final ServerLog log = new ServerLog();
	private final MySQL db = new MySQL("localhost:3306", "test", "root", "");

	@BeforeEach
	void open() {
		assertTrue(db.openConnection());
		assertTrue(db.executeUpdate("DROP TABLE IF EXISTS luckysql_test"));
		// InnoDB is transactional, so the rollback in transactions really discards the row.
		assertTrue(db.executeUpdate("CREATE TABLE luckysql_test (name VARCHAR(16)) ENGINE=InnoDB"));
	}

	@AfterEach
	void close() {
		assertTrue(db.closeConnection());
	}

	@Test
	void closedConnectionIsReopened() throws Exception {
		assertTrue(db.closeConnection());
		// After an explicit close, this update is still expected to succeed, so executeUpdate
		// opens the connection again when it is closed.
		assertTrue(db.executeUpdate("INSERT INTO luckysql_test VALUES ('a')"));
		assertTrue(db.closeConnection());
		assertEquals(asList("a"), rows(db.executeQuery("SELECT name FROM luckysql_test")));
	}

	@Test
	void wrongPasswordFailsAndIsNotLogged() {
		assertFalse(new MySQL("localhost:3306", "test", "root", "secret-word").openConnection());
		// The expected message has both user and password replaced with HIDDEN, and the next check
		// requires that the password text appears in no logged line.
		assertTrue(log.lines.contains("[MySQL] Error connecting to database: 'localhost:3306/test"
				+ "?user=HIDDEN&password=HIDDEN&autoReconnect=true&sslMode=PREFERRED'"));
		assertFalse(log.lines.toString().contains("secret-word"));
	}

	/** The driver's count of statements still open on the connection. */
	private int openStatements() throws Exception {
		// Reads MySQL's connection field by reflection and unwraps it to the Connector/J
		// connection, which reports how many statements are still active.
		Field connection = MySQL.class.getDeclaredField("connection");
		connection.setAccessible(true);
		return ((Connection) connection.get(db)).unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount();
	}

	@Test
	void plainSql() throws Exception {
		// Taken before and compared at the end, so a statement left open by any of these calls,
		// failing ones included, would raise the count.
		int open = openStatements();
		// An empty table gives null, not an empty result.
		assertNull(db.executeQuery("SELECT name FROM luckysql_test"));
		assertTrue(db.executeUpdate("INSERT INTO luckysql_test VALUES ('a'), ('b')"));
		assertEquals(asList("a", "b"), rows(db.executeQuery("SELECT name FROM luckysql_test ORDER BY name")));

		assertFalse(db.executeUpdate("INSERT INTO nowhere VALUES (1)"));
		assertNull(db.executeQuery("SELECT nothing FROM luckysql_test"));
		// The expected message for this failed query uses the "executing update" wording.
		assertTrue(log.lines.contains("[MySQL] Error executing update: 'SELECT nothing FROM luckysql_test'"));
		assertEquals(open, openStatements());
	}

	@Test
	void preparedStatements() throws Exception {
		assertTrue(db.prepareStatement("add", "INSERT INTO luckysql_test VALUES (?)"));
		assertTrue(db.prepareStatement("all", "SELECT name FROM luckysql_test"));
		assertTrue(db.prepareStatement("one", "SELECT name FROM luckysql_test WHERE name = ?"));
		assertTrue(db.executePreparedUpdate("add", "b"));
		// With no arguments the insert still adds a second 'b', so the parameter from the previous
		// call stays bound.
		assertTrue(db.executePreparedUpdate("add"));
		assertEquals(asList("b", "b"), rows(db.executePreparedQuery("all")));
		assertEquals(asList("b", "b"), rows(db.executePreparedQuery("one", "b")));
		// No matching row gives null.
		assertNull(db.executePreparedQuery("one", "c"));

		db.removePreparedStatement("add");
		// Once removed, both update and query under the name fail, and each logs its own "No such
		// prepared statement" line.
		assertFalse(db.executePreparedUpdate("add", "c"));
		assertNull(db.executePreparedQuery("add"));
		assertTrue(log.lines.contains("[MySQL] Update. No such prepared statement: add"));
		assertTrue(log.lines.contains("[MySQL] Query. No such prepared statement: add"));
	}

	@Test
	void transactions() throws Exception {
		assertTrue(db.setAutoCommit(false));
		assertTrue(db.executeUpdate("INSERT INTO luckysql_test VALUES ('gone')"));
		// With auto-commit off, the rollback drops 'gone' and the later commit keeps 'kept', so
		// the query sees only 'kept'.
		assertTrue(db.rollback());
		assertTrue(db.executeUpdate("INSERT INTO luckysql_test VALUES ('kept')"));
		assertTrue(db.commit());
		assertEquals(asList("kept"), rows(db.executeQuery("SELECT name FROM luckysql_test")));

		assertTrue(db.setAutoCommit(true));
		// Committing while auto-commit is on fails and logs an error.
		assertFalse(db.commit());
		assertTrue(log.lines.contains("[MySQL] Error committing."));
	}
}
