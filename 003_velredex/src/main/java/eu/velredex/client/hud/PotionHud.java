/*
 * Lays out and draws the status-effect HUD. layout counts the displayed beneficial and harmful
 * effects to size a grid of 25-pixel icon slots, or returns null when there is nothing to show.
 * render then draws two placeholder icons for an editor preview, draws icons itself from copied
 * effects when retained, or otherwise hands drawing to an accessor on the game's GUI after
 * shifting the drawing origin.
 */
package eu.velredex.client.hud;

import eu.velredex.client.mixin.GuiEffectsAccess;

import java.util.Comparator;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_465;

public final class PotionHud {
    /**
     * True only while the delegated effect drawing runs; the finally block resets it even if that
     * call throws.
     */
    public static boolean rendering;
    public static record Layout(int width, int height, int originY, boolean preview, List<class_1293> effects) {}
    private static final class_2960 BACKGROUND = class_2960.method_60656("hud/effect_background");

    public static Layout layout(boolean editor) {
        class_310 mc = class_310.method_1551();
        // Outside the editor, a class_465 screen whose method_64507 is true hides the HUD.
        if (!editor && mc.field_1755 instanceof class_465<?> screen && screen.method_64507())
            return null;
        // Only effects passing method_5592 are counted, split by method_5573 into the top and
        // bottom rows.
        int good = 0, bad = 0;
        if (mc.field_1724 != null) for (class_1293 effect : mc.field_1724.method_6026()) {
            if (!effect.method_5592()) continue;
            if (effect.method_5579().comp_349().method_5573()) good++; else bad++;
        }
        // With 3 beneficial and 1 harmful effect, the layout is 3 * 25 - 1 = 74 wide and 50 tall;
        // with one kind only, it is 24 tall. Without any effects, the editor gets a 49x24 preview
        // layout.
        if (good + bad == 0) return editor ? new Layout(49, 24, 0, true, List.of()) : null;
        return new Layout(Math.max(good, bad) * 25 - 1, good > 0 && bad > 0 ? 50 : 24,
            1 + (mc.method_1530() ? 15 : 0) + (good == 0 ? 26 : 0), false,
            mc.field_1724.method_6026().stream().filter(class_1293::method_5592).sorted(Comparator.reverseOrder()).map(class_1293::new).toList());
    }

    public static void render(class_332 g, Layout layout, boolean retained) {
        class_310 mc = class_310.method_1551();
        if (layout.preview) {
            g.method_52706(class_10799.field_56883, BACKGROUND, 0, 0, 24, 24);
            g.method_52706(class_10799.field_56883, BACKGROUND, 25, 0, 24, 24);
            g.method_52706(class_10799.field_56883, class_329.method_71644(class_1294.field_5904), 3, 3, 18, 18);
            g.method_52706(class_10799.field_56883, class_329.method_71644(class_1294.field_5910), 28, 3, 18, 18);
            return;
        }
        if (retained) {
            // Beneficial effects on the top row, harmful ones below, both filled from the right
            int good = 0, bad = 0;
            boolean hasGood = layout.effects.stream().anyMatch(e -> e.method_5579().comp_349().method_5573());
            for (class_1293 effect : layout.effects) {
                boolean beneficial = effect.method_5579().comp_349().method_5573();
                // Slots fill leftward from the right edge: the first effect in a row sits at width
                // - 24, the next at width - 49.
                int x = layout.width + 1 - 25 * (beneficial ? ++good : ++bad), y = !beneficial && hasGood ? 26 : 0;
                g.method_52706(class_10799.field_56883, effect.method_5591() ? class_2960.method_60656("hud/effect_background_ambient") : BACKGROUND, x, y, 24, 24);
                g.method_52706(class_10799.field_56883, class_329.method_71644(effect.method_5579()), x + 3, y + 3, 18, 18);
            }
            return;
        }
        g.method_51448().pushMatrix();
        // Shifts drawing so that the game's own effect rendering lands at the layout's origin
        // instead of its usual screen position.
        g.method_51448().translate(layout.width + 1 - g.method_51421(), -layout.originY);
        rendering = true;
        try { ((GuiEffectsAccess)mc.field_1705).pixo$effects(g, mc.method_61966()); }
        finally { rendering = false; g.method_51448().popMatrix(); }
    }
}
