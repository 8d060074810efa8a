package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.PingAddressCache;

import java.util.Optional;

import net.minecraft.class_6368;
import net.minecraft.class_6370;
import net.minecraft.class_639;
import net.minecraft.class_644;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Status pings resolve their addresses through PingAddressCache.
@Mixin(class_644.class)
public class ServerPingResolverMixin {
    @Redirect(method = "method_3003",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6370;" +
                    "method_36907(Lnet/minecraft/class_639;)Ljava/util/Optional;"))
    private Optional<class_6368> resolve(
            class_6370 resolver, class_639 address) {
        return PingAddressCache.resolve(resolver, address);
    }
}
