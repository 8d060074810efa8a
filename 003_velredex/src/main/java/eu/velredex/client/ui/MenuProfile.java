/*
 * Supplies the player's identity for menu screens: the skin (the in-world player's, or a
 * per-account cached lookup outside a world), a face icon, an activity label, and a full-body skin
 * preview with the username above it. The skin cache is shared static state; refresh() clears it
 * so the next skin() call fetches again.
 */
package eu.velredex.client.ui;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1299;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MenuProfile {
    private static Supplier<class_8685> lookup;
    private static UUID owner;
    /**
     * Clearing both fields forces a new lookup on the next skin() call.
     */
    public static void refresh() { lookup = null; owner = null; }
    public static class_8685 skin() {
        class_310 client = class_310.method_1551();
        UUID id = client.method_1548().method_44717();
        if (client.field_1724 != null) return client.field_1724.method_52814();
        // Outside a world the skin lookup is cached per account.
        if (lookup == null || !id.equals(owner)) {
            owner = id;
            lookup = client.method_1582().method_73544(client.method_53462(), false);
        }
        return lookup.get();
    }
    public static void face(class_332 g, int x, int y, int size) { class_7532.method_52722(g, skin(), x, y, size); }
    public static String activity() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return "Main menu";
        // With a world loaded, the label comes from the current server entry's field_3752; without
        // a server entry it reads "Singleplayer".
        if (client.method_1558() != null) return client.method_1558().field_3752;
        return "Singleplayer";
    }

    /**
     * One shared preview state, refilled on every render call, so render must not be used for two
     * previews at once.
     */
    private static final LockerView.PreviewState player = new LockerView.PreviewState();
    private static final Vector3f offset = new Vector3f(0, .96f, 0);
    /**
     * A half-turn about Z, passed with the shared offset on every render.
     */
    private static final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);

    public static void render(class_332 g, int x, int y, int width, int height) {
        class_310 client = class_310.method_1551();
        player.field_53520 = skin(); player.field_58171 = class_1299.field_6097; player.field_53330 = 1.8f; player.field_53329 = .6f;
        player.field_53446 = 195f; player.field_53447 = 0; player.field_53448 = 0; player.opacity = UiOpacity.value;
        Matrix3x2fStack pose = g.method_51448();
        // The preview is placed in screen pixels, so the current pose's scale and translation are applied here.
        float scale = pose.m00();
        // Only m00 is used as the scale, which assumes the pose has uniform scale and no rotation.
        // For scale 2 and translation 10, x = 50 maps to pixel 110.
        int left = Math.round(x * scale + pose.m20());
        int top = Math.round(y * scale + pose.m21());
        // The model size is 44% of the box height, in screen pixels.
        g.method_70856(player, height * .44f * scale, offset, rotation, null, left, top, left + Math.round(width * scale), top + Math.round(height * scale));
        // The username is trimmed to the box width and centered 12 units above the box.
        PixelStyle.center(g, TextCache.trim(client.field_1772, client.method_1548().method_1676(), width), x + width / 2, y - 12, PixelStyle.WHITE);
    }
    private MenuProfile() {}
}
