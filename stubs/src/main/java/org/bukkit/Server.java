// Stand-in for the Bukkit API's Server: only the member LuckySQL calls.
package org.bukkit;

import java.util.logging.Logger;

public interface Server {
	Logger getLogger();
}
