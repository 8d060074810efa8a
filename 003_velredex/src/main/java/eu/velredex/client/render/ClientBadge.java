package eu.velredex.client.render;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.IconCatalog;
import eu.velredex.client.cosmetics.PlayerIcons;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11719;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Icon prefixes for player nametags and tab-list names. */
public final class ClientBadge {

    public static final class_11719 FONT = new class_11719.class_11721(
            class_2960.method_60655("velredex", "badge"));

    // One font per (icon, chroma) pair, keyed by code * 2 + chroma.
    private static final Map<Integer, class_11719> ICON_FONTS = new HashMap<>();

    private static class_11719 iconFont(IconCatalog.Icon icon, boolean chroma) {
        return ICON_FONTS.computeIfAbsent(icon.code() * 2 + (chroma ? 1 : 0), code ->
                new class_11719.class_11720(class_2960.method_60655("velredex", "content_icons"),
                        class_2960.method_60655("velredex", (chroma ? "chroma/" : "") + icon.id())));
    }

    /** Cached undecorated name, its decorated form and the icon code used for it. */
    private record Label(class_2561 original, class_2561 decorated, int code) {}

    // Access-ordered and bounded, so entries for players no longer shown are evicted.
    private static final Map<Integer, Label> labels =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Label> e) {
                    return size() > 128;
                }
            };

    /** Tab-list labels per player UUID. Access-ordered and bounded for the same reason as
     *  {@link #labels}. */
    private static final Map<UUID, Label> tabLabels =
            new LinkedHashMap<>(80, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Label> e) {
                    return size() > 256;
                }
            };

    private ClientBadge() {
    }

    public static class_2561 prefix(class_2561 name) {
        return prefix(name, IconCatalog.get("velredex"));
    }

    public static class_2561 prefix(class_2561 name, IconCatalog.Icon icon) {
        return prefix(name, icon, CosmeticColors.enabled("icon:" + icon.id()));
    }

    private static class_2561 prefix(class_2561 name, IconCatalog.Icon icon, boolean chroma) {
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("\ue000")
                        .method_27696(class_2583.field_24360.method_27704(iconFont(icon, chroma))
                                // white so the icon glyph keeps its own colours
                                .method_36139(0xFFFFFF)))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(name);
    }

    public static class_2561 decorate(class_10055 state, class_2561 name) {
        class_310 mc = class_310.method_1551();
        // If the name is our own decorated output from before, start again from the original.
        Label old = labels.get(state.field_53528);
        if (old != null && old.decorated == name) {
            name = old.original;
        }
        if (mc.field_1690.field_1842 || PixoClient.hideHudForDebug() || mc.field_1687 == null || name == null) {
            return name;
        }
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657)) {
            return name;
        }
        name = NameEffects.decorate(name, "nametag", entity.method_5667());
        IconCatalog.Icon icon = PixoClient.on("icons")
                ? PlayerIcons.visible(entity.method_5667()) : null;
        if (icon == null) {
            return name;
        }

        boolean chroma = CosmeticColors.selection(entity.method_5667())
                .contains("icon:" + icon.id());
        int code = icon.code() * 2 + (chroma ? 1 : 0);
        if (old != null && old.code == code && old.original.equals(name)) {
            return old.decorated;
        }
        class_2561 decorated = prefix(name, icon, chroma);
        labels.put(state.field_53528, new Label(name, decorated, code));
        return decorated;
    }

    /** Tab-list twin of {@link #decorate}: cached undecorated-in → decorated-out. */
    public static class_2561 decorateTab(UUID player, class_2561 name) {
        name = NameEffects.decorate(name, "tab", player);
        if (name == null || !PixoClient.config().state("icons").bool("tab")) {
            return name;
        }
        IconCatalog.Icon icon = PlayerIcons.visible(player);
        if (icon == null) {
            return name;
        }

        Label old = tabLabels.get(player);
        boolean chroma = CosmeticColors.selection(player).contains("icon:" + icon.id());
        int code = icon.code() * 2 + (chroma ? 1 : 0);
        if (old != null && old.code == code && old.original.equals(name)) {
            return old.decorated;
        }
        class_2561 decorated = prefix(name, icon, chroma);
        tabLabels.put(player, new Label(name, decorated, code));
        return decorated;
    }

    /** Drops cached icon fonts and name labels. */
    public static void clear() {
        ICON_FONTS.clear();
        labels.clear();
        tabLabels.clear();
    }
}
