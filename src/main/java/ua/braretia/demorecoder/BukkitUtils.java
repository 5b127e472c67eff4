/*
 * Fetches a player's netty Channel through three nested reflective field reads on its handle;
 * reflective failures escape unchecked through @SneakyThrows.
 */
package ua.braretia.demorecoder;

import io.netty.channel.Channel;

import java.lang.reflect.Field;

import lombok.SneakyThrows;

import org.bukkit.entity.Player;

/**
 * Reflection into the server's player, by the names of Paper 1.20.5 and newer, which runs with
 * Mojang's names: CraftPlayer.getHandle() is the ServerPlayer, its connection the packet listener,
 * whose connection is the network manager that holds the channel.
 */
public class BukkitUtils {

	@SneakyThrows
	public static Channel getChannel(Player player) {
		Object handle = player.getClass().getMethod("getHandle").invoke(player);
		return (Channel) field(field(field(handle, "connection"), "connection"), "channel");
	}

	/**
	 * The field may be declared in a superclass, as the listener's connection is.
	 */
	private static Object field(Object object, String name) throws ReflectiveOperationException {
		// The loop has no exit test: it returns the first matching field from the runtime class
		// upward, or rethrows once Object, which has no superclass, lacks it too.
		for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
