/*
 * Holds the catalog of player icons, each with a numeric code used on the wire, a texture path, a
 * size and an optional parent id that groups style variants under one base icon. The lookups find
 * icons by id or by code, and they resolve a variant to its base and siblings. refresh rebuilds
 * the list from asset descriptors and swaps it in as one immutable list. Readers therefore see
 * either the whole old list or the whole new one.
 */
package eu.velredex.client.cosmetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class IconCatalog {
    public record Icon(String id, int code, String name, String texture, int size, int height, String parent) {
        /**
         * Every Icon, built-in or made by refresh, has its name replaced by CosmeticLabels.name
         * keyed on "icon:" plus the id, with the given name as the second argument.
         */
        public Icon {
            name = CosmeticLabels.name("icon:" + id, name);
        }
    }
    /**
     * Replaced only as a whole immutable list, so a reader iterating it keeps a consistent
     * snapshot. These built-in entries stay until refresh finds at least one icon descriptor.
     */
    public static volatile List<Icon> ALL = List.of(
            new Icon("velredex", 1, "Velredex Icon", "icon.png", 70, 70, ""),
            new Icon("velredex_owner", 4, "Owner", "icons/velredex_owner.png", 70, 70, "velredex"),
            new Icon("velredex_partner", 5, "Partner", "icons/velredex_partner.png", 70, 70, "velredex"),
            new Icon("velredex_plus", 6, "Pixo+", "icons/velredex_plus.png", 70, 70, "velredex"),
            new Icon("velredex_sonix", 204, "Sonix Lynx Icon", "icons/velredex_sonix.png", 70, 70, "velredex"),
    new Icon("velredex_staff", 205, "Staff Icon", "icons/velredex_staff.png", 70, 70, "velredex")
    );
    /**
     * The whole string must match. For example, "icon:custom_a1" passes, while "icon:custom_"
     * (empty suffix) and "icon:Custom_a" fail. Any other id passes only if it is in the fixed set.
     */
    public static boolean allowed(String wireId) { return wireId.matches("icon:custom_[a-z0-9_]{1,57}") || Set.of("icon:velredex", "icon:velredex_owner", "icon:velredex_partner", "icon:velredex_plus", "icon:velredex_sonix", "icon:velredex_staff", "icon:pitschonix_staff", "icon:pitschonix_staff_owner").contains(wireId); }
    /**
     * get never returns null, so an unknown id resolves to the default icon, whose empty parent
     * makes it its own base.
     */
    public static String base(String id) { Icon icon = get(id); return icon.parent().isEmpty() ? icon.id() : icon.parent(); }
    /**
     * Returns the base icon and every icon whose parent is that base, in list order, which is code
     * order after refresh.
     */
    public static List<Icon> styles(String id) { String base = base(id); return ALL.stream().filter(i -> i.id().equals(base) || i.parent().equals(base)).toList(); }
    /**
     * If ids repeat, the first match wins. A miss returns a fresh copy of the default icon rather
     * than null.
     */
    public static Icon get(String id) { for (Icon icon : ALL) if (icon.id().equals(id)) return icon; return new Icon("velredex", 1, "Velredex Icon", "icon.png", 70, 70, ""); }
    /**
     * Unlike get, a code missing from the current list throws IllegalArgumentException.
     */
    public static Icon byCode(int code) { for (Icon icon : ALL) if (icon.code() == code) return icon; throw new IllegalArgumentException("Unknown icon"); }
    /**
     * Texture paths become "icons/<localId>.png", and the list is sorted by code. If there are no
     * icon descriptors, the current list is kept, so the catalog never becomes empty.
     */
    public static void refresh() { ArrayList<Icon> next = new ArrayList<>(); for (AssetDescriptor d : CosmeticAssetManager.descriptors()) if (d.type().equals("icon")) next.add(new Icon(d.localId(), d.integer("code"), d.name(), "icons/" + d.localId() + ".png", d.integer("width"), d.integer("height"), d.string("parent"))); next.sort(Comparator.comparingInt(Icon::code)); if (!next.isEmpty()) ALL = List.copyOf(next); }
    private IconCatalog() {}
}
