package ua.valtaro.luckysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import standin.StandInServer;

/**
 * Sets the stand-in server on Bukkit and keeps the lines its log receives; rows reads a result's first column and
 * closes it.
 */
class ServerLog extends Handler {
	final List<String> lines = new ArrayList<String>();

	ServerLog() {
		new StandInServer().getLogger().addHandler(this);
	}

	public void publish(LogRecord record) {
		lines.add(record.getMessage());
	}

	public void flush() {
	}

	public void close() {
	}

	static List<String> rows(ResultSet resultSet) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (resultSet.next()) {
			rows.add(resultSet.getString(1));
		}
		resultSet.close();
		return rows;
	}
}
