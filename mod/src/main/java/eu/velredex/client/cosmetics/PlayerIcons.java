/*
 * Picks the icon shown for a player and the code shared with others. The locally chosen id falls
 * back to the default icon when the account cannot use it. A code of 0 means nothing is shared:
 * sharing is off or no icon is chosen.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.ClientPresence;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class PlayerIcons {
    public static IconCatalog.Icon selected(){ String id=PixoClient.config().cosmetics().iconId; return IconCatalog.get(AccountService.usable("icon:"+id)?id:"velredex"); }
    public static int sharedCode(){ ClientConfig.Profile p=PixoClient.config().cosmetics(); return p.shareIcon&&!p.iconId.isEmpty()?selected().code():0; }
    /**
     * Returns null when the feature or the self/others toggle is off. For other players it also
     * returns null when they are not marked as clients or send code 0. Other codes go to byCode,
     * which throws if the code is not in the catalog.
     */
    public static IconCatalog.Icon visible(UUID player){ if(!PixoClient.on("icons")) return null; Minecraft mc=Minecraft.getInstance(); boolean self=mc.player!=null&&mc.player.getUUID().equals(player); if(!PixoClient.bool("icons",self?"self":"others")) return null; if(self) return PixoClient.config().cosmetics().iconId.isEmpty()?null:selected(); if(!ClientPresence.isClient(player)) return null; int code=ClientPresence.iconCode(player); return code==0?null:IconCatalog.byCode(code); }
    private PlayerIcons() {}
}
