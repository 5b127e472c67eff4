/*
 * Parses /demo and routes it to Main. Reload and the recording subcommands accept any sender.
 * Playback subcommands need a player sender and work on that player's entry in Main's map of demo
 * plays, replacing, cancelling or skipping it.
 */
package ua.braretia.demorecoder;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /demo: start, stop and all record; play, skip and stopplay replay to the sender. A missing or
 * unknown subcommand returns false, so the server gives the usage line.
 */
public class DemoCommandExecutor implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		Main main = Main.getInstance();
		// No arguments give an empty subcommand, which matches nothing below and ends in return
		// false.
		String sub = args.length > 0 ? args[0].toLowerCase() : "";
		if (sub.equals("reload")) {
			main.reloadConfig();
			main.reloadConfigParams();
			sender.sendMessage("§e[Demo] Конфиг перезагружен.");
			return true;
		}
		if (sub.equals("start") || sub.equals("stop") || sub.equals("all")) {
			if (args.length < 2) {
				return false;
			}
			if (sub.equals("all")) {
				// Only "true", in any case, turns recording of joiners on; "yes" or "1" turns it
				// off. The reply reads the flag back rather than echoing the argument.
				main.setDemoAll(Boolean.parseBoolean(args[1]));
				sender.sendMessage("§e[Demo] Запись всех входящих игроков: " + (main.isDemoAll() ? "включена" : "выключена"));
				return true;
			}
			Player player = Bukkit.getPlayerExact(args[1]);
			if (player == null) {
				sender.sendMessage("§e[Demo] Игрок " + args[1] + " не в сети.");
			} else if (sub.equals("start")) {
				main.startDemo(player);
				sender.sendMessage("§e[Demo] Запись демки игрока " + player.getName() + " начата.");
			} else {
				main.stopDemo(player);
				sender.sendMessage("§e[Demo] Запись демки игрока " + player.getName() + " остановлена.");
			}
			return true;
		}
		if (!sub.equals("play") && !sub.equals("skip") && !sub.equals("stopplay")) {
			return false;
		}
		if (!(sender instanceof Player)) {
			sender.sendMessage("§e[Demo] Смотреть демки может только игрок.");
			return true;
		}
		Player viewer = (Player) sender;
		DemoPlay current = main.getDemoPlays().get(viewer);
		if (sub.equals("play")) {
			if (args.length < 2) {
				return false;
			}
			File file = new File(new File(main.getDataFolder(), "demos"), args[1]);
			if (!file.isFile()) {
				sender.sendMessage("§e[Demo] Демка " + args[1] + " не найдена.");
				return true;
			}
			// An earlier playback for this viewer is cancelled before it is replaced in the map,
			// so this path leaves one playback per viewer.
			if (current != null) {
				current.cancel();
			}
			DemoPlay play = new DemoPlay(viewer, file);
			main.getDemoPlays().put(viewer, play);
			play.start();
		} else if (current == null) {
			sender.sendMessage("§e[Demo] Сейчас демка не проигрывается.");
		} else if (sub.equals("stopplay")) {
			current.cancel();
		} else {
			// A missing seconds argument (ArrayIndexOutOfBoundsException) and a non-number
			// (NumberFormatException) both land in this catch and get the same hint.
			try {
				current.skipSeconds(Integer.parseInt(args[1]));
				sender.sendMessage("§e[Demo] Пропускаем " + args[1] + " сек.");
			} catch (RuntimeException e) {
				sender.sendMessage("§e[Demo] Укажите число секунд.");
			}
		}
		return true;
	}
}
