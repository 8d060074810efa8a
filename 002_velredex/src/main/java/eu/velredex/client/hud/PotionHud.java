/*
 * Positions and draws the status-effect icons as a HUD element. layout counts the visible
 * beneficial and harmful effects to size a box of 25-pixel slots, with one row for each kind
 * present. It returns null when nothing should show, so callers must check the result before
 * calling render. render then draws one of three things: a preview pair, the effect copies held in
 * the layout, or the game's own effects drawing shifted into the box.
 */
package eu.velredex.client.hud;

import eu.velredex.client.mixin.GuiEffectsAccess;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class PotionHud {
    public record Layout(int width, int height, int originY, boolean preview, List<MobEffectInstance> effects) {}
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("hud/effect_background");
    /**
     * This flag is true only while the game's effects drawing runs inside render, and the finally
     * block resets it even if that drawing throws.
     */
    public static boolean rendering;

    public static Layout layout(boolean editor) {
        Minecraft mc = Minecraft.getInstance();
        // Outside the editor, the element yields to container screens that already list active
        // effects.
        if (!editor && mc.gui.screen() instanceof AbstractContainerScreen<?> screen && screen.showsActiveEffects()) return null;
        int good = 0, bad = 0;
        if (mc.player != null) for (MobEffectInstance effect : mc.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            if (((MobEffect) effect.getEffect().value()).isBeneficial()) good++; else bad++;
        }
        // The editor preview fits two 24-pixel slots and a 1-pixel gap, giving a width of 49.
        if (good + bad == 0) return editor ? new Layout(49, 24, 0, true, List.of()) : null;
        // Width drops the trailing gap, so 3 slots give 74. originY adds 15 in demo mode and 26
        // when only harmful effects exist, which matches the second row they would otherwise
        // occupy. Effects are copied with the copy constructor.
        return new Layout(Math.max(good, bad) * 25 - 1, good > 0 && bad > 0 ? 50 : 24,
                1 + (mc.isDemo() ? 15 : 0) + (good == 0 ? 26 : 0), false,
                mc.player.getActiveEffects().stream().filter(MobEffectInstance::showIcon).sorted(Comparator.reverseOrder()).map(MobEffectInstance::new).toList());
    }

    public static void render(GuiGraphicsExtractor g, Layout layout, boolean retained) {
        Minecraft mc = Minecraft.getInstance();
        if (layout.preview) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, 24, 24);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 25, 0, 24, 24);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(MobEffects.SPEED), 3, 3, 18, 18);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(MobEffects.STRENGTH), 28, 3, 18, 18);
            return;
        }
        if (retained) {
            int good = 0, bad = 0;
            boolean hasGood = layout.effects.stream().anyMatch(effect -> ((MobEffect) effect.getEffect().value()).isBeneficial());
            for (MobEffectInstance effect : layout.effects) {
                boolean beneficial = ((MobEffect) effect.getEffect().value()).isBeneficial();
                int slot = beneficial ? ++good : ++bad;
                // Slots fill from the right: with width 74, slot 1 starts at x 50 and slot 3 at x
                // 0. Harmful effects drop to y 26 only when a beneficial row exists.
                int x = layout.width + 1 - 25 * slot, y = !beneficial && hasGood ? 26 : 0;
                g.blitSprite(RenderPipelines.GUI_TEXTURED, effect.isAmbient() ? Identifier.withDefaultNamespace("hud/effect_background_ambient") : BACKGROUND, x, y, 24, 24);
                g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(effect.getEffect()), x + 3, y + 3, 18, 18);
            }
            return;
        }
        g.pose().pushMatrix();
        // Shifting by width + 1 - guiWidth maps the game's right-anchored slots onto the same x
        // positions the retained branch computes, and -originY lifts them to the top of the box.
        g.pose().translate(layout.width + 1 - g.guiWidth(), -layout.originY);
        rendering = true;
        try { ((GuiEffectsAccess) mc.gui.hud).pixo$effects(g, mc.getDeltaTracker()); }
        finally { rendering = false; g.pose().popMatrix(); }
    }
}
