// Stand-in for the Bukkit API: the stand-in server hands a plug-in its folder,
// plugin.yml and the class loader of its own files.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private File dataFolder;
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private URLClassLoader files;
	private FileConfiguration config;
	private Logger logger;

	@SuppressWarnings("unchecked")
	public void init(File dataFolder, Map<String, Object> description, URLClassLoader files) {
		this.dataFolder = dataFolder;
		((Map<String, Map<String, String>>) description.get("commands"))
				.forEach((name, command) -> commands.put(name, new PluginCommand(command.get("usage"))));
		this.files = files;
		// A plain named logger, unlike Bukkit's PluginLogger, which prefixes messages with the
		// plug-in name.
		this.logger = Logger.getLogger((String) description.get("name"));
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	@SneakyThrows
	public void reloadConfig() {
		// Reads only the folder's config.yml; Bukkit's also sets defaults from the jar's copy.
		config = new FileConfiguration(new File(dataFolder, "config.yml"));
	}

	@SneakyThrows
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (!file.exists()) {
			dataFolder.mkdirs();
			try (InputStream in = files.findResource("config.yml").openStream()) {
				Files.copy(in, file.toPath());
			}
		}
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}
}
