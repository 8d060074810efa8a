package eu.velredex.client.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The menu's pixel-art icons, drawn tinted into an 8 x scale box at (x, y). Art comes from the shared icon
 * resource (18 x 18 sprites around a 16 x 16 body) and from the social marks; unknown names draw nothing.
 */
public final class PixelIcons {
    private static final Set<String> SOCIAL = Set.of("social_discord", "social_web", "social_youtube", "social_instagram", "social_tiktok", "social_x");
    private static final Map<String, Optional<PixelGeometry.Mesh>> MESHES = new HashMap<>();

    public static void draw(GuiGraphicsExtractor g, String name, int x, int y, int scale, int argbTint) {
        // "_outlined" is 9 characters. It is stripped only for the social check; the mesh is still
        // looked up by the full name.
        boolean social = SOCIAL.contains(name.endsWith("_outlined") ? name.substring(0, name.length() - 9) : name);
        // Missing meshes are cached as empty, so an unknown name is looked up only once.
        Optional<PixelGeometry.Mesh> mesh = MESHES.computeIfAbsent(name, key -> Optional.ofNullable(social ? SocialIcons.mesh(key) : SharedPixelIcons.mesh(key)));
        if (mesh.isEmpty()) return;
        // Social marks are 16 units wide; shared sprites are 36 with a 2-unit border around their 32-unit body.
        float unit = social ? scale / 2f : scale / 4f;
        g.pose().pushMatrix();
        try {
            // Shared sprites are moved back by their 2-unit border, so the 32-unit body starts at
            // (x, y). Example: scale 2 gives unit 0.5, and the 32-unit body spans 16 px.
            g.pose().translate(social ? x : x - 2 * unit, social ? y : y - 2 * unit);
            g.pose().scale(unit, unit);
            mesh.get().draw(g, 0, 0, 1, argbTint);
        } finally { g.pose().popMatrix(); }
    }

    /** The pink "off" slash across a 16 x 16 icon whose lower left corner is at (x - 2, y + 3). */
    public static void disabledSlash(GuiGraphicsExtractor g, int x, int y) {
        // Twelve diagonal steps up and to the right: a 3-px dark stroke first, then a 1-px pink
        // core over it.
        for (int i = 0; i < 12; i++) {
            g.fill(x + i, y - 1 - i, x + 3 + i, y + 2 - i, 0xFF29212C);
            g.fill(x + 1 + i, y - 1 - i, x + 2 + i, y + 1 - i, 0xFFDE8890);
        }
    }

    private PixelIcons() {}
}
