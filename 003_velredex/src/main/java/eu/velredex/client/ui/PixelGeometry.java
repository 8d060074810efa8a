/*
 * Turns many rectangles into one GUI fill element. box, bevel and Mesh.draw store a request in
 * static fields, issue one fill through the draw context, and clear the request in a finally
 * block. While a request is set, replace swaps a class_11242 element for a Batch. The Batch keeps
 * the element's accessors but emits the box or mesh quads itself, placed by the fill's bounds and
 * tinted by its color. Only one request can be pending, and replace must see the element before
 * the requesting call returns.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11242;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/** Compact UI meshes and framed boxes emitted as a single fill element instead of one element per rectangle. */
public final class PixelGeometry {
    /**
     * This is the mesh that replace wraps; it is non-null only while Mesh.draw is running.
     */
    private static Mesh pending;
    private static int pendingScale = 1;
    /**
     * The alpha of the pending tint becomes a factor of the Batch opacity.
     */
    private static int pendingTint = -1;
    /**
     * These colors are not cleared after a box call, so they only mean something while box is
     * true.
     */
    private static int fill, border, bevelTop, bevelBottom;
    /**
     * box marks a box request. bevel adds highlight and shade strips, and it is only set for boxes
     * at least 5 by 5.
     */
    private static boolean box, bevel;
    /**
     * When true, replace uses the re-sorted copy of the pending mesh instead of the mesh itself.
     */
    private static boolean pendingLayered;

    /**
     * The fill color -1 makes the element color white, so tint leaves the fill and edge channels
     * unchanged and only applies opacity.
     */
    public static void box(class_332 g, int x, int y, int w, int h, int background, int edge) {
        box = true;
        fill = background;
        border = edge;
        try {
            g.method_25294(x, y, x + w, y + h, -1);
        } finally {
            box = false;
        }
    }

    public static void bevel(class_332 g, int x, int y, int w, int h, int face, int top, int bottom, int edge) {
        // A box under 5 px in either dimension keeps its frame but gets no bevel strips.
        bevel = w >= 5 && h >= 5;
        bevelTop = top;
        bevelBottom = bottom;
        try {
            // Goes through box, which sets and clears the box flag; the bevel flag is cleared here
            // after box returns.
            box(g, x, y, w, h, face, edge);
        } finally {
            bevel = false;
        }
    }

    /**
     * quads holds groups of five ints in the order x0, y0, x1, y1, ARGB color. The width and
     * height are in mesh units, before scaling.
     */
    public static final class Mesh {
        final int[] quads;
        final int width, height;
        /**
         * Cache for ordered(): the re-sorted copy, plus the position, pose and scissor it was
         * built for.
         */
        private Matrix3x2f orderedPose;
        private class_8030 orderedScissor;
        private int orderedX, orderedY;
        private Mesh ordered;
        public Mesh(int width, int height, int[] quads) {
            this.width = width;
            this.height = height;
            this.quads = quads;
        }

        /** Draws this mesh with its rectangles re-sorted in the order the GUI render state would layer them. */
        public void drawLayered(class_332 g, int x, int y) {
            // Always draws at scale 1 with tint -1, so every color keeps its value; replace then
            // substitutes ordered(base) for this mesh.
            pendingLayered = true;
            try {
                draw(g, x, y, 1, -1);
            } finally {
                pendingLayered = false;
            }
        }

        private Mesh ordered(class_11242 base) {
            // The top-left corner of the fill, whichever order its corners were given in.
            int x = Math.min(base.comp_4071(), base.comp_4073()), y = Math.min(base.comp_4072(), base.comp_4074());
            // The copy is rebuilt only when position, pose or scissor changes; otherwise the same
            // copy is returned every frame.
            if (ordered == null || orderedX != x || orderedY != y || !orderedPose.equals(base.comp_4070())
                    || !Objects.equals(orderedScissor, base.comp_4069())) {
                // Copied so that the cache key does not share the caller's matrix object.
                orderedPose = new Matrix3x2f(base.comp_4070());
                orderedX = x;
                orderedY = y;
                orderedScissor = base.comp_4069();
                // Each quad becomes its own element in a throwaway class_11246, so that class's
                // visiting order decides how the quads are layered.
                class_11246 temporary = new class_11246();
                for (int i = 0; i < quads.length; i += 5) {
                    int color = quads[i + 4];
                    // Corners are shifted by x and y into fill coordinates; the builder below
                    // subtracts x and y again.
                    temporary.method_70919(new class_11242(
                            class_10799.field_56879, class_11231.method_70899(), orderedPose,
                            x + quads[i + 2], y + quads[i + 3], x + quads[i], y + quads[i + 1],
                            color, color, orderedScissor));
                }
                Builder builder = new Builder();
                // Visits the elements in the order given by field_60315. Each one is rebuilt as a
                // rect relative to x and y, keeping its color.
                temporary.method_71060(element -> {
                    class_11242 r = (class_11242) element;
                    builder.rect(r.comp_4073() - x, r.comp_4074() - y, r.comp_4071() - r.comp_4073(),
                            r.comp_4072() - r.comp_4074(), r.comp_4075());
                }, class_11246.class_11325.field_60315);
                // Has the same width and height as this mesh; only the order of the quads differs.
                ordered = builder.build(width, height);
            }
            return ordered;
        }

