/*
 * Draws server media above the player tab list and moves the vanilla tab list down to make room.
 * ServerMediaDraw.tab draws using the current header and footer and returns a vertical offset. The
 * pose is pushed and translated by that offset at HEAD and popped at RETURN, so the two hooks must
 * stay paired.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.servermedia.ServerMediaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerTabOverlay.class)
public class ServerTabBannerMixin {
    @Shadow private Component header;
    @Shadow private Component footer;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void begin(GuiGraphicsExtractor g, int width, Scoreboard scoreboard, Objective objective, CallbackInfo ci) {
        int offset = ServerMediaDraw.tab(g, width, header, footer);
        // Everything vanilla draws in this method is shifted down by the offset, and an offset of
        // 0 leaves it in place.
        g.pose().pushMatrix(); g.pose().translate(0, offset);
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void end(GuiGraphicsExtractor g, int width, Scoreboard scoreboard, Objective objective, CallbackInfo ci) {
        // Restores the pose pushed in begin, so the translation does not carry over into later
        // rendering.
        g.pose().popMatrix();
    }
}
