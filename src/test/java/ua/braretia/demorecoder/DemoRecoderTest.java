/*
 * Runs the plug-in end to end inside StandInServer. Each test joins alex and bob, drives them with
 * text commands and ticks the server. It then reads back the zips written by recordings or the
 * lines a viewer received. records() decodes the file format the recorder is expected to write,
 * and onDisable runs after every test.
 */
package ua.braretia.demorecoder;

import static org.junit.jupiter.api.Assertions.*;

import com.comphenix.protocol.PacketType;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.bukkit.StandInPlayer;
import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the stand-in server that loads the plug-in, as a player would.
 */
class DemoRecoderTest {

	@TempDir
	File folder;
	StandInServer server;
	Main main;

	@BeforeEach
	void start() throws Exception {
		server = new StandInServer(folder);
		main = Main.getInstance();
		server.command("join alex");
		server.command("join bob");
	}

	@AfterEach
	void stop() {
		main.onDisable();
	}

	StandInPlayer player(String name) {
		return server.players.get(name);
	}

	List<String> chat(String name, String text) {
		server.command("chat " + name + " " + text);
		// Returns the live list of everything the player has received, so lines that arrive later
		// appear in it too.
		return player(name).received;
	}

	static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	void tickUntil(BooleanSupplier done) throws InterruptedException {
		// Allows at most 300 ticks with 10 ms sleeps, roughly three seconds plus tick time, before
		// the condition must hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			server.tick();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	File record() {
		chat("alex", "/demo start alex");
		// Only MAP_CHUNK is expected back in the file: CLOSE_WINDOW is outside the packet list in
		// effect here.
		server.command("packet alex MAP_CHUNK 0102");
		server.command("packet alex CLOSE_WINDOW 05");
		server.command("move alex 1 65 2");
		chat("alex", "hi");
		server.command("close alex");
		// The file is taken before stopping, while the recorder is still in Main's map.
		File file = main.getDemoRecoders().get(player("alex")).getFile();
		chat("alex", "/demo stop alex");
		return file;
	}

	/** meta.dat's player name, then demo.dat's records, whose offsets must rise. */
	static List<String> records(File file) throws Exception {
		List<String> records = new ArrayList<>();
		try (ZipFile zip = new ZipFile(file)) {
			ObjectInputStream meta = new ObjectInputStream(zip.getInputStream(zip.getEntry("meta.dat")));
			records.add(meta.readUTF());
			// Operands are read left to right, so this checks that start time <= end time.
			assertTrue(meta.readLong() <= meta.readLong());
			ObjectInputStream in = new ObjectInputStream(zip.getInputStream(zip.getEntry("demo.dat")));
			// Reads records until EOFException at a record boundary; offsets must never fall.
			for (long last = 0, offset; ; last = offset) {
				try {
					offset = in.readLong();
				} catch (EOFException e) {
					return records;
				}
				assertTrue(offset >= last);
				int action = in.readInt();
				// Action 0 is a length-prefixed packet, 1 a serialized Location map, 2 a UTF line,
				// and anything else a close.
				records.add(action == 0 ? hex(in.readNBytes(in.readInt())) : action == 1
						? "move " + ((Map<?, ?>) in.readObject()).get("x") : action == 2 ? in.readUTF() : "close");
			}
		}
	}

	static String hex(byte[] bytes) {
		return io.netty.buffer.ByteBufUtil.hexDump(bytes);
	}

