/*
 * Runs at the tail of class_634.method_11146, after vanilla has handled the packet, and acts only
 * for one sound id.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.class_2767;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports shield break sounds from the server to ShieldStatus. */
@Mixin(class_634.class)
public class ShieldDisableEventMixin {
    @Inject(method = "method_11146", at = @At("TAIL"))
    private void disabled(class_2767 packet, CallbackInfo ci) {
        // The match is an exact string compare, so other sounds, or the same path under another
        // namespace, are ignored. The three packet values are passed on unchanged.
        if (packet.method_11894().method_55840().equals("minecraft:item.shield.break"))
            ShieldStatus.disabled(packet.method_11890(), packet.method_11889(), packet.method_11893());
    }
}
