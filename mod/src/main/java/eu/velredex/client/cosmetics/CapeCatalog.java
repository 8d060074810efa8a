/*
 * Holds the list of available capes and answers lookups by id or numeric code. The list starts as
 * five built-in entries; refresh replaces it with the "cape" descriptors from
 * CosmeticAssetManager, sorted by code, swapping the volatile ALL reference in one step so readers
 * see the old or new list whole. A descriptor's "parent" field links style variants: parent, base
 * and styles group a cape with the capes naming it as parent.
 */
package eu.velredex.client.cosmetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class CapeCatalog {
    public record Cape(String id, int code, String name, int width, int height, int fps) {
        /**
         * The stored name is what CosmeticLabels.name returns for the key "cape:" + id and the
         * given name.
         */
        public Cape { name = CosmeticLabels.name("cape:" + id, name); }
        /**
         * E.g. "512 x 256 / 15 FPS".
         */
        public String detail() { return width + " x " + height + " / " + fps + " FPS"; }
    }
    public static volatile List<Cape> ALL = List.of(
            new Cape("hd", 1, "Sonix Doodle", 512, 256, 15),
            new Cape("px_v2", 2, "Pitschonix", 1024, 512, 4),
            new Cape("maxwell", 3, "Maxwell", 1536, 768, 30),
            new Cape("prism", 4, "Prism Cape", 256, 128, 1),
            new Cape("firenyan", 5, "Firenyan Cape", 1024, 512, 30));

    public static Cape get(String id) {
        for (Cape c : ALL) if (c.id.equals(id)) return c;
        // Unknown ids fall back to the first cape, which after a refresh has the lowest code.
        return ALL.getFirst();
    }

    /**
     * Unlike get, an unknown code throws.
     */
    public static Cape byCode(int code) {
        for (Cape c : ALL) if (c.code == code) return c;
        throw new IllegalArgumentException("Unknown cape");
    }

    public static String parent(String id) {
        AssetDescriptor d = CosmeticAssetManager.descriptor("cape:" + id);
        return d != null && d.renderer().has("parent") ? d.string("parent") : "";
    }

    public static String base(String id) {
        String parent = parent(id);
        return parent.isEmpty() ? id : parent;
    }

    public static List<Cape> styles(String id) {
        String base = base(id);
        // One level only: a cape whose parent is itself a style of base is left out.
        return ALL.stream()
                .filter(cape -> cape.id().equals(base) || parent(cape.id()).equals(base))
                .toList();
    }

    public static String styleName(String key, String fallback) {
        AssetDescriptor d = CosmeticAssetManager.descriptor(key);
        return d != null && d.renderer().has("styleName") ? d.string("styleName") : fallback;
    }

    public static void refresh() {
        ArrayList<Cape> next = new ArrayList<>();
        for (AssetDescriptor d : CosmeticAssetManager.descriptors()) {
            if (!d.type().equals("cape")) continue;
            next.add(new Cape(d.localId(), d.integer("code"), d.name(), d.integer("width"),
                    d.integer("height"), d.integer("fps")));
        }
        next.sort(Comparator.comparingInt(Cape::code));
        // An empty result keeps the previous list.
        if (!next.isEmpty()) ALL = List.copyOf(next);
    }

    public static int outerU(String id) {
        AssetDescriptor d = CosmeticAssetManager.descriptor("cape:" + id);
        // Without a descriptor: 12 for firenyan, 1 for any other id.
        return d == null ? id.equals("firenyan") ? 12 : 1 : d.integer("outerU");
    }

    public static boolean alternateAtlas(Identifier texture) {
        String path = texture.getPath();
        // Matches textures whose path begins with "dynamic/" followed by a cape id and an
        // underscore, for capes whose outerU is 12.
        for (Cape c : ALL) if (path.startsWith("dynamic/" + c.id() + "_") && outerU(c.id()) == 12) return true;
        return false;
    }

    private CapeCatalog() {}
}
