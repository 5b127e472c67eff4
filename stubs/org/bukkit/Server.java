// Stand-in for the Bukkit API: only what the plug-in and ProtocolLib call.
package org.bukkit;

public interface Server {
	String getVersion();
}
