/*
 * Speeds up sign rendering by reusing line widths and hides sign text past a configured distance.
 * The width redirect hands each line, the font, TextCache's generation and a measuring function to
 * an identity-keyed cache. The distance hook runs after vanilla has filled the sign's render state
 * and clears its text when SignTextPerformance says to, passing along whether the player is
 * scoping in first person.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.IdentityIntCache;
import eu.velredex.client.performance.Performance;
import eu.velredex.client.performance.SignTextPerformance;
import eu.velredex.client.ui.TextCache;

import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caches sign line widths and hides sign text beyond the configured distance.
 */
@Mixin(AbstractSignRenderer.class)
public class PerformanceSignMixin {

    /** Line widths keyed by line identity. */
    @Unique private final IdentityIntCache<FormattedCharSequence> pixo$signWidths = new IdentityIntCache<>(2048);
    /**
     * The font last seen, paired with pixo$measure so the method reference is only rebuilt when
     * the Font object changes, not once per line.
     */
    @Unique private Font pixo$font;
    @Unique private ToIntFunction<FormattedCharSequence> pixo$measure;

    @Redirect(method = "submitSignText", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Font;width(Lnet/minecraft/util/FormattedCharSequence;)I"))
    private int pixo$measureSign(Font font, FormattedCharSequence line) {
        // With the cache turned off, every line is measured directly.
        if (!Performance.signTextCache) return font.width(line);
        // Identity check: a different Font instance replaces both fields together.
        if (pixo$font != font) { pixo$font = font; pixo$measure = font::width; }
        // Lines are keyed by object identity, not text, and pixo$measure is what computes a width
        // the cache does not hold.
        return pixo$signWidths.get(line, font, TextCache.generation(), pixo$measure);
    }

    /** Clears the text of signs that should be hidden. */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/level/block/entity/SignBlockEntity;Lnet/minecraft/client/renderer/blockentity/state/SignRenderState;FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V",
            at = @At("TAIL"))
    private void pixo$signDistance(SignBlockEntity block, SignRenderState state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling, CallbackInfo ci) {
        // A limit of 0 or less disables hiding. A null cameraPos leaves nothing to measure from,
        // so the text is kept.
        double limit = Performance.signTextDistanceSquared;
        if (limit <= 0 || cameraPos == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Scoping counts only when a player exists, is using a scope and the camera is in first
        // person.
        boolean scoping = mc.player != null && mc.player.isScoping() && mc.options.getCameraType().isFirstPerson();
        // Both values stay squared; for example, a 16-block limit is 256, and a sign 20 blocks
        // away is 400.
        if (SignTextPerformance.hide(block.getBlockPos().distToCenterSqr(cameraPos), limit, scoping)) {
            // Both faces are cleared, since this runs after vanilla has filled them.
            state.frontText = null;
            state.backText = null;
        }
    }
}
