// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2f;

/** Finds which character of a placed text lies under a point (characters have the font's fixed width). */
public final class ActiveTextCollector {
    private ActiveTextCollector() {}
    public record Parameters(Matrix3x2f pose, float opacity) {}
    public static void findElementUnderCursor(GuiTextRenderState text, float x, float y, Consumer<Style> found) {
        float left = text.x(), top = text.y();
        if (y < top || y >= top + text.font().lineHeight || x < left) return;
        int[] skip = {(int) ((x - left) / Font.ADVANCE)};
        text.text().accept((i, style, cp) -> {
            if (skip[0]-- > 0) return true;
            found.accept(style);
            return false;
        });
    }
}
