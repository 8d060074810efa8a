// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A server's network side: the channels it listens on and the connections it holds. */
public class ServerConnectionListener {
    private static final Logger LOG = LoggerFactory.getLogger("Server");
    private static EventLoopGroup group;
    private final MinecraftServer server;
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    public ServerConnectionListener(MinecraftServer server) { this.server = server; }

    /** Listens on this port (on this machine only). No game is served: a connection is held and logged, its bytes counted. */
    public void startTcpServerListener(int port) {
        // The IO group here is one daemon NIO thread shared by every listener of every server, and
        // it is never shut down.
        synchronized (ServerConnectionListener.class) { if (group == null) group = new MultiThreadIoEventLoopGroup(1, new DefaultThreadFactory("Server IO", true), NioIoHandler.newFactory()); }
        // Binds to the loopback address only, unlike Minecraft, whose listener is given the
        // address to bind by its caller.
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<>() {
            @Override protected void initChannel(Channel channel) {
                Connection connection = new Connection(channel);
                long[] bytes = {0};
                connections.add(connection);
                LOG.info("Port {}: connection from {}", port, channel.remoteAddress());
                channel.closeFuture().addListener(closed -> { connections.remove(connection); LOG.info("Port {}: {} closed after {} bytes", port, channel.remoteAddress(), bytes[0]); });
                channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                    @Override public void channelRead(ChannelHandlerContext context, Object message) { bytes[0] += ((ByteBuf) message).readableBytes(); ((ByteBuf) message).release(); }
                });
            }
        }).bind(InetAddress.getLoopbackAddress(), port).syncUninterruptibly());
    }

    /** Closes the listeners and the connections (the server stops). */
    public void stop() {
        synchronized (channels) { channels.forEach(channel -> channel.channel().close().awaitUninterruptibly()); channels.clear(); }
        synchronized (connections) { List.copyOf(connections).forEach(connection -> connection.disconnect(null)); }
    }

    public List<Connection> getConnections() { return connections; }
}
