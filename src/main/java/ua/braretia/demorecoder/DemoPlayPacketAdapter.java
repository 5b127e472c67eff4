/*
 * Filters a viewer's inbound packets during playback by class name.
 */
package ua.braretia.demorecoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * Sits after the viewer's decoder while a demo plays. Only chat, commands and keep-alive replies
 * pass on; everything else the client sends is dropped, so watching does not act on the world.
 */
public class DemoPlayPacketAdapter extends ChannelInboundHandlerAdapter {

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		String name = msg.getClass().getSimpleName();
		// This is a substring test on the simple name: ServerboundChatPacket passes, while
		// ServerboundMovePlayerPacket does not.
		if (name.contains("Chat") || name.contains("KeepAlive")) {
			super.channelRead(ctx, msg);
		} else {
			// Nothing downstream sees a dropped message, so it is released here; objects that are
			// not reference counted are left alone.
			ReferenceCountUtil.release(msg);
		}
	}
}
