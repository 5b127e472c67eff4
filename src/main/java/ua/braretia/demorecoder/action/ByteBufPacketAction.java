/*
 * Records a raw packet buffer as action 0, prefixed with its length, then releases the buffer.
 */
package ua.braretia.demorecoder.action;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import ua.braretia.demorecoder.DemoRecoder;
import ua.braretia.demorecoder.PacketUtils;

@AllArgsConstructor
public class ByteBufPacketAction extends Action {

    private ByteBuf buf;

    @Override
    @SneakyThrows
    public void write(DemoRecoder recoder) {
        recoder.getOutputStream().writeInt(0); // action identifier
        recoder.getOutputStream().writeInt(buf.readableBytes()); // buffer size

        // Copies exactly the counted bytes and advances the reader index, so the length prefix
        // written above matches the payload.
        buf.readBytes(recoder.getOutputStream(), buf.readableBytes());

        // release buf
        PacketUtils.releaseByteBuf(buf);
    }
}
