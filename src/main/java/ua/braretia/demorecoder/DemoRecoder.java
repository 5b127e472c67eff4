/*
 * Captures one player's session. start() opens the zip and hooks the player's channel. The hook
 * and the event listeners fill the shared queue, flushQueue() drains it into demo.dat, and stop()
 * unhooks, drains the rest and appends meta.dat. start() must run before the other two, which use
 * the streams it opens.
 */
package ua.braretia.demorecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.bukkit.entity.Player;

import ua.braretia.demorecoder.action.Action;
import ua.braretia.demorecoder.action.ByteBufPacketAction;
import ua.braretia.demorecoder.action.MoveAction;

/**
 * Records one player into a zip: demo.dat holds the records (long time offset in ms, int action,
 * payload), meta.dat the player's name and the start and end times. The netty thread and the server
 * thread queue actions, the DemoSaver thread writes them.
 */
public class DemoRecoder {

	private final Player player;
	private final Channel channel;
	private final File file;
	private final Queue<Action> queue = new ConcurrentLinkedQueue<>();
	private ZipOutputStream zip;
	private ObjectOutputStream outputStream;
	private long startTime;

	public DemoRecoder(Player player) {
		this.player = player;
		this.channel = BukkitUtils.getChannel(player);
		File folder = new File(Main.getInstance().getDataFolder(), "demos");
		folder.mkdirs();
		this.file = new File(folder, player.getName() + "_"
				+ new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip");
	}

	@SneakyThrows
	public void start() {
		zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("demo.dat"));
		// ObjectOutputStream writes its stream header at once, so demo.dat opens with it and a
		// reader needs an ObjectInputStream.
		outputStream = new ObjectOutputStream(zip);
		startTime = System.currentTimeMillis();
		// A replay begins where the recording did.
		queue.add(new MoveAction(player.getLocation()));
		// Outbound writes travel from the pipeline's tail toward its head, so a handler placed
		// before "encoder" runs after it and sees encoded ByteBufs, not packet objects.
		channel.pipeline().addBefore("encoder", "demo-recoder", new ChannelOutboundHandlerAdapter() {
			@Override
			public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
				// Encoded packets start with their VarInt id; the bytes pass on unchanged.
				if (msg instanceof ByteBuf && Main.getInstance().getPacketIds()
						.contains(PacketUtils.readVarInt(((ByteBuf) msg).duplicate()))) {
					// duplicate() reads the id without moving the buffer's reader index; copy()
					// keeps the bytes for the saver after the original buffer is released further
					// down the pipeline.
					queue.add(new ByteBufPacketAction(((ByteBuf) msg).copy()));
				}
				super.write(ctx, msg, promise);
			}
		});
	}

	@SneakyThrows
	public synchronized void flushQueue() {
		for (Action action; (action = queue.poll()) != null; ) {
			// Offsets are relative to start(): an action stamped 1500 ms after it is written as
			// 1500.
			outputStream.writeLong(action.getTime() - startTime);
			action.write(this);
		}
		outputStream.flush();
	}

	@SneakyThrows
	public synchronized void stop() {
		try {
			// The hook goes first so that no packet is queued after the last drain below.
			channel.pipeline().remove("demo-recoder");
		} catch (Exception e) {
			// the handler is gone with a closed channel
		}
		flushQueue();
		// putNextEntry closes demo.dat. meta.dat gets its own ObjectOutputStream header, so it can
		// be read apart from demo.dat.
		zip.putNextEntry(new ZipEntry("meta.dat"));
		ObjectOutputStream meta = new ObjectOutputStream(zip);
		meta.writeUTF(player.getName());
		meta.writeLong(startTime);
		meta.writeLong(System.currentTimeMillis());
		meta.flush();
		zip.close();
	}

	public Player getPlayer() {
		return this.player;
	}

	public Channel getChannel() {
		return this.channel;
	}

	public File getFile() {
		return this.file;
	}

	public Queue<Action> getQueue() {
		return this.queue;
	}

	public ObjectOutputStream getOutputStream() {
		return this.outputStream;
	}

	@Override
	public String toString() {
		return "DemoRecoder{player=" + player.getName() + ", file=" + file + '}';
	}
}
