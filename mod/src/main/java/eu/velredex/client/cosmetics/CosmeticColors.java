/*
 * Computes an optional rainbow tint for cosmetic colours: selection() gives the cosmetic keys with
 * chroma turned on for a player, rainbow() turns the shared clock into a colour that cycles every
 * 8 seconds, and multiply() applies it to a base colour channel by channel.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Optional rainbow tint for cosmetic colours. */
public final class CosmeticColors {
    /** Returns the chroma selection of a remote player's look, or the local selection for self. */
    public static Set<String> selection(UUID owner) {
        // A null owner or the local profile uses the local config; other players use their fetched
        // look, or an empty set when none is known.
        if(owner == null || owner.equals(Minecraft.getInstance().getUser()
                .getProfileId()))
            return PixoClient.config().cosmetics().cosmeticChroma;
        var look = AccountService.look(owner);
        return look == null ? Set.of() : look.chroma();
    }

    /**
     * Always checks the local player's selection.
     */
    public static boolean enabled(String key) { return selection(null).contains(key); }
    public static int tint(String key, int color) { return enabled(key) ? multiply(color, rainbow(
        ExtraCosmetics.seconds())) : color; }

    public static int rainbow(double time) {
        // Hue fraction at value 1 and saturation 0.8. At time 2 s, h is 0.25 and x is 1.5, so
        // sector 1 with f 0.5 gives q 0.6 and colour (0.6, 1, 0.2), which is RGB 153, 255, 51.
        double h = (time / 8.0) % 1.0;
        float s = 0.80f;
        float x = (float)(h * 6.0);
        int i = (int)x;
        float f = x - i;
        float p = 1.0f - s;
        float q = 1.0f - s * f;
        float r = 1.0f - s * (1.0f - f);
        float[] c = switch(i) {
            case 0 -> new float[] { 1, r, p };
            case 1 -> new float[] { q, 1, p };
            case 2 -> new float[] { p, 1, r };
            case 3 -> new float[] { p, q, 1 };
            case 4 -> new float[] { r, p, 1 };
            default -> new float[] { 1, p, q };
        };
        return 0xff000000 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    public static int multiply(int base, int other) {
        // Keeps the base alpha and scales each channel by other/255; for example, 200 with 128
        // gives 100.
        return (base & 0xff000000) | ((base >> 16 & 255) * (other >> 16 & 255) / 255) << 16
            | ((base >> 8 & 255) * (other >> 8 & 255) / 255) << 8
            | (base & 255) * (other & 255) / 255;
    }

    /** Maps dynamic cape texture ids to cape selection keys. */
    public static String capeKey(Identifier texture) {
        String p = texture.getPath();
        // Textures outside dynamic/ have no cape key; for example, dynamic/foo_animated maps to
        // cape:foo.
        if(!p.startsWith("dynamic/")) return "";
        p = p.substring("dynamic/".length());
        return "cape:" + p.replaceFirst("_(animated|still)$", "");
    }

    private CosmeticColors() {}
}
