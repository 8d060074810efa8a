/*
 * Replaces ordinary rectangle fills with custom vertex geometry by passing data through static
 * fields. box, bevel and Mesh.draw set those fields, issue one placeholder graphics.fill, and
 * clear them in finally. replace turns a ColoredRectangleRenderState into a Batch only while a
 * field is set, so it takes effect only if it runs during that fill call. The Batch keeps the
 * fill's pipeline, scissor and bounds, but builds its own quads from the stored colors or mesh,
 * multiplied by the placeholder's color.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

/** Swaps flagged rectangle fills for custom box and mesh geometry. */
public final class PixelGeometry {
    /**
     * Flags and colors that are live only inside one placeholder fill; box takes precedence over
     * pending in replace.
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

    /**
     * The placeholder color -1 has every channel at 255, so Batch.tint leaves the fill and border
     * RGB unchanged and only UiOpacity scales alpha.
     */
    public static void box(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int background, int edge) {
        box = true;
        fill = background;
        border = edge;
        try {
            graphics.fill(x, y, x + width, y + height, -1);
        } finally {
            box = false;
        }
    }

    /**
     * Boxes smaller than 5x5 get no bevel. The bevel flag stays set across the nested box call and
     * is cleared afterwards.
     */
    public static void bevel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int face, int top, int bottom, int edge) {
        bevel = width >= 5 && height >= 5;
        bevelTop = top;
        bevelBottom = bottom;
        try {
            box(graphics, x, y, width, height, face, edge);
        } finally {
            bevel = false;
        }
    }

    /**
     * Collects rectangles into a flat int array, five values each: x0, y0, x1, y1 and color.
     */
    public static final class Builder {
        /**
         * Starts with room for 32 rectangles and doubles when fewer than five slots remain.
         */
        private int[] data = new int[160];
        private int size;

        public Builder rect(int x, int y, int width, int height, int color) {
            if (size + 5 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = x;
            data[size++] = y;
            data[size++] = x + width;
            data[size++] = y + height;
            data[size++] = color;
            return this;
        }

        /**
         * The fill is added first, so the four one-pixel border strips lie on top of it.
         */
        public Builder box(int x, int y, int width, int height, int fill, int border) {
            return rect(x, y, width, height, fill).rect(x, y, width, 1, border).rect(x, y + height - 1, width, 1, border).rect(x, y, 1, height, border).rect(x + width - 1, y, 1, height, border);
        }

        /**
         * width and height set the extent of the placeholder fill in draw, not the extent of the
         * quads.
         */
        public Mesh build(int width, int height) {
            return new Mesh(width, height, Arrays.copyOf(data, size));
        }
    }

    public static final class Mesh {
        final int[] quads;
        final int width;
        final int height;
        private Matrix3x2f orderedPose;
        private ScreenRectangle orderedScissor;
        private int orderedX;
        private int orderedY;
        private Mesh ordered;

        public Mesh(int width, int height, int[] quads) {
            this.width = width;
            this.height = height;
            this.quads = quads;
        }

        /**
         * Draws at scale 1 with a white tint, but sends the copy from ordered, which is rebuilt
         * for the current pose and position.
         */
        public void drawLayered(GuiGraphicsExtractor graphics, int x, int y) {
            pendingLayered = true;
            try {
                draw(graphics, x, y, 1, -1);
            } finally {
                pendingLayered = false;
            }
        }

        /**
         * Builds a copy whose rectangles follow the order GuiRenderState.forEachElement visits
         * them. Each quad goes in as a render state with its corners passed swapped, and is read
         * back as x1 - x, y1 - y, width x0 - x1 and height y0 - y1, which restores the original
         * numbers. The copy is cached until the origin, pose or scissor changes.
         */
        private Mesh ordered(ColoredRectangleRenderState base) {
            int x = Math.min(base.x0(), base.x1());
            int y = Math.min(base.y0(), base.y1());
            if (ordered == null || orderedX != x || orderedY != y || !orderedPose.equals(base.pose()) || !Objects.equals(orderedScissor, base.scissorArea())) {
                // The pose is copied, so later changes to the base pose cannot alter the cached
                // key.
                orderedPose = new Matrix3x2f(base.pose());
                orderedX = x;
                orderedY = y;
                orderedScissor = base.scissorArea();
                GuiRenderState state = new GuiRenderState();
                for (int i = 0; i < quads.length; i += 5) {
                    int color = quads[i + 4];
                    state.addGuiElement(new ColoredRectangleRenderState(RenderPipelines.GUI, TextureSetup.noTexture(), orderedPose, x + quads[i + 2], y + quads[i + 3], x + quads[i], y + quads[i + 1], color, color, orderedScissor));
                }
                Builder builder = new Builder();
                state.forEachElement(element -> {
                    ColoredRectangleRenderState rect = (ColoredRectangleRenderState) element;
                    builder.rect(rect.x1() - x, rect.y1() - y, rect.x0() - rect.x1(), rect.y0() - rect.y1(), rect.col1());
                }, GuiRenderState.TraverseRange.ALL);
                ordered = builder.build(width, height);
            }
            return ordered;
        }

        /**
         * The placeholder covers width * scale by height * scale at the tint color. A 10x8 mesh at
         * scale 2 fills 20x16, and the tint later multiplies every quad color.
         */
        public void draw(GuiGraphicsExtractor graphics, int x, int y, int scale, int tint) {
            pending = this;
            pendingScale = scale;
            pendingTint = tint;
            try {
                graphics.fill(x, y, x + width * scale, y + height * scale, tint);
            } finally {
                pending = null;
            }
        }
    }

    public static GuiElementRenderState replace(GuiElementRenderState original) {
        if (original instanceof ColoredRectangleRenderState base) {
            if (box) {
                return new Batch(base, null, 1, fill, border, bevel, bevelTop, bevelBottom, MenuEffects.fancy("rounded_corners"), UiOpacity.value);
            }
            // For meshes, the tint's alpha becomes part of opacity: 0x80FFFFFF gives
            // UiOpacity.value * 128 / 255, about half.
            return pending == null ? original : new Batch(base, pendingLayered ? pending.ordered(base) : pending, pendingScale, 0, 0, false, 0, 0, false, UiOpacity.value * (pendingTint >>> 24) / 255.0f);
        }
        return original;
    }

    private PixelGeometry() {
    }

    /**
     * Delegates pipeline, texture, scissor and bounds to the replaced fill, so it sorts and clips
     * as that fill would.
     */
    private record Batch(ColoredRectangleRenderState base, Mesh mesh, int scale, int fill, int border, boolean bevel, int top, int bottom, boolean rounded, float opacity) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return base.pipeline();
        }

        @Override
        public TextureSetup textureSetup() {
            return base.textureSetup();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return base.scissorArea();
        }

        @Override
        public ScreenRectangle bounds() {
            return base.bounds();
        }

        @Override
        public void buildVertices(VertexConsumer vertices) {
            // The fill's corners can arrive in either order, so they are normalized to a top-left
            // origin and a positive size.
            int x = Math.min(base.x0(), base.x1());
            int y = Math.min(base.y0(), base.y1());
            int w = Math.abs(base.x1() - base.x0());
            int h = Math.abs(base.y1() - base.y0());
            // Rounded boxes need at least 8x8. The border runs straight only between the corners,
            // and single pixels sit diagonally inside each corner. For a 20x12 box at 0,0, the top
            // edge spans x 2 to 18, the corner pixels are at (1,1), (18,1), (1,10) and (18,10),
            // and the side edges cover rows 2 to 10.
            if (mesh == null && rounded && w >= 8 && h >= 8) {
                int edge = tint(border);
                quad(vertices, x + 2, y, x + w - 2, y + 1, edge);
                quad(vertices, x + 2, y + h - 1, x + w - 2, y + h, edge);
                quad(vertices, x + 1, y + 1, x + 2, y + 2, edge);
                quad(vertices, x + w - 2, y + 1, x + w - 1, y + 2, edge);
                quad(vertices, x + 1, y + h - 2, x + 2, y + h - 1, edge);
                quad(vertices, x + w - 2, y + h - 2, x + w - 1, y + h - 1, edge);
                quad(vertices, x, y + 2, x + 1, y + h - 2, edge);
                quad(vertices, x + w - 1, y + 2, x + w, y + h - 2, edge);
                // The face is inset one pixel inside the border and has its own one-pixel corner
                // cut.
                rounded(vertices, x + 1, y + 1, w - 2, h - 2, tint(fill), 1);
                if (bevel) {
                    quad(vertices, x + 2, y + 1, x + w - 2, y + 2, tint(top));
                    quad(vertices, x + 1, y + 2, x + 2, y + h - 3, tint(top));
                    quad(vertices, x + 2, y + h - 3, x + w - 2, y + h - 1, tint(bottom));
                    quad(vertices, x + w - 2, y + 2, x + w - 1, y + h - 3, tint(bottom));
                }
                return;
            }
            // Square path: the full fill comes first, then the one-pixel border overlays it, and
            // bevel strips go just inside the border.
            if (mesh == null) {
                quad(vertices, x, y, x + w, y + h, tint(fill));
                quad(vertices, x, y, x + w, y + 1, tint(border));
                quad(vertices, x, y + h - 1, x + w, y + h, tint(border));
                quad(vertices, x, y, x + 1, y + h, tint(border));
                quad(vertices, x + w - 1, y, x + w, y + h, tint(border));
                if (bevel) {
                    quad(vertices, x + 1, y + 1, x + w - 1, y + 2, tint(top));
                    quad(vertices, x + 1, y + 2, x + 2, y + h - 2, tint(top));
                    quad(vertices, x + 1, y + h - 3, x + w - 1, y + h - 1, tint(bottom));
                    quad(vertices, x + w - 2, y + 2, x + w - 1, y + h - 2, tint(bottom));
                }
            } else {
                // Each mesh quad is scaled about the origin, then offset. The quad 1,2 to 3,4 at
                // scale 2 and x = 10 spans x 12 to 16 and y + 4 to y + 8.
                for (int i = 0; i < mesh.quads.length; i += 5) {
                    int[] a = mesh.quads;
                    quad(vertices, x + a[i] * scale, y + a[i + 1] * scale, x + a[i + 2] * scale, y + a[i + 3] * scale, tint(a[i + 4]));
                }
            }
        }

        /**
         * Alpha is the color's alpha times opacity, rounded, so 255 at 0.5 gives 128. Each RGB
         * channel is multiplied by the placeholder color's channel over 255, so a white
         * placeholder keeps colors unchanged.
         */
        private int tint(int color) {
            int t = base.col1();
            return Math.round((color >>> 24) * opacity) << 24
                    | ((color >> 16 & 255) * (t >> 16 & 255) / 255) << 16
                    | ((color >> 8 & 255) * (t >> 8 & 255) / 255) << 8
                    | ((color & 255) * (t & 255) / 255);
        }

        /**
         * Each of the first radius rows is inset by radius - row. With radius 1, one row at the
         * top and bottom is one pixel narrower on each side, and a full-width block fills the rows
         * between.
         */
        private void rounded(VertexConsumer vertices, int x, int y, int w, int h, int color, int radius) {
            for (int row = 0; row < radius; row++) {
                int inset = radius - row;
                quad(vertices, x + inset, y + row, x + w - inset, y + row + 1, color);
                quad(vertices, x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
            }
            quad(vertices, x, y + radius, x + w, y + h - radius, color);
        }

        /**
         * Emits the four corners in the order top-left, bottom-left, bottom-right, top-right, each
         * passed through the base pose.
         */
        private void quad(VertexConsumer vertices, int x0, int y0, int x1, int y1, int color) {
            vertices.addVertexWith2DPose(base.pose(), x0, y0).setColor(color);
            vertices.addVertexWith2DPose(base.pose(), x0, y1).setColor(color);
            vertices.addVertexWith2DPose(base.pose(), x1, y1).setColor(color);
            vertices.addVertexWith2DPose(base.pose(), x1, y0).setColor(color);
        }
    }
}
