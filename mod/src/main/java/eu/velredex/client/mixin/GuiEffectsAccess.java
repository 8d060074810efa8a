/*
 * Exposes the HUD's extractEffects through an invoker so mod code can call it directly; GuiMixin
 * lets such calls through only while PotionHud.rendering is set.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Hud.class)
public interface GuiEffectsAccess {
    @Invoker("extractEffects")
    void pixo$effects(GuiGraphicsExtractor graphics, DeltaTracker tick);
}
