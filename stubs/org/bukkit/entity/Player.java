// Stand-in for the Bukkit API: only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
	void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

	boolean getAllowFlight();

	void setAllowFlight(boolean flight);

	boolean isFlying();

	void setFlying(boolean value);

	boolean teleport(Location location);

	Location getLocation();

	World getWorld();

	boolean isValid();
}
