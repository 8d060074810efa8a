package eu.velredex.client.mixin;

import io.netty.channel.ChannelFuture;

import java.util.List;

import net.minecraft.class_3242;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3242.class)
public interface HostingConnectionsAccess {
	@Accessor("field_14106")
	List<ChannelFuture> pixo$listeners();
}
