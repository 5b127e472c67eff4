/*
 * Starts a recording on join when record-all is on or the lowercased name is in Main's list, so
 * only lowercase list entries can match.
 */
package ua.braretia.demorecoder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class Events implements Listener {

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		if (Main.getInstance().isDemoAll() || Main.getInstance().getDemoPlayers().contains(player.getName().toLowerCase())) {
			Main.getInstance().startDemo(player);
		}
	}
}
