// Stand-in for the Bukkit API: only what the plug-in and ProtocolLib call.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
	static StandInServer server;

	public static Server getServer() {
		return server;
	}

	public static String getVersion() {
		return server.getVersion();
	}

	public static World getWorld(String name) {
		return server.worlds.get(name);
	}

	public static Player getPlayerExact(String name) {
		// Case-sensitive lookup, unlike Bukkit's getPlayerExact, which ignores case.
		return server.players.get(name);
	}

	public static PluginManager getPluginManager() {
		return server;
	}
}
