// Stand-in for the Bukkit API's JavaPlugin: the server creates it from plugin.yml's main class and enables it.
package org.bukkit.plugin.java;

public abstract class JavaPlugin {
	public void onEnable() {
	}
}
