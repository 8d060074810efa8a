/*
 * Supplies menus with the local player's skin, face icon, activity label and a rendered model.
 * skin() prefers the in-world player, and otherwise caches a SkinManager lookup keyed by profile
 * id, which refresh() clears. render() fills one shared preview state for a standing player, maps
 * the box through the current pose into screen pixels, then draws the entity and the name above
 * it.
 */
package eu.velredex.client.ui;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Local player identity: skin, face, activity and a rendered avatar. */
public final class MenuProfile {
    /**
     * Cached lookup paired with the profile id it was made for in owner; it is rebuilt when the id
     * changes.
     */
    private static Supplier<PlayerSkin> lookup;
    private static UUID owner;
    private static final LockerView.PreviewState player = new LockerView.PreviewState();
    private static final Vector3f offset = new Vector3f(0.0F, 0.96F, 0.0F);
    private static final Quaternionf rotation =
            new Quaternionf().rotateZ((float) Math.PI);

    /** Drops the cached skin lookup so the next call fetches it again. */
    public static void refresh() {
        lookup = null;
        owner = null;
    }

    /** Uses the in-world player's skin when available, otherwise a cached SkinManager lookup. */
    public static PlayerSkin skin() {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.getUser().getProfileId();
        // In a world the player's own skin is returned and the cache is bypassed.
        if (mc.player != null) return mc.player.getSkin();
        if (lookup == null || !id.equals(owner)) {
            owner = id;
            lookup = mc.getSkinManager().createLookup(mc.getGameProfile(), false);
        }
        return lookup.get();
    }

    public static void face(GuiGraphicsExtractor g, int x, int y, int size) {
        PlayerFaceExtractor.extractRenderState(g, skin(), x, y, size);
    }

    public static String activity() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? "Main menu" : mc.getCurrentServer() != null
            ? mc.getCurrentServer().name : "Singleplayer";
    }

    /** Draws the player model in the given box with the user name above it. */
    public static void render(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        player.skin = skin();
        player.entityType = EntityType.PLAYER;
        player.boundingBoxHeight = 1.8F;
        player.boundingBoxWidth = 0.6F;
        player.bodyRot = 195.0F;
        player.yRot = 0.0F;
        player.xRot = 0.0F;
        player.opacity = UiOpacity.value;
        Matrix3x2fStack pose = g.pose();
        // Reads the x scale and translation of the pose, assuming it holds only uniform scale and
        // translation, because g.entity takes screen-pixel bounds.
        float scale = pose.m00();
        int px = Math.round(x * scale + pose.m20());
        int py = Math.round(y * scale + pose.m21());
        // The model size is 44% of the box height in screen pixels.
        g.entity(player, h * 0.44F * scale, offset, rotation, null,
                px, py, px + Math.round(w * scale), py + Math.round(h * scale));
        // The name is trimmed to the box width and centred 12 pixels above the box.
        PixelStyle.center(g, TextCache.trim(mc.font, mc.getUser().getName(), w),
                x + w / 2, y - 12, PixelStyle.WHITE);
    }

    private MenuProfile() { }
}
