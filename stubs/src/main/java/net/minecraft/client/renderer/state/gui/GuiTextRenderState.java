// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

/** A piece of text placed on a GUI frame. */
public record GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2f pose, int x, int y, int color, int backgroundColor, boolean dropShadow, boolean includeEmpty, ScreenRectangle scissor) {
    /** The text laid out for drawing. */
    public Font.PreparedText ensurePrepared() { return font.prepareText(text, x, y, color, dropShadow, includeEmpty, backgroundColor); }
}
