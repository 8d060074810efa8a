/*
 * Turns ordinary fill calls into custom geometry by setting static flags around the fill and
 * letting replace swap the resulting ColoredRectangleRenderState for a Batch. box and bevel
 * describe a bordered panel, optionally with bevel highlights or rounded corners; Mesh.draw
 * submits a prebuilt list of coloured rectangles from Builder, scaled and tinted, covering the
 * fill's area. The flags are shared static state set just before each fill and reset in finally,
 * so only a replace call made during that fill sees them, and there is no synchronisation between
 * threads. Batch.buildVertices emits quads through the rectangle's pose, multiplying each colour
 * by the submitted fill colour and the captured opacity.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;

/** Replaces submitted GUI rectangles with box and mesh geometry. */
public final class PixelGeometry {
    /**
     * Set only during Mesh.draw; null means replace does no mesh substitution.
     */
    private static Mesh pending;
    private static int pendingScale = 1;
    private static int pendingTint = 0xFFFFFFFF;
    private static int fill;
    private static int border;
    private static int bevelTop;
    private static int bevelBottom;
    private static boolean box;
    private static boolean bevel;
    private static boolean pendingLayered;

    /** Submits a rectangle with its outline as a single element. */
    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int background, int edge) {
        // The fill is opaque white so tint leaves the box colours unchanged apart from opacity.
        box = true;
        fill = background;
        border = edge;
        // finally clears the flag even if fill throws, so later fills are not turned into boxes.
        try { g.fill(x, y, x + w, y + h, 0xFFFFFFFF); } finally { box = false; }
    }

    /** Submits one panel with background, edge, and bevel highlights as a single element. */
    public static void bevel(GuiGraphicsExtractor g, int x, int y, int w, int h, int face, int top, int bottom, int edge) {
        // Panels smaller than 5 by 5 get a plain box without highlights.
        bevel = w >= 5 && h >= 5;
        bevelTop = top;
        bevelBottom = bottom;
        try { box(g, x, y, w, h, face, edge); } finally { bevel = false; }
    }

    public static final class Mesh {
        /**
         * Flattened five ints per rectangle: x0, y0, x1, y1 in mesh pixels, then ARGB colour.
         */
        final int[] quads;
        final int width;
        final int height;

        /**
         * Cached sorted copy, reused while the last call's position, pose and scissor still match.
         */
        private Matrix3x2f orderedPose; private ScreenRectangle orderedScissor; private int orderedX; private int orderedY; private Mesh ordered;

        public Mesh(int width, int height, int[] quads) {
            this.width = width; this.height = height; this.quads = quads;
        }

        public void drawLayered(GuiGraphicsExtractor g, int x, int y) {
            // pendingLayered makes replace use the ordered copy; this path always draws at scale 1
            // with white tint.
            pendingLayered = true;
            try { draw(g, x, y, 1, 0xFFFFFFFF); } finally { pendingLayered = false; }
        }

        private Mesh ordered(ColoredRectangleRenderState base) {
            int nx = Math.min(base.x0(), base.x1()), ny = Math.min(base.y0(), base.y1());
            if (ordered == null || orderedX != nx || orderedY != ny || !orderedPose.equals(base.pose()) || !Objects.equals(orderedScissor, base.scissorArea())) {
                // The pose is copied so the cache key does not change along with the caller's
                // matrix.
                orderedPose = new Matrix3x2f(base.pose());
                orderedX = nx; orderedY = ny; orderedScissor = base.scissorArea();
                // Each quad is added to a fresh GuiRenderState and read back, so the rebuilt mesh
                // lists quads in the order forEachElement yields them.
                GuiRenderState vanilla = new GuiRenderState();
                for (int i = 0; i < quads.length; i += 5) {
                    int c = quads[i + 4];
                    // Start and end coordinates go in swapped, and the read-back below swaps them
                    // again, so each rectangle keeps its extent.
                    vanilla.addGuiElement(new ColoredRectangleRenderState(RenderPipelines.GUI, TextureSetup.noTexture(), orderedPose, nx + quads[i + 2], ny + quads[i + 3], nx + quads[i], ny + quads[i + 1], c, c, orderedScissor));
                }
                Builder sorted = new Builder();
                vanilla.forEachElement(e -> { ColoredRectangleRenderState r = (ColoredRectangleRenderState) e; sorted.rect(r.x1() - nx, r.y1() - ny, r.x0() - r.x1(), r.y0() - r.y1(), r.col1()); }, GuiRenderState.TraverseRange.ALL);
                ordered = sorted.build(width, height);
            }
            return ordered;
        }

        public void draw(GuiGraphicsExtractor g, int x, int y, int scale, int tint) {
            pending = this; pendingScale = scale; pendingTint = tint;
            // The covered area is the mesh size times scale, and the tint is the fill colour, so
            // Batch sees it as base.col1.
            try { g.fill(x, y, x + width * scale, y + height * scale, tint); } finally { pending = null; }
        }
    }

    public static final class Builder {
        /**
         * Holds 32 rectangles before the array doubles.
         */
        private int[] data = new int[160];
        private int size;

        public Builder rect(int x, int y, int w, int h, int color) {
            if (size + 5 > data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = x; data[size++] = y; data[size++] = x + w; data[size++] = y + h; data[size++] = color;
            return this;
        }

        public Builder box(int x, int y, int w, int h, int fill, int edge) {
            // The fill comes first, then 1-pixel edges on top, bottom, left and right; later
            // rectangles draw over earlier ones.
            return rect(x, y, w, h, fill).rect(x, y, w, 1, edge).rect(x, y + h - 1, w, 1, edge).rect(x, y, 1, h, edge).rect(x + w - 1, y, 1, h, edge);
        }

        /**
         * Copies only the used part, so further rect calls do not affect a built Mesh.
         */
        public Mesh build(int width, int height) { return new Mesh(width, height, Arrays.copyOf(data, size)); }
    }

    /**
     * bevel and rounded only apply when mesh is null; opacity scales alpha.
     */
    private record Batch(ColoredRectangleRenderState base, Mesh mesh, int scale, int fill, int border, boolean bevel, int top, int bottom, boolean rounded, float opacity) implements GuiElementRenderState {
        public RenderPipeline pipeline() { return base.pipeline(); }
        public TextureSetup textureSetup() { return base.textureSetup(); }
        public ScreenRectangle scissorArea() { return base.scissorArea(); }
        public ScreenRectangle bounds() { return base.bounds(); }

        public void buildVertices(VertexConsumer out) {
            // min and abs accept corners given in either order.
            int baseX = Math.min(base.x0(), base.x1());
            int baseY = Math.min(base.y0(), base.y1());
            int width = Math.abs(base.x1() - base.x0()), height = Math.abs(base.y1() - base.y0());
            // Only panels of at least 8 by 8 are rounded; smaller ones fall through to the square
            // path.
            if (mesh == null && rounded && width >= 8 && height >= 8) {
                int outline = tint(border);
                // Straight edges stop 2 pixels short of each corner and single diagonal pixels
                // bridge them; at width 10 the top edge spans x offsets 2 to 8.
                quad(out, baseX + 2, baseY, baseX + width - 2, baseY + 1, outline);
                quad(out, baseX + 2, baseY + height - 1, baseX + width - 2, baseY + height, outline);
                quad(out, baseX + 1, baseY + 1, baseX + 2, baseY + 2, outline);
                quad(out, baseX + width - 2, baseY + 1, baseX + width - 1, baseY + 2, outline);
                quad(out, baseX + 1, baseY + height - 2, baseX + 2, baseY + height - 1, outline);
                quad(out, baseX + width - 2, baseY + height - 2, baseX + width - 1, baseY + height - 1, outline);
                quad(out, baseX, baseY + 2, baseX + 1, baseY + height - 2, outline);
                quad(out, baseX + width - 1, baseY + 2, baseX + width, baseY + height - 2, outline);
                // The inner fill is inset by 1 with its own 1-pixel corner cut.
                rounded(out, baseX + 1, baseY + 1, width - 2, height - 2, tint(fill), 1);
                if (bevel) {
                    quad(out, baseX + 2, baseY + 1, baseX + width - 2, baseY + 2, tint(top));
                    quad(out, baseX + 1, baseY + 2, baseX + 2, baseY + height - 3, tint(top));
                    quad(out, baseX + 2, baseY + height - 3, baseX + width - 2, baseY + height - 1, tint(bottom));
                    quad(out, baseX + width - 2, baseY + 2, baseX + width - 1, baseY + height - 3, tint(bottom));
                }
                return;
            }
            if (mesh == null) {
                quad(out, baseX, baseY, baseX + width, baseY + height, tint(fill));
                quad(out, baseX, baseY, baseX + width, baseY + 1, tint(border));
                quad(out, baseX, baseY + height - 1, baseX + width, baseY + height, tint(border));
                quad(out, baseX, baseY, baseX + 1, baseY + height, tint(border));
                quad(out, baseX + width - 1, baseY, baseX + width, baseY + height, tint(border));
                if (bevel) {
                    // Highlights sit inside the border: 1-pixel top and left bands, a 2-pixel
                    // bottom band and a 1-pixel right band.
                    quad(out, baseX + 1, baseY + 1, baseX + width - 1, baseY + 2, tint(top));
                    quad(out, baseX + 1, baseY + 2, baseX + 2, baseY + height - 2, tint(top));
                    quad(out, baseX + 1, baseY + height - 3, baseX + width - 1, baseY + height - 1, tint(bottom));
                    quad(out, baseX + width - 2, baseY + 2, baseX + width - 1, baseY + height - 2, tint(bottom));
                }
                return;
            }
            for (int i = 0; i < mesh.quads.length; i += 5) {
                int[] q = mesh.quads;
                // Coordinates are scaled and then offset: quad (1,2,3,4) at scale 2 from origin
                // (10,10) spans x 12..16 and y 14..18.
                quad(out, baseX + q[i] * scale, baseY + q[i + 1] * scale, baseX + q[i + 2] * scale, baseY + q[i + 3] * scale, tint(q[i + 4]));
            }
        }

        private int tint(int color) {
            int t = base.col1();
            // Alpha is the colour's alpha times opacity, rounded; each RGB channel is multiplied
            // by the fill colour's channel over 255. A red of 200 with a tint red of 128 gives
            // 100, and alpha 255 at opacity 0.5 gives 128.
            return Math.round((color >>> 24) * opacity) << 24 | ((color >> 16 & 255) * (t >> 16 & 255) / 255) << 16 | ((color >> 8 & 255) * (t >> 8 & 255) / 255) << 8 | (color & 255) * (t & 255) / 255;
        }

        /** Fills a rectangle whose corners are cut in by a stepped inset of the given radius. */
        private void rounded(VertexConsumer out, int x, int y, int w, int h, int color, int radius) {
            // With radius 1, one row at top and bottom is inset by 1 pixel on both sides, then the
            // body fills the rows between.
            for (int step = 0; step < radius; step++) {
                int inset = radius - step;
                quad(out, x + inset, y + step, x + w - inset, y + step + 1, color);
                quad(out, x + inset, y + h - step - 1, x + w - inset, y + h - step, color);
            }
            quad(out, x, y + radius, x + w, y + h - radius, color);
        }

        private void quad(VertexConsumer out, int x0, int y0, int x1, int y1, int color) {
            // Vertices go (x0,y0), (x0,y1), (x1,y1), (x1,y0) through the base pose, so the
            // caller's transform applies.
            out.addVertexWith2DPose(base.pose(), x0, y0).setColor(color);
            out.addVertexWith2DPose(base.pose(), x0, y1).setColor(color);
            out.addVertexWith2DPose(base.pose(), x1, y1).setColor(color);
            out.addVertexWith2DPose(base.pose(), x1, y0).setColor(color);
        }
    }

    /** Replaces a submitted rectangle, or returns it unchanged outside box or mesh drawing. */
    public static GuiElementRenderState replace(GuiElementRenderState original) {
        // Elements other than coloured rectangles pass through untouched.
        if (!(original instanceof ColoredRectangleRenderState base)) return original;
        // Box drawing takes priority over a pending mesh; opacity is read from UiOpacity at
        // submission time.
        if (box) return new Batch(base, null, 1, fill, border, bevel, bevelTop, bevelBottom, MenuEffects.fancy("rounded_corners"), UiOpacity.value);
        // Mesh alpha combines opacity with the tint's alpha fraction: tint alpha 0x80 at opacity 1
        // gives about 0.502.
        return pending == null ? original : new Batch(base, pendingLayered ? pending.ordered(base) : pending, pendingScale, 0, 0, false, 0, 0, false, UiOpacity.value * (pendingTint >>> 24) / 255F);
    }

    private PixelGeometry() {}
}
