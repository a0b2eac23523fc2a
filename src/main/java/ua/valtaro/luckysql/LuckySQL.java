/*
 * Plugin entry point; enabling it stores the running instance in a static field.
 */
package ua.valtaro.luckysql;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckySQL extends JavaPlugin implements Listener {
	
	public static LuckySQL plugin;
	
	public void onEnable() {
		plugin=this;
	}
}
