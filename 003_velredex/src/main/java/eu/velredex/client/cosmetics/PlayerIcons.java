/*
 * Decides which icon to show next to a player and which icon code this client shares. The local
 * player's icon comes from the config, falling back to velredex when AccountService does not allow
 * the chosen id. Other players' icons are looked up from the code that ClientPresence reports for
 * them, where 0 means none.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.ClientPresence;

import java.util.UUID;

import net.minecraft.class_310;

public final class PlayerIcons {
    public static IconCatalog.Icon selected() {
        String id = PixoClient.config().cosmetics().iconId;
        return IconCatalog.get(AccountService.usable("icon:" + id) ? id : "velredex");
    }

    public static int sharedCode() {
        ClientConfig.Profile profile = PixoClient.config().cosmetics();
        // 0 means nothing is shared, either because sharing is off or because no icon is chosen.
        return profile.shareIcon && !profile.iconId.isEmpty() ? selected().code() : 0;
    }

    public static IconCatalog.Icon visible(UUID player) {
        if (!PixoClient.on("icons")) return null;
        class_310 client = class_310.method_1551();
        boolean self = client.field_1724 != null && client.field_1724.method_5667().equals(player);
        // The icons feature and the self or others toggle are checked before anything else.
        if (!PixoClient.bool("icons", self ? "self" : "others")) return null;
        if (self) return PixoClient.config().cosmetics().iconId.isEmpty() ? null : selected();
        // Only players that ClientPresence marks as clients can show an icon.
        if (!ClientPresence.isClient(player)) return null;
        int code = ClientPresence.iconCode(player);
        return code == 0 ? null : IconCatalog.byCode(code);
    }

    private PlayerIcons() {
    }
}
