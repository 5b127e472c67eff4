/*
 * Turns Bukkit move, chat and inventory-close events into actions on the queue of the player's
 * DemoRecoder, found in Main's map by the player object.
 */
package ua.braretia.demorecoder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;

import ua.braretia.demorecoder.action.Action;
import ua.braretia.demorecoder.action.CloseInventoryAction;
import ua.braretia.demorecoder.action.InfoAction;
import ua.braretia.demorecoder.action.MoveAction;

/**
 * Queues what a recorded player does; other players are passed over.
 */
public class DemoRecoderEvents implements Listener {

	@EventHandler
	public void onMove(PlayerMoveEvent event) {
		// getTo() records where the player is going, not where they were.
		add(event.getPlayer(), new MoveAction(event.getTo()));
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		// Stored as "name: message", e.g. "alex: hi". The event may fire off the main thread,
		// which the concurrent queue allows.
		add(event.getPlayer(), new InfoAction(event.getPlayer().getName() + ": " + event.getMessage()));
	}

	@EventHandler
	public void onCloseInventory(InventoryCloseEvent event) {
		add(event.getPlayer(), new CloseInventoryAction());
	}

	private void add(Object player, Action action) {
		DemoRecoder recoder = Main.getInstance().getDemoRecoders().get(player);
		if (recoder != null) {
			recoder.getQueue().add(action);
		}
	}
}
