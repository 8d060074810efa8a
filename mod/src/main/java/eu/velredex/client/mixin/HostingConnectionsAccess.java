/*
 * Exposes ServerConnectionListener's private channels list, the Netty channel futures it keeps,
 * through a Mixin-generated getter.
 */
package eu.velredex.client.mixin;

import io.netty.channel.ChannelFuture;

import java.util.List;

import net.minecraft.server.network.ServerConnectionListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerConnectionListener.class)
public interface HostingConnectionsAccess {
	@Accessor("channels")
	List<ChannelFuture> pixo$listeners();
}
