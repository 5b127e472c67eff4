/*
 * Helpers over ProtocolLib packet types and netty buffers.
 */
package ua.braretia.demorecoder;

import com.comphenix.protocol.PacketType;

import io.netty.buffer.ByteBuf;

public class PacketUtils {

	public static int getServerGameId(PacketType type) {
		return type.getCurrentId();
	}

	public static void releaseByteBuf(ByteBuf buf) {
		buf.release();
	}

	/**
	 * Reads the VarInt that starts an encoded packet: its id.
	 */
	public static int readVarInt(ByteBuf buf) {
		int value = 0;
		// Seven bits per byte, lowest group first, while the high bit is set: bytes AC 02 give
		// 0x2C + (2 << 7) = 300.
		for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
			value |= ((b = buf.readByte()) & 0x7F) << shift;
		}
		return value;
	}
}
