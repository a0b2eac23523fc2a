// Stand-in for a Bukkit server: it only enables the plug-ins named on its command line, in that order.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
	private final Logger logger = Logger.getLogger("Server");

	public StandInServer() {
		Bukkit.setServer(this);
	}

	public Logger getLogger() {
		return logger;
	}

	/** Each path is a plug-in jar or a build's classes folder; one class loader serves them all. */
	public void enable(String... paths) throws Exception {
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		for (URL url : urls) {
			String yml = url.getPath().endsWith("/") ? url + "plugin.yml" : "jar:" + url + "!/plugin.yml";
			Map<String, Object> description;
			try (InputStream in = new URL(yml).openStream()) {
				description = new Yaml().load(in);
			}
			logger.info("Enabling " + description.get("name") + " v" + description.get("version"));
			Class<?> main = loader.loadClass((String) description.get("main"));
			((JavaPlugin) main.getDeclaredConstructor().newInstance()).onEnable();
		}
	}

	public static void main(String[] args) throws Exception {
		new StandInServer().enable(args);
	}
}