        /**
         * Covers width*scale by height*scale pixels, so an 8x8 mesh at scale 2 fills 16x16. The
         * tint is the fill color, and tint() multiplies it into every quad color.
         */
        public void draw(class_332 g, int x, int y, int scale, int tint) {
            pending = this;
            pendingScale = scale;
            pendingTint = tint;
            try {
                g.method_25294(x, y, x + width * scale, y + height * scale, tint);
            } finally {
                pending = null;
            }
        }
    }

    public static final class Builder {
        /**
         * Holds 32 quads before the array first grows.
         */
        private int[] data = new int[160];
        private int size;

        public Builder rect(int x, int y, int w, int h, int color) {
            // Doubles the capacity whenever the next five ints would not fit: 160, then 320, then
            // 640.
            if (size + 5 > data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = x;
            data[size++] = y;
            // Stores the far corner, not the size, matching how Batch and ordered read quads.
            data[size++] = x + w;
            data[size++] = y + h;
            data[size++] = color;
            return this;
        }

        public Builder box(int x, int y, int w, int h, int fill, int border) {
            // Draws the fill first and then four 1-pixel edges on top, so the edge color wins at
            // the rim; this adds five quads, or 25 ints.
            return rect(x, y, w, h, fill).rect(x, y, w, 1, border).rect(x, y + h - 1, w, 1, border)
                    .rect(x, y, 1, h, border).rect(x + w - 1, y, 1, h, border);
        }

        public Mesh build(int w, int h) {
            // Trims the array to the used length, so adding to the builder afterwards does not
            // change this mesh.
            return new Mesh(w, h, Arrays.copyOf(data, size));
        }
    }

    public static class_11244 replace(class_11244 original) {
        if (original instanceof class_11242 base) {
            // A box request takes the rounded setting from MenuEffects.fancy("rounded_corners")
            // and uses UiOpacity.value as its opacity.
            if (box) {
                return new Batch(base, null, 1, fill, border, bevel, bevelTop, bevelBottom,
                        MenuEffects.fancy("rounded_corners"), UiOpacity.value);
            }
            // With no request pending, the element is returned unchanged. For a mesh, the tint
            // alpha scales the opacity: tint 0x80FFFFFF gives UiOpacity.value * 128 / 255, about
            // half, and tint -1 gives UiOpacity.value.
            return pending == null ? original
                    : new Batch(base, pendingLayered ? pending.ordered(base) : pending, pendingScale, 0, 0, false, 0, 0,
                    false, UiOpacity.value * (pendingTint >>> 24) / 255.0F);
        }
        return original;
    }

