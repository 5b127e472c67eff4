// Stand-in for a Minecraft server with ProtocolLib: it loads this plug-in as a server does, runs ticks of
// 50 ms and takes one line at a time from standard input (see README).
package org.bukkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import lombok.SneakyThrows;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	/** Decoded client packets, named as a server names them. */
	public record ServerboundChatPacket(String message) {}

	public record ServerboundMovePlayerPacket(Location to) {}

	public record ServerboundContainerClosePacket() {}

	private static PacketType created;
	final Map<String, World> worlds = new ConcurrentHashMap<>();
	public final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
	public final List<Listener> listeners = new CopyOnWriteArrayList<>();
	public final List<BukkitRunnable> tasks = new CopyOnWriteArrayList<>();
	public final JavaPlugin plugin;

	public StandInServer(File folder) throws Exception {
		Bukkit.server = this;
		// ProtocolLib's own part of the host: PacketContainer needs a real server, so the packet asked for
		// is noted and the player is told it got it.
		Field manager = ProtocolLibrary.class.getDeclaredField("manager");
		manager.setAccessible(true);
		// A java.lang.reflect.Proxy would initialize PacketContainer, which needs a real server; ByteBuddy does not.
		manager.set(null, new ByteBuddy().subclass(Object.class).implement(ProtocolManager.class)
				.method(ElementMatchers.named("createPacket").or(ElementMatchers.named("sendServerPacket")))
				.intercept(InvocationHandlerAdapter.of((proxy, method, args) -> {
					if (method.getName().equals("createPacket")) {
						created = (PacketType) args[0];
					} else {
						((StandInPlayer) args[0]).receive(created.name());
					}
					return null;
				})).make().load(getClass().getClassLoader()).getLoaded().getConstructor().newInstance());
		// plugin.yml and config.yml come from the plug-in's own classes, not from ProtocolLib's jar.
		URLClassLoader files = new URLClassLoader(new URL[] {getClass().getProtectionDomain().getCodeSource().getLocation()},
				getClass().getClassLoader());
		Map<String, Object> description = new Yaml().load(files.findResource("plugin.yml").openStream());
		plugin = (JavaPlugin) files.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + description.get("name")), description, files);
		plugin.getLogger().info("Enabling " + description.get("name") + " v" + description.get("version"));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
		StandInServer server = new StandInServer(new File("."));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread input = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		input.setDaemon(true);
		input.start();
		while (true) {
			for (String line; (line = lines.poll()) != null; ) {
				if (line.trim().equals("stop")) {
					server.tick();
					server.plugin.onDisable();
					System.exit(0);
				}
				try {
					server.command(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			server.tick();
			Thread.sleep(50);
		}
	}

	public void command(String line) {
		String[] word = line.trim().split(" ", 3);
		StandInPlayer player = word.length > 1 ? players.get(word[1]) : null;
		switch (word[0]) {
			case "join" -> {
				// A repeated name replaces the earlier player without a quit.
				player = new StandInPlayer(this, word[1], new Location(world("world"), 0, 64, 0, 0, 0));
				players.put(word[1], player);
				callEvent(new PlayerJoinEvent(player));
			}
			// Quit closes the channel but fires no PlayerQuitEvent, which a Bukkit server fires
			// when a player leaves.
			case "quit" -> players.remove(word[1]).channel.close();
			case "chat" -> player.channel.writeInbound(new ServerboundChatPacket(word[2]));
			case "move" -> {
				String[] at = word[2].split(" ");
				World world = at.length > 3 ? world(at[3]) : player.getWorld();
				player.channel.writeInbound(new ServerboundMovePlayerPacket(new Location(world,
						Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]), 0, 0)));
			}
			case "close" -> player.channel.writeInbound(new ServerboundContainerClosePacket());
			case "packet" -> {
				String[] packet = word[2].split(" ");
				int id = PacketType.Play.Server.getInstance().values().stream()
						.filter(type -> type.name().equals(packet[0])).findFirst().orElseThrow().getCurrentId();
				ByteBuf buf = Unpooled.buffer();
				for (; (id & ~0x7F) != 0; id >>>= 7) {
					buf.writeByte(id & 0x7F | 0x80);
				}
				buf.writeByte(id);
				buf.writeBytes(ByteBufUtil.decodeHexDump(packet.length > 1 ? packet[1] : ""));
				player.channel.writeAndFlush(buf);
			}
			default -> System.out.println("join NAME | quit NAME | chat NAME TEXT | move NAME X Y Z [WORLD] | close NAME"
					+ " | packet NAME PACKET_NAME [HEX] | stop");
		}
	}

	public void tick() {
		for (BukkitRunnable task : tasks) {
			task.tick();
		}
		tasks.removeIf(BukkitRunnable::isCancelled);
		players.values().forEach(StandInPlayer::flush);
	}

	/** What the player's client sent, after the handlers of the player's pipeline. */
	void handle(StandInPlayer player, Object packet) {
		if (packet instanceof ServerboundChatPacket chat) {
			if (chat.message().startsWith("/")) {
				dispatch(player, chat.message().substring(1));
			} else {
				callEvent(new AsyncPlayerChatEvent(player, chat.message()));
			}
		} else if (packet instanceof ServerboundMovePlayerPacket move) {
			callEvent(new PlayerMoveEvent(player, move.to()));
			player.location = move.to();
		} else {
			callEvent(new InventoryCloseEvent(player));
		}
	}

	public void dispatch(CommandSender sender, String line) {
		String[] args = line.split(" ");
		PluginCommand command = plugin.getCommand(args[0]);
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return;
		}
		try {
			if (!command.executor.onCommand(sender, command, args[0], Arrays.copyOfRange(args, 1, args.length))) {
				sender.sendMessage(command.usage.replace("<command>", args[0]));
			}
		} catch (Throwable e) {
			plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
			sender.sendMessage("An internal error occurred while attempting to perform this command: " + e.getMessage());
		}
	}

	@SneakyThrows
	public void callEvent(Object event) {
		// Every @EventHandler runs on the calling thread in registration order, ignoring priority
		// and ignoreCancelled. Bukkit sorts handlers by priority and fires player chat's
		// AsyncPlayerChatEvent off the main thread.
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					method.invoke(listener, event);
				}
			}
		}
	}

	World world(String name) {
		return worlds.computeIfAbsent(name, key -> () -> key);
	}

	@Override
	public String getVersion() {
		// Fixed text; a real server reports its own build here.
		return "stand-in (MC: 1.21.4)";
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// The plugin argument is ignored; Bukkit binds each listener to its plug-in and refuses a
		// plug-in that is not enabled.
		listeners.add(listener);
	}
}
