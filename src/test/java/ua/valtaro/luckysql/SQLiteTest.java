/*
 * Checks SQLite on a file in a fresh temporary directory for each test, covering the same plain,
 * prepared and transaction behaviour. It also checks that opening creates the file and that
 * updates fail after closing. Other checks: closing a query's rows also closes its statement, and
 * invalid SQL fails to prepare. One case shows a failing statement inside a transaction leaving
 * none of its rows.
 */
package ua.valtaro.luckysql;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;
import static ua.valtaro.luckysql.ServerLog.rows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteTest {
	private final ServerLog log = new ServerLog();
	@TempDir
	Path dir;
	private SQLite db;

	@BeforeEach
	void open() {
		db = new SQLite(dir.resolve("luck.db").toString());
		assertTrue(db.openConnection());
		assertTrue(db.executeUpdate("CREATE TABLE luck (name TEXT NOT NULL)"));
	}

	@AfterEach
	void close() {
		assertTrue(db.closeConnection());
	}

	@Test
	void connectCreatesTheFileAndCloseEndsIt() {
		assertTrue(Files.exists(dir.resolve("luck.db")));
		assertTrue(db.closeConnection());
		// Unlike the MySQL test, an update after closeConnection fails here and logs the
		// statement.
		assertFalse(db.executeUpdate("INSERT INTO luck VALUES ('a')"));
		assertTrue(log.lines.contains("[SQLite] Error executing update: 'INSERT INTO luck VALUES ('a')'"));
	}

	@Test
	void plainSql() throws Exception {
		assertNull(db.executeQuery("SELECT name FROM luck"));
		assertTrue(db.executeUpdate("INSERT INTO luck VALUES ('a'), ('b')"));
		ResultSet resultSet = db.executeQuery("SELECT name FROM luck ORDER BY name");
		assertEquals(asList("a", "b"), rows(resultSet));
		// rows closed the result set, and the test expects this to have closed the statement
		// behind it as well.
		assertTrue(resultSet.getStatement().isClosed());

		assertFalse(db.executeUpdate("INSERT INTO nowhere VALUES (1)"));
		assertNull(db.executeQuery("SELECT nothing FROM luck"));
		assertTrue(log.lines.contains("[SQLite] Error executing update: 'SELECT nothing FROM luck'"));
	}

	@Test
	void preparedStatements() throws Exception {
		assertTrue(db.prepareStatement("add", "INSERT INTO luck VALUES (?)"));
		assertTrue(db.prepareStatement("all", "SELECT name FROM luck ORDER BY name"));
		assertTrue(db.prepareStatement("one", "SELECT name FROM luck WHERE name = ?"));
		assertTrue(db.executePreparedUpdate("add", "b"));
		assertTrue(db.executePreparedUpdate("add"));
		assertEquals(asList("b", "b"), rows(db.executePreparedQuery("all")));
		assertEquals(asList("b", "b"), rows(db.executePreparedQuery("one", "b")));
		// No matching row gives null.
		assertNull(db.executePreparedQuery("one", "c"));

		db.removePreparedStatement("add");
		assertFalse(db.executePreparedUpdate("add", "c"));
		assertNull(db.executePreparedQuery("add"));
		assertTrue(log.lines.contains("[SQLite] Update. No such prepared statement: add"));
		assertTrue(log.lines.contains("[SQLite] Query. No such prepared statement: add"));
		// Invalid SQL makes prepareStatement return false.
		assertFalse(db.prepareStatement("bad", "SELECT FROM"));
	}

	@Test
	void transactions() throws Exception {
		assertTrue(db.setAutoCommit(false));
		assertTrue(db.executeUpdate("INSERT INTO luck VALUES ('gone')"));
		assertTrue(db.rollback());
		assertTrue(db.executeUpdate("INSERT INTO luck VALUES ('kept')"));
		// The NULL breaks NOT NULL, so the insert fails and 'half' is not kept either, while the
		// transaction goes on and still commits 'kept'.
		assertFalse(db.executeUpdate("INSERT INTO luck VALUES ('half'), (NULL)"));
		assertTrue(db.commit());
		assertEquals(asList("kept"), rows(db.executeQuery("SELECT name FROM luck")));

		assertTrue(db.setAutoCommit(true));
		// Committing while auto-commit is on fails and logs an error.
		assertFalse(db.commit());
		assertTrue(log.lines.contains("[SQLite] Error committing."));
	}
}
