/*
 * Decides which cosmetics show chroma for a player and tints ARGB colours with a rainbow that
 * cycles every 8 s.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CosmeticColors {
    public static Set<String> selection(UUID owner) {
        // A null owner or the local player uses the config; other players use their account look,
        // or an empty set without one.
        if (owner == null || owner.equals(class_310.method_1551().method_1548().method_44717())) return PixoClient.config().cosmetics().cosmeticChroma;
        AccountService.Look look = AccountService.look(owner); return look == null ? Set.of() : look.chroma();
    }
    public static boolean enabled(String key) { return selection(null).contains(key); }
    public static int tint(String key, int color) { return enabled(key) ? multiply(color, rainbow(ExtraCosmetics.seconds())) : color; }
    /**
     * At time 2, h is 0.25, x is 1.5, i is 1 and f is 0.5, which gives rgb (0.6, 1, 0.2), or
     * 0xff99ff33. Channels stay between 0.2 and 1.
     */
    public static int rainbow(double time) { double h = (time / 8.0) % 1.0; float x = (float) (h * 6); int i = (int) x; float f = x - i; float low = 0.2F, rise = low + (1 - low) * f, fall = 1 - (1 - low) * f; float[] rgb = switch (i) { case 0 -> new float[] {1, rise, low}; case 1 -> new float[] {fall, 1, low}; case 2 -> new float[] {low, 1, rise}; case 3 -> new float[] {low, fall, 1}; case 4 -> new float[] {rise, low, 1}; default -> new float[] {1, low, fall}; }; return 0xff000000 | Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255); }
    /**
     * Keeps base alpha and scales each channel as base * overlay / 255.
     */
    public static int multiply(int base, int overlay) { return (base & 0xff000000) | ((((base >> 16) & 255) * ((overlay >> 16) & 255) / 255) << 16) | ((((base >> 8) & 255) * ((overlay >> 8) & 255) / 255) << 8) | ((base & 255) * (overlay & 255) / 255); }
    /**
     * "dynamic/foo_animated" gives "cape:foo"; paths outside "dynamic/" give "".
     */
    public static String capeKey(class_2960 texture) { String p = texture.method_12832(); if (!p.startsWith("dynamic/")) return ""; p = p.substring(8); return "cape:" + p.replaceFirst("_(animated|still)$", ""); }
    private CosmeticColors() { }
}
