/*
 * Passes every tab-list display name through ClientBadge.decorateTab, keyed by the player's
 * profile id, and returns whatever it builds in place of the vanilla name.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.ClientBadge;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the client badge to tab-list names. */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabIconsMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void icon(PlayerInfo player, CallbackInfoReturnable<Component> cir) {
        // Injected at return, so the name vanilla has already computed is what gets decorated.
        cir.setReturnValue(ClientBadge.decorateTab(player.getProfile().id(), cir.getReturnValue()));
    }
}
