// Stand-in for a server's player (CraftPlayer): it offers the path getHandle().connection.connection.channel
// that BukkitUtils reads, and prints all that the player receives.
package org.bukkit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final EmbeddedChannel channel = new EmbeddedChannel();
	/** The handle's connection, and that connection's network manager, are this player too. */
	public final StandInPlayer connection = this;
	private final String name;
	Location location;
	private boolean allowFlight;
	private boolean flying;
	private String title = "title: ";

	StandInPlayer(StandInServer server, String name, Location location) {
		this.name = name;
		this.location = location;
		channel.pipeline().addLast("decoder", new ChannelInboundHandlerAdapter())
				.addLast("encoder", new ChannelOutboundHandlerAdapter())
				.addLast("packet_handler", new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext ctx, Object packet) {
						server.handle(StandInPlayer.this, packet);
					}
				});
	}

	public StandInPlayer getHandle() {
		return this;
	}

	public void receive(String line) {
		received.add(line);
		System.out.println("[" + name + "] <- " + line);
	}

	void flush() {
		channel.flushOutbound();
		for (ByteBuf buf; (buf = channel.readOutbound()) != null; buf.release()) {
			int id = 0;
			for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
				id |= ((b = buf.readByte()) & 0x7F) << shift;
			}
			receive("packet " + id + " " + ByteBufUtil.hexDump(buf));
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		receive(message);
	}

	@Override
	public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		String shown = "title: " + (title + " " + subtitle).trim();
		// Drops a title equal to the last one, while Bukkit's sendTitle sends every call.
		if (!shown.equals(this.title)) {
			receive(this.title = shown);
		}
	}

	@Override
	public boolean getAllowFlight() {
		return allowFlight;
	}

	@Override
	public void setAllowFlight(boolean flight) {
		allowFlight = flight;
	}

	@Override
	public boolean isFlying() {
		return flying;
	}

	@Override
	public void setFlying(boolean value) {
		flying = value;
	}

	@Override
	public boolean teleport(Location location) {
		// Always succeeds and fires no PlayerTeleportEvent, unlike Bukkit, where a cancelled
		// teleport returns false.
		this.location = location;
		receive("teleport " + location);
		return true;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public World getWorld() {
		return location.getWorld();
	}

	@Override
	public boolean isValid() {
		return channel.isOpen();
	}
}
