/*
 * Accessor mixin on BossHealthOverlay that gives client code the overlay's map of boss events
 * keyed by UUID, plus a call into its bar-drawing method at any x and y.
 */
package eu.velredex.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BossHealthOverlay.class)
public interface BossAccess {
    /**
     * Returns the overlay's own map object, so changes made through it affect the overlay.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> pixo$events();

    @Invoker("extractBar")
    void pixo$drawBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event);
}
