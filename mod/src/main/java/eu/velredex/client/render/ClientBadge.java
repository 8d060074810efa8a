/*
 * Builds name components made of an icon glyph, a space and the name, for nametags and tab-list
 * entries. Results are cached so repeated calls can return the same component. decorate and
 * decorateTab first apply NameEffects, then look up the player's visible icon and whether its
 * chroma variant is selected. They reuse a cached Label when both the icon code and the
 * undecorated name match. Icon fonts are shared by both paths through ICON_FONTS, and clear
 * empties all three caches.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.IconCatalog;
import eu.velredex.client.cosmetics.PlayerIcons;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;

/** Icon prefixes for player nametags and tab-list names. */
public final class ClientBadge {

    public static final FontDescription FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("velredex", "badge"));

    // One font per (icon, chroma) pair, keyed by code * 2 + chroma.
    private static final Map<Integer, FontDescription> ICON_FONTS = new HashMap<>();

    /**
     * Icon code 5 maps to key 10 plain and 11 chroma; the chroma sprite path carries a chroma/
     * prefix.
     */
    private static FontDescription iconFont(IconCatalog.Icon icon, boolean chroma) {
        return ICON_FONTS.computeIfAbsent(icon.code() * 2 + (chroma ? 1 : 0), code ->
                new FontDescription.AtlasSprite(Identifier.fromNamespaceAndPath("velredex", "content_icons"),
                        Identifier.fromNamespaceAndPath("velredex", (chroma ? "chroma/" : "") + icon.id())));
    }

    /** Cached undecorated name, its decorated form and the icon code used for it. */
    private record Label(Component original, Component decorated, int code) {}

    // Access-ordered and bounded, so entries for players no longer shown are evicted.
    private static final Map<Integer, Label> labels =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Label> e) {
                    // Evicts the least recently accessed entry when a 129th is added, keeping at
                    // most 128 entity ids.
                    return size() > 128;
                }
            };

    /** Tab-list labels per player UUID. Access-ordered and bounded for the same reason as
     *  {@link #labels}. */
    private static final Map<UUID, Label> tabLabels =
            new LinkedHashMap<>(80, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Label> e) {
                    // Same rule with a limit of 256 players.
                    return size() > 256;
                }
            };

    private ClientBadge() {
    }

    public static Component prefix(Component name) {
        return prefix(name, IconCatalog.get("velredex"));
    }

    public static Component prefix(Component name, IconCatalog.Icon icon) {
        // Chroma here comes from CosmeticColors.enabled for the icon, not from a player's
        // selection as in decorate.
        return prefix(name, icon, CosmeticColors.enabled("icon:" + icon.id()));
    }

    private static Component prefix(Component name, IconCatalog.Icon icon, boolean chroma) {
        return Component.empty()
                .append(Component.literal("\ue000")
                        .withStyle(Style.EMPTY.withFont(iconFont(icon, chroma))
                                // white so the icon glyph keeps its own colours
                                .withColor(0xFFFFFF)))
                .append(Component.literal(" "))
                .append(name);
    }

    public static Component decorate(AvatarRenderState state, Component name) {
        Minecraft mc = Minecraft.getInstance();
        // If the name is our own decorated output from before, start again from the original.
        Label old = labels.get(state.id);
        // Identity comparison: only the exact component returned earlier is swapped back, so an
        // equal but new name counts as undecorated.
        if (old != null && old.decorated == name) {
            name = old.original;
        }
        // The name is returned unchanged here, already swapped back to the original if it was a
        // cached output.
        if (mc.options.hideGui || PixoClient.hideHudForDebug() || mc.level == null || name == null) {
            return name;
        }
        Entity entity = mc.level.getEntity(state.id);
        // Only players get effects and icons; the entity is found by the render state's id.
        if (!(entity instanceof Player)) {
            return name;
        }
        name = NameEffects.decorate(name, "nametag", entity.getUUID());
        IconCatalog.Icon icon = PixoClient.on("icons")
                ? PlayerIcons.visible(entity.getUUID()) : null;
        if (icon == null) {
            return name;
        }

        boolean chroma = CosmeticColors.selection(entity.getUUID())
                .contains("icon:" + icon.id());
        int code = icon.code() * 2 + (chroma ? 1 : 0);
        // A hit needs the same icon code and an equal undecorated name, and then the same instance
        // is returned again.
        if (old != null && old.code == code && old.original.equals(name)) {
            return old.decorated;
        }
        Component decorated = prefix(name, icon, chroma);
        // The name stored as original is the one after NameEffects, and it is what the identity
        // check above restores.
        labels.put(state.id, new Label(name, decorated, code));
        return decorated;
    }

    /** Tab-list twin of {@link #decorate}: cached undecorated-in → decorated-out. */
    public static Component decorateTab(UUID player, Component name) {
        name = NameEffects.decorate(name, "tab", player);
        // NameEffects runs before this check, so tab names get effects even with tab icons off.
        if (name == null || !PixoClient.config().state("icons").bool("tab")) {
            return name;
        }
        // Unlike decorate, this path checks only the icons tab option, not whether the icons
        // feature is on.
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
        Component decorated = prefix(name, icon, chroma);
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
