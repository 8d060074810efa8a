/*
 * Checks that SharedPixelIcons has a mesh for every name the menu draws. These are a fixed list,
 * each module id, and each PixelIconButton icon but BRAND and PROFILE. It also checks that
 * PixelIcons.draw places known icons in their box at scale 2 and draws nothing for an unknown
 * name.
 */
package eu.velredex.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.config.Modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class PixelIconsTest {
    @Test
    void everyIconTheMenuDrawsHasArt() {
        List<String> names = new ArrayList<>(List.of("coins", "pixo_plus", "pixo_plus_disabled", "velredex_menu", "world", "shield", "requests", "potato", "edit"));
        Modules.ALL.forEach(spec -> names.add(spec.id()));
        for (PixelIconButton.Icon icon : PixelIconButton.Icon.values())
            if (icon != PixelIconButton.Icon.BRAND && icon != PixelIconButton.Icon.PROFILE) names.add(icon.name().toLowerCase(Locale.ROOT));
        for (String name : names) assertNotNull(SharedPixelIcons.mesh(name), name);
    }

    @Test
    void iconsFillTheirBoxAtEachScaleAndUnknownNamesDrawNothing() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(200, 100, new GuiRenderState());
        PixelIcons.draw(g, "close", 10, 20, 2, -1);
        PixelIcons.draw(g, "social_discord", 40, 20, 2, -1);
        PixelIcons.draw(g, "no_such_icon", 70, 20, 2, -1);
        // Only the two known names drew anything.
        assertEquals(2, g.drawn.size());
        var shared = g.drawn.get(0);
        // The shared close icon lands one pixel up and left of 10,20 and is 18 wide, nine units at
        // scale 2.
        assertTrue(shared.x() == 9 && shared.y() == 19 && shared.w() == 18 && shared.h() == 18, shared.toString());
        var social = g.drawn.get(1);
        // The social icon sits exactly at 40,20 and is 16 wide, eight units at scale 2.
        assertTrue(social.x() == 40 && social.y() == 20 && social.w() == 16 && social.h() == 16, social.toString());
    }
}
