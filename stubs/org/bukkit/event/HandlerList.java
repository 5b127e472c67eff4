// Stand-in for the Bukkit API: the stand-in server keeps the listeners.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;

public class HandlerList {
	public static void unregisterAll(Listener listener) {
		((StandInServer) Bukkit.getServer()).listeners.remove(listener);
	}
}