	/** A plain demo.dat: a chat line now and a teleport to a world this server lacks a minute later. */
	String plainDemo() throws Exception {
		// This is a bare object stream, not a zip; the skip and stopplay tests play it directly.
		File demos = new File(main.getDataFolder(), "demos");
		demos.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(demos, "plain.dat")))) {
			out.writeLong(0);
			out.writeInt(2);
			out.writeUTF("first");
			out.writeLong(60000);
			out.writeInt(1);
			out.writeObject(new HashMap<>(Map.of("world", "gone", "x", 7.0, "y", 8.0, "z", 9.0, "yaw", 0f, "pitch", 0f)));
		}
		return "plain.dat";
	}

	@Test
	void recordsListedPacketsMovesChatAndClose() throws Exception {
		// Expects the packet id to fit in one VarInt byte, followed by the payload 01 02.
		String packet = hex(new byte[] {(byte) PacketType.Play.Server.MAP_CHUNK.getCurrentId(), 1, 2});
		// Commands typed as chat go to dispatch, not to AsyncPlayerChatEvent, so only "hi" is
		// recorded; the first move is the start position, x 0.
		assertEquals(List.of("alex", "move 0.0", packet, "move 1.0", "alex: hi", "close"), records(record()));
		assertNull(player("alex").channel.pipeline().get("demo-recoder"));
	}

	@Test
	void reloadAndDemoAllRecordFromJoin() throws Exception {
		// Only carl is named, in another case, and only CLOSE_WINDOW is to be recorded.
		Files.writeString(new File(main.getDataFolder(), "config.yml").toPath(),
				"enable-players: [Carl]\npackets: [CLOSE_WINDOW]\n");
		chat("alex", "/demo reload");
		server.command("join dave");
		// dave is neither listed nor covered by demo all, so no recorder starts.
		assertFalse(main.getDemoRecoders().containsKey(player("dave")));
		server.command("join carl");
		server.command("packet carl CLOSE_WINDOW 05");
		File file = main.getDemoRecoders().get(player("carl")).getFile();
		chat("alex", "/demo stop carl");
		String packet = hex(new byte[] {(byte) PacketType.Play.Server.CLOSE_WINDOW.getCurrentId(), 5});
		assertEquals(List.of("carl", "move 0.0", packet), records(file));
		chat("alex", "/demo all true");
		server.command("join eve");
		assertTrue(main.getDemoRecoders().containsKey(player("eve")));
	}

	@Test
	void quitAndServerStopCompleteRecordings() throws Exception {
		chat("alex", "/demo start alex");
		chat("alex", "/demo start bob");
		File alex = main.getDemoRecoders().get(player("alex")).getFile();
		File bob = main.getDemoRecoders().get(player("bob")).getFile();
		server.command("quit bob");
		// Quitting closes bob's channel; the test waits until the plug-in drops his recorder.
		tickUntil(() -> main.getDemoRecoders().size() == 1);
		// Stopping alex waits for DemoSaver to finish bob's file.
		main.onDisable();
		assertEquals(List.of("bob", "move 0.0"), records(bob));
		assertEquals(List.of("alex", "move 0.0"), records(alex));
	}

	@Test
	void recordingCommandErrors() {
		assertEquals("§e[Demo] Игрок zed не в сети.", last(chat("alex", "/demo start zed")));
		// A missing player name returns false, so the usage line from plugin.yml is sent.
		assertTrue(last(chat("alex", "/demo stop")).startsWith("§e[Demo] /demo start|stop"));
		assertTrue(last(chat("alex", "/demo")).startsWith("§e[Demo] /demo start|stop"));
		assertTrue(main.getDemoRecoders().isEmpty());
	}

	@Test
	void playsARecordedDemoToAViewer() throws Exception {
		File file = record();
		List<String> got = chat("bob", "/demo play " + file.getName());
		// This move is expected to be dropped during playback, so bob stays where the demo's first
		// teleport put him.
		server.command("move bob 5 5 5");
		assertEquals("world 0.0 64.0 0.0", player("bob").getLocation().toString());
		tickUntil(() -> main.getDemoPlays().isEmpty());
		int id = PacketType.Play.Server.MAP_CHUNK.getCurrentId();
		String text = String.join("\n", got);
		// The recording lasts under a second, hence 0:00 / 0:00. CLOSE_WINDOW arrives as the type
		// name that StandInServer's ProtocolManager reports for a sent packet.
		for (String part : List.of("title: alex - 0:00 / 0:00", "§e[Demo] Время начала демки", "teleport world 0.0 64.0 0.0",
				"teleport world 1.0 65.0 2.0", "packet " + id + " 0102", "§e[Demo] alex: hi", "CLOSE_WINDOW",
				"§e[Demo] Закончили проигрывать демку " + file.getName())) {
			assertTrue(text.contains(part), part);
		}
		assertNull(player("bob").channel.pipeline().get("demo-play"));
	}

	@Test
	void skipPlaysLaterRecordsAtOnce() throws Exception {
		List<String> got = chat("bob", "/demo play " + plainDemo());
		tickUntil(() -> got.contains("§e[Demo] first"));
		// One more tick is still far from the record at 60000 ms.
		server.tick();
		assertFalse(got.contains("teleport world 7.0 8.0 9.0"));
		// Skipping 60 s reaches the 60000 ms record at once. The test expects the teleport to land
		// in the viewer's world "world", since "gone" does not exist.
		chat("bob", "/demo skip 60");
		tickUntil(() -> main.getDemoPlays().isEmpty());
		assertTrue(got.contains("teleport world 7.0 8.0 9.0"));
	}

	@Test
	void stopplayAndQuitEndTheDemo() throws Exception {
		List<String> got = chat("bob", "/demo play " + plainDemo());
		server.tick();
		// A non-number skip only gets the hint and leaves playback running.
		assertEquals("§e[Demo] Укажите число секунд.", last(chat("bob", "/demo skip x")));
		chat("bob", "/demo stopplay");
		assertTrue(main.getDemoPlays().isEmpty());
		assertNull(player("bob").channel.pipeline().get("demo-play"));
		chat("alex", "/demo play plain.dat");
		// Quitting a viewer must end the playback too.
		server.command("quit alex");
		tickUntil(() -> main.getDemoPlays().isEmpty());
	}

	@Test
	void playbackErrors() throws Exception {
		assertEquals("§e[Demo] Демка none.zip не найдена.", last(chat("bob", "/demo play none.zip")));
		new File(main.getDataFolder(), "demos").mkdirs();
		Files.writeString(new File(main.getDataFolder(), "demos/bad.zip").toPath(), "not a zip");
		assertTrue(last(chat("bob", "/demo play bad.zip")).endsWith("demo.dat in bad.zip is absent"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(main.getDataFolder(), "demos/cut.dat")))) {
			out.writeLong(0);
			out.writeInt(0);
			out.writeInt(9);
			// The record says 9 bytes follow but only 1 does, so the read hits the end of the file
			// mid-record.
			out.write(1);
		}
		chat("bob", "/demo play cut.dat");
		// The preemptive timeout ensures that a truncated file does not leave the playback
		// hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(9), () -> tickUntil(() -> main.getDemoPlays().isEmpty()));
		assertEquals("§e[Demo] Сейчас демка не проигрывается.", last(chat("bob", "/demo skip 5")));
		List<String> console = new ArrayList<>();
		// A non-player sender is refused before any subcommand check, even for stopplay.
		server.dispatch(new CommandSender() {
			public String getName() {
				return "console";
			}

			public void sendMessage(String message) {
				console.add(message);
			}
		}, "demo stopplay");
		assertEquals(List.of("§e[Demo] Смотреть демки может только игрок."), console);
	}
}