    /**
     * mesh is null for box requests. fill, border, top and bottom are only read on that path, and
     * scale is only read for meshes.
     */
    private record Batch(class_11242 base, Mesh mesh, int scale,
            int fill, int border, boolean bevel, int top, int bottom,
            boolean rounded, float opacity) implements class_11244 {
        /**
         * These accessors forward to the replaced element, so the batch reports the same values as
         * the original fill.
         */
        @Override public RenderPipeline comp_4055() { return base.comp_4055(); }
        @Override public class_11231 comp_4056() { return base.comp_4056(); }
        @Override public class_8030 comp_4069() { return base.comp_4069(); }
        @Override public class_8030 comp_4274() { return base.comp_4274(); }

        @Override
        public void method_70917(class_4588 consumer) {
            // The box or mesh is placed from the fill's corners, whichever order they were stored
            // in.
            int x = Math.min(base.comp_4071(), base.comp_4073()), y = Math.min(base.comp_4072(), base.comp_4074());
            int w = Math.abs(base.comp_4073() - base.comp_4071()), h = Math.abs(base.comp_4074() - base.comp_4072());
            // Rounded corners need at least 8 px each way; smaller boxes, and boxes with rounded
            // set to false, take the square path.
            if (mesh == null && rounded && w >= 8 && h >= 8) {
                int edge = tint(border);
                // Draws the border with each corner stepped in. The top and bottom edges start 2
                // px in, a single pixel sits one step diagonally in from each corner, and the side
                // edges start 2 px down, so the outermost corner pixels stay empty.
                quad(consumer, x + 2, y, x + w - 2, y + 1, edge);
                quad(consumer, x + 2, y + h - 1, x + w - 2, y + h, edge);
                quad(consumer, x + 1, y + 1, x + 2, y + 2, edge);
                quad(consumer, x + w - 2, y + 1, x + w - 1, y + 2, edge);
                quad(consumer, x + 1, y + h - 2, x + 2, y + h - 1, edge);
                quad(consumer, x + w - 2, y + h - 2, x + w - 1, y + h - 1, edge);
                quad(consumer, x, y + 2, x + 1, y + h - 2, edge);
                quad(consumer, x + w - 1, y + 2, x + w, y + h - 2, edge);
                // The fill stays inside the border, and radius 1 leaves its four corner pixels to
                // the stepped border pixels.
                rounded(consumer, x + 1, y + 1, w - 2, h - 2, tint(fill), 1);
                if (bevel) {
                    // Draws the top color along the first inner row and the left inner column, and
                    // the bottom color along the last two inner rows and the right inner column.
                    quad(consumer, x + 2, y + 1, x + w - 2, y + 2, tint(top));
                    quad(consumer, x + 1, y + 2, x + 2, y + h - 3, tint(top));
                    quad(consumer, x + 2, y + h - 3, x + w - 2, y + h - 1, tint(bottom));
                    quad(consumer, x + w - 2, y + 2, x + w - 1, y + h - 3, tint(bottom));
                }
                return;
            } else if (mesh == null) {
                // Draws a full fill and then 1 px edges over it. For a 10x6 box, the fill covers
                // 60 pixels and the edges repaint its outer ring.
                quad(consumer, x, y, x + w, y + h, tint(fill));
                quad(consumer, x, y, x + w, y + 1, tint(border));
                quad(consumer, x, y + h - 1, x + w, y + h, tint(border));
                quad(consumer, x, y, x + 1, y + h, tint(border));
                quad(consumer, x + w - 1, y, x + w, y + h, tint(border));
                if (bevel) {
                    // Draws the strips inside the border: top color along the first row and left
                    // column, bottom color along the last two rows and the right column.
                    quad(consumer, x + 1, y + 1, x + w - 1, y + 2, tint(top));
                    quad(consumer, x + 1, y + 2, x + 2, y + h - 2, tint(top));
                    quad(consumer, x + 1, y + h - 3, x + w - 1, y + h - 1, tint(bottom));
                    quad(consumer, x + w - 2, y + 2, x + w - 1, y + h - 2, tint(bottom));
                }
                return;
            } else {
                // Each quad is scaled and then offset. Quad (1,1,3,2) at scale 2 from x=10, y=20
                // covers x 12..16 and y 22..24.
                for (int i = 0; i < mesh.quads.length; i += 5) {
                    int[] a = mesh.quads;
                    quad(consumer, x + a[i] * scale, y + a[i + 1] * scale,
                            x + a[i + 2] * scale, y + a[i + 3] * scale, tint(a[i + 4]));
                }
            }
        }

    /**
     * Multiplies each RGB channel by the element color and takes alpha from c times opacity; the
     * element color's own alpha is ignored. For example, c=0xFF804020 with element color -1 and
     * opacity 0.5 gives 0x80804020.
     */
    private int tint(int c) {
        int t = base.comp_4075();
        int alpha = Math.round((c >>> 24) * opacity);
        return alpha << 24 | ((c >> 16 & 255) * (t >> 16 & 255) / 255) << 16
                | ((c >> 8 & 255) * (t >> 8 & 255) / 255) << 8 | (c & 255) * (t & 255) / 255;
    }

        /**
         * Draws radius rows at the top and bottom, row r inset by radius - r on both sides, then
         * the full-width middle block. With radius 2, row 0 is inset 2 and row 1 is inset 1.
         */
        private void rounded(class_4588 consumer, int x, int y, int w, int h, int color, int radius) {
            for (int row = 0; row < radius; row++) {
                int inset = radius - row;
                quad(consumer, x + inset, y + row, x + w - inset, y + row + 1, color);
                quad(consumer, x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
            }
            quad(consumer, x, y + radius, x + w, y + h - radius, color);
        }

        private void quad(class_4588 consumer, int x0, int y0, int x1, int y1, int color) {
            // Emits the four corners in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), each passed
            // with base.comp_4070() and given the same color.
            consumer.method_70815(base.comp_4070(), x0, y0).method_39415(color);
            consumer.method_70815(base.comp_4070(), x0, y1).method_39415(color);
            consumer.method_70815(base.comp_4070(), x1, y1).method_39415(color);
            consumer.method_70815(base.comp_4070(), x1, y0).method_39415(color);
        }
    }

    private PixelGeometry() {}
}
