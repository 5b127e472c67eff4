/*
 * Plugin entry point that holds the shared state: the recorders and playbacks keyed by player, and
 * the config-driven player list, enable-all flag and packet ids. startDemo and stopDemo run under
 * one lock, so each player has at most one recorder. The DemoSaver thread and the recorder event
 * listener exist only while a recorder is active: the first start creates them and the last stop
 * removes them.
 */
package ua.braretia.demorecoder;

import com.comphenix.protocol.PacketType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

	private static Main instance;
	private Set<String> demoPlayers;
	private boolean demoAll = false;
	/**
	 * ConcurrentHashMap lets the DemoSaver thread iterate recorders while the server thread adds
	 * and removes them.
	 */
	private Map<Player, DemoRecoder> demoRecoders = new ConcurrentHashMap<>();
	private Set<Integer> packetIds;
	private Map<Player, DemoPlay> demoPlays = new ConcurrentHashMap<>();
	private final Object lock = new Object();
	private DemoSaver demoSaver;
	private DemoRecoderEvents events;

	public Main(){
		instance = this;
	}

	@Override
	public void onEnable() {
		saveDefaultConfig();
		reloadConfigParams();
		Bukkit.getPluginManager().registerEvents(new Events(), this);
		getCommand("demo").setExecutor(new DemoCommandExecutor());
	}

	@Override
	public void onDisable() {
		if (!demoRecoders.isEmpty()) {
			getLogger().info("Выключаем текущие демки.");
			// Keys are copied first because stopDemo removes entries from this map.
			for (Player player : new ArrayList<>(demoRecoders.keySet())) {
				try {
					stopDemo(player);
				} catch (Exception e) {
					getLogger().severe("Ошибка остановки демки " + player.getName());
					e.printStackTrace();
				}
			}
		}
	}

	public void reloadConfigParams() {
		demoAll = getConfig().getBoolean("enable-all");
		// Names are lowercased, so matching against this set has to use lowercase names too.
		demoPlayers = getConfig().getStringList("enable-players").stream()
				.map(String::toLowerCase)
				.collect(Collectors.toCollection(HashSet::new));
		packetIds = getConfig().getStringList("packets").stream()
				.map(name -> {
					try {
						return PacketType.Play.Server.getInstance().values().stream()
								.filter(type -> type.name().equals(name))
								.findFirst()
								.orElse(null);
					} catch (Exception e) {
						getInstance().getLogger().severe("Не найден пакет " + name);
						return null;
					}
				})
				.filter(Objects::nonNull)
				.map(PacketUtils::getServerGameId)
				.collect(Collectors.toCollection(HashSet::new));
	}

	public void startDemo(Player player) {
		synchronized (lock) {
			// Stopping any running recorder first keeps at most one recorder per player.
			stopDemo(player);

			DemoRecoder demo = new DemoRecoder(player);
			getLogger().info("Запускаем демку " + demo.getFile().getAbsolutePath());
			demoRecoders.put(player, demo);
			demo.start();
			// A new saver thread starts only when none is held or the held one was interrupted.
			if (demoSaver == null || demoSaver.isInterrupted()) {
				demoSaver = new DemoSaver();
				getLogger().info("Создаем поток DemoSaver.");
				demoSaver.start();
			}

			if (events == null) {
				getLogger().info("Регистрируем ивенты.");
				events = new DemoRecoderEvents();
				Bukkit.getPluginManager().registerEvents(events, this);
			}
		}
	}

	@SneakyThrows
	public void stopDemo(Player player) {
		synchronized (lock) {
			DemoRecoder demo = demoRecoders.remove(player);
			if (demo == null) {
				return;
			}
			getLogger().info("Выключаем демку " + demo.getFile().getAbsolutePath());
			demo.stop();

			// The last recorder gone: interrupt the saver and unregister the events, so the next
			// startDemo recreates both.
			if (demoRecoders.isEmpty()) {
				if (demoSaver != null) {
					getLogger().info("Отключаем поток, потому что уже не осталось демок.");
					demoSaver.interrupt();
					demoSaver = null;
				}
				if (events != null) {
					getLogger().info("Удаляем ивенты, потому что уже не осталось демок.");
					HandlerList.unregisterAll(events);
					events = null;
				}
			}
		}
	}

	public static Main getInstance() {
		return instance;
	}

	public Set<String> getDemoPlayers() {
		return this.demoPlayers;
	}

	public boolean isDemoAll() {
		return this.demoAll;
	}

	public void setDemoAll(boolean demoAll) {
		this.demoAll = demoAll;
	}

	public Map<Player, DemoRecoder> getDemoRecoders() {
		return this.demoRecoders;
	}

	public Set<Integer> getPacketIds() {
		return this.packetIds;
	}

	public Map<Player, DemoPlay> getDemoPlays() {
		return this.demoPlays;
	}
}
