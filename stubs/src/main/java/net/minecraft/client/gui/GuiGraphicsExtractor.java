// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * What a frame draws with. Nothing is drawn: every call is recorded in {@link #drawn}, in order, with its
 * position already moved by the current pose (so it is in screen pixels of the GUI scale). Draws that the current
 * scissor hides entirely are left out.
 */
public class GuiGraphicsExtractor {
    /**
     * One recorded draw. kind: "text" (text = the string), "fill", "gradient" (color = top colour), "image" (a sprite
     * or texture; text = its id), "item", "entity" (its area is in screen pixels already). x, y, w, h are the area; stratum counts nextStratum().
     */
    public record Drawn(String kind, String text, int x, int y, int w, int h, int color, int stratum) {}

    public final List<Drawn> drawn = new ArrayList<>();
    public final GuiRenderState guiRenderState;
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private int stratum;
    /** The pointer shape asked for during this frame (null: the default arrow). */
    public CursorType cursor;

    public GuiGraphicsExtractor(int width, int height, GuiRenderState state) { this.width = width; this.height = height; this.guiRenderState = state; }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    /**
     * In this stub nextStratum only counts and blurBeforeThisStratum does nothing; in the game
     * both go to the render state, which also refuses a second blur in one frame.
     */
    public void nextStratum() { stratum++; }
    public void blurBeforeThisStratum() {}
    public void requestCursor(CursorType type) { cursor = type; }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f()), b = pose.transformPosition(x1, y1, new Vector2f());
        ScreenRectangle r = new ScreenRectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
        ScreenRectangle o = scissors.peek();
        if (o != null) {
            int x = Math.max(o.x(), r.x()), y = Math.max(o.y(), r.y());
            r = new ScreenRectangle(x, y, Math.max(0, Math.min(o.x() + o.width(), r.x() + r.width()) - x), Math.max(0, Math.min(o.y() + o.height(), r.y() + r.height()) - y));
        }
        scissors.push(r);
    }
    public void disableScissor() { scissors.pop(); }
    private ScreenRectangle scissor() { return scissors.peek(); }

    private void record(String kind, String text, float x0, float y0, float x1, float y1, int color) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f()), b = pose.transformPosition(x1, y1, new Vector2f());
        int x = Math.round(Math.min(a.x, b.x)), y = Math.round(Math.min(a.y, b.y));
        add(new Drawn(kind, text, x, y, Math.round(Math.max(a.x, b.x)) - x, Math.round(Math.max(a.y, b.y)) - y, color, stratum));
    }
    /** Keeps a draw unless the scissor hides all of it. */
    private void add(Drawn d) {
        ScreenRectangle s = scissor();
        if (s == null || d.x() < s.x() + s.width() && d.x() + Math.max(1, d.w()) > s.x() && d.y() < s.y() + s.height() && d.y() + Math.max(1, d.h()) > s.y()) drawn.add(d);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", "", x0, y0, x1, y1, color);
        submitColoredRectangle(RenderPipelines.GUI, TextureSetup.noTexture(), x0, y0, x1, y1, color, null);
    }
    public void fill(double x0, double y0, double x1, double y1, int color) { fill((int) x0, (int) y0, (int) x1, (int) y1, color); }
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record("gradient", "", x0, y0, x1, y1, top);
        submitColoredRectangle(RenderPipelines.GUI, TextureSetup.noTexture(), x0, y0, x1, y1, top, bottom);
    }
    /** How text collected for hit tests is placed: the current pose, at the given opacity. */
    public ActiveTextCollector.Parameters createDefaultTextParameters(float opacity) { return new ActiveTextCollector.Parameters(new Matrix3x2f(pose), opacity); }
    private void submitColoredRectangle(RenderPipeline pipeline, TextureSetup textures, int x0, int y0, int x1, int y1, int color, Integer second) {
        guiRenderState.addGuiElement(new ColoredRectangleRenderState(pipeline, textures, new Matrix3x2f(pose), x0, y0, x1, y1, color, second == null ? color : second, scissor()));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { if (text != null) text(font, sequence(text), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getVisualOrderText(), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    /**
     * Text is only recorded here and never submitted to guiRenderState, and a colour with zero
     * alpha is kept too, while the game skips such text.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String plain = Font.plain(text);
        record("text", plain, x, y, x + font.width(plain), y + font.lineHeight, color);
    }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getVisualOrderText(), x, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    private static FormattedCharSequence sequence(String text) {
        return sink -> {
            for (int i = 0, n = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)), n++) if (!sink.accept(n, Style.EMPTY, text.codePointAt(i))) return false;
            return true;
        };
    }
    /**
     * Does nothing in this stub, whereas the game draws the tooltip of the style's hover event.
     */
    public void componentHoverEffect(Font font, Style style, int mouseX, int mouseY) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) { blitSprite(pipeline, sprite, x, y, w, h, -1); }
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) { submitBlit(pipeline, sprite, x, y, x + w, y + h, color); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uWidth, int vHeight, int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, w, h, uWidth, vHeight, texWidth, texHeight, -1);
    }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uWidth, int vHeight, int texWidth, int texHeight, int color) {
        submitBlit(pipeline, texture, x, y, x + w, y + h, color);
    }
    /**
     * The pipeline, UV and texture sizes are ignored, so only the target rectangle and the id are
     * recorded.
     */
    private void submitBlit(RenderPipeline pipeline, Identifier image, int x0, int y0, int x1, int y1, int color) { record("image", String.valueOf(image), x0, y0, x1, y1, color); }
    /**
     * Any stack is recorded here, empty ones too, while the game draws nothing for an empty stack.
     */
    public void item(ItemStack stack, int x, int y) { record("item", String.valueOf(stack), x, y, x + 16, y + 16, -1); }
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraAngle, int x0, int y0, int x1, int y1) {
        add(new Drawn("entity", state.getClass().getSimpleName(), x0, y0, x1 - x0, y1 - y0, -1, stratum));
    }
}
