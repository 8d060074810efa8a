/*
 * Sizes and draws the player's status-effect icons as a movable HUD module. layout counts the
 * iconed effects, placing beneficial ones in one row and harmful ones in a second, and returns the
 * box size together with copies of the effects. render then does one of three things: draws a
 * placeholder, draws those copies right to left, or calls the game's own effect overlay through an
 * accessor with the pose translated into the module box.
 */
package eu.velredex.client.hud;

import eu.velredex.client.mixin.GuiEffectsAccess;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Vanilla status-effect icons shown as a HUD module.
 */
public final class PotionHud {
    private static final Identifier BACKGROUND =
        Identifier.withDefaultNamespace("hud/effect_background");
    /**
     * True only while render delegates to the effect overlay; the finally block clears it even if
     * that call throws.
     */
    public static boolean rendering;

    public record Layout(int width, int height, int originY, boolean preview,
                         List<MobEffectInstance> effects) {}

    /** Measures the effect icon box, or returns null when nothing should be drawn. */
    public static Layout layout(boolean editor) {
        Minecraft minecraft = Minecraft.getInstance();
        // Outside the editor, nothing is drawn while an open container screen shows the effects
        // itself.
        if (!editor && minecraft.screen instanceof AbstractContainerScreen<?> screen
                && screen.showsActiveEffects()) return null;
        int good = 0;
        int bad = 0;
        if (minecraft.player != null) {
            for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
                if (!effect.showIcon()) continue;
                if (effect.getEffect().value().isBeneficial()) good++;
                else bad++;
            }
        }
        // With no effects, the editor still gets a two-cell placeholder that is 24 + 1 + 24 = 49
        // pixels wide.
        if (good + bad == 0)
            return editor ? new Layout(49, 24, 0, true, List.of()) : null;
        // Each cell is 24 pixels plus a 1-pixel gap, with the trailing gap dropped, so three
        // effects in a row give 74. The player is non-null here because the counts only rise when
        // it exists. originY is the overlay's top offset: 15 lower in demo mode, and 26 lower when
        // only harmful effects exist.
        return new Layout(Math.max(good, bad) * 25 - 1,
                good > 0 && bad > 0 ? 50 : 24,
                1 + (minecraft.isDemo() ? 15 : 0) + (good == 0 ? 26 : 0), false,
                minecraft.player.getActiveEffects().stream()
                        .filter(effect -> effect.showIcon())
                        .sorted(Comparator.reverseOrder())
                        .map(MobEffectInstance::new)
                        .toList());
    }

    /** Draws a preview, the retained icon copies, or vanilla's effect overlay shifted into the module box. */
    public static void render(GuiGraphicsExtractor graphics, Layout layout, boolean retainedWrap) {
        Minecraft minecraft = Minecraft.getInstance();
        if (layout.preview) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, 24, 24);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 25, 0, 24, 24);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Gui.getMobEffectSprite(MobEffects.SPEED), 3, 3, 18, 18);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Gui.getMobEffectSprite(MobEffects.STRENGTH), 28, 3, 18, 18);
            return;
        }
        if (retainedWrap) {
            int goodCount = 0;
            int badCount = 0;
            boolean hasGood = layout.effects.stream().anyMatch(effect -> effect.getEffect().value().isBeneficial());
            for (MobEffectInstance effect : layout.effects) {
                boolean good = effect.getEffect().value().isBeneficial();
                // Cells fill leftwards from right = width + 1, so with width 74 the first three
                // beneficial effects land at 50, 25 and 0. Harmful effects move to a second row at
                // 26 only when beneficial ones are also present.
                int right = layout.width + 1;
                int cellX = good ? right - 25 * ++goodCount : right - 25 * ++badCount;
                int cellY = !good && hasGood ? 26 : 0;
                Identifier background = effect.isAmbient()
                        ? Identifier.withDefaultNamespace("hud/effect_background_ambient")
                        : BACKGROUND;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, background, cellX, cellY, 24, 24);
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        Gui.getMobEffectSprite(effect.getEffect()), cellX + 3, cellY + 3, 18, 18);
            }
            return;
        }
        graphics.pose().pushMatrix();
        // Maps the screen's right edge, x = guiWidth, onto width + 1, and lifts the overlay by
        // originY so its cells land inside the box.
        graphics.pose().translate(layout.width + 1 - graphics.guiWidth(), -layout.originY);
        rendering = true;
        try { ((GuiEffectsAccess) minecraft.gui).pixo$effects(graphics, minecraft.getDeltaTracker()); }
        finally { rendering = false; graphics.pose().popMatrix(); }
    }
}
