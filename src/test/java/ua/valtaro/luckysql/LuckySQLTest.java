/*
 * Enables the plugin through StandInServer from target/classes and checks that LuckySQL.plugin
 * gets set and that the enabling line is logged.
 */
package ua.valtaro.luckysql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class LuckySQLTest {
	@Test
	void serverEnablesThePluginFromItsPluginYml() throws Exception {
		ServerLog log = new ServerLog();
		LuckySQL.plugin = null;
		new StandInServer().enable("target/classes");
		assertNotNull(LuckySQL.plugin);
		assertTrue(log.lines.contains("Enabling LuckySQL v1.0"));
	}
}
