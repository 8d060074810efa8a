/*
 * Checks how pixel-grid crosshairs are drawn, using the rectangles a GuiGraphicsExtractor records.
 * Also checks the gap kept by the Cross preset and one dimension display name.
 */
package eu.velredex.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class HudRendererCrosshairTest {
    @Test
    void oddGridsCentreTheMiddlePixelWithAnOutlineAndEvenGridsTheGap() {
        boolean[] dot = new boolean[9];
        dot[4] = true;
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(200, 100, new GuiRenderState());
        // A 3x3 grid with only the middle cell set, at scale 2, centred on (100, 50). The outline
        // comes first as a 4x4 box at (98, 48), then the 2x2 pixel at (99, 49), one unit left of
        // and above the centre.
        HudRenderer.pixelCrosshair(g, dot, 100, 50, 2, 0xFFFFFFFF, true);
        assertEquals(2, g.drawn.size());
        assertEquals(Arrays.asList(98, 48, 4, 4), box(g, 0));
        assertEquals(Arrays.asList(99, 49, 2, 2), box(g, 1));
        boolean[] square = new boolean[16];
        Arrays.fill(square, true);
        g.drawn.clear();
        // For a 4x4 grid at scale 1, the centre falls on the gap between cells. The first cell is
        // at (8, 8), two cells left and up, and the last is at (11, 11). With no outline, each set
        // cell gives exactly one box.
        HudRenderer.pixelCrosshair(g, square, 10, 10, 1, 0xFFFFFFFF, false);
        assertEquals(16, g.drawn.size());
        assertEquals(Arrays.asList(8, 8, 1, 1), box(g, 0));
        assertEquals(Arrays.asList(11, 11, 1, 1), box(g, 15));
    }

    @Test
    void presetsKeepTheirGapFromTheCentre() {
        boolean[] cross = HudRenderer.preset("Cross", 2);
        // The preset grid is square, and c is the index of the middle row and column.
        int n = (int) Math.sqrt(cross.length), c = n / 2;
        // With gap 2, the centre and the cell two above it stay empty, while the cell three above
        // is filled and the right arm reaches at least six cells out.
        assertFalse(cross[c * n + c] || cross[(c - 2) * n + c]);
        assertTrue(cross[(c - 3) * n + c] && cross[c * n + c + 6]);
        boolean[] closed = HudRenderer.preset("Cross", 0);
        // Gap 0 fills the centre cell.
        assertTrue(closed[closed.length / 2]);
        assertEquals("The Nether", HudRenderer.dimension("minecraft:the_nether"));
    }

    private static java.util.List<Integer> box(GuiGraphicsExtractor g, int i) {
        var d = g.drawn.get(i);
        return Arrays.asList(d.x(), d.y(), d.w(), d.h());
    }
}
