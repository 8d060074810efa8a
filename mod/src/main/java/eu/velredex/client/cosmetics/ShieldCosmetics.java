/*
 * Swaps the data passed to the shield special renderer. If the owner has an equipped shield design
 * with a texture, an Argument is returned instead of the data. It carries the original component
 * map, a RoundShieldModel.Frame and whether the shield is in a hand context. In every other case
 * the data is returned unchanged. Argument forwards component lookups to the original map, so
 * those lookups see the same components as before.
 */
package eu.velredex.client.cosmetics;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;

public final class ShieldCosmetics { private ShieldCosmetics() {}
    public static Object argument(Object renderer, Object data, ItemOwner owner, ItemDisplayContext context) {
        if (renderer instanceof ShieldSpecialRenderer && data instanceof DataComponentMap original) {
            UUID owner_id = owner instanceof Player player ? player.getUUID() : null;
            // With no owner in GUI or first-person contexts, the local user's profile id is used
            // for the lookup.
            if (owner == null && (context == ItemDisplayContext.GUI || context.firstPerson())) owner_id = Minecraft.getInstance().getUser().getProfileId();
            ExtraCosmetics.Design design = ExtraCosmetics.get(ExtraCosmetics.equipped(owner_id, "shield"));
            // The frame index comes from elapsed seconds. The tint is a rainbow when the owner's
            // colour selection contains the design key, otherwise -1. held is true for
            // first-person contexts and both third-person hand contexts.
            if (design != null && design.texture() != null) {
                // Wraps the original components so the renderer also receives the cosmetic frame.
                return new Argument(original, new RoundShieldModel.Frame(design, design.frame(ExtraCosmetics.seconds()), false, CosmeticColors.selection(owner_id).contains(design.key()) ? CosmeticColors.rainbow(ExtraCosmetics.seconds()) : -1), context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            }
        }
        return data;
    }

    public record Argument(DataComponentMap original, RoundShieldModel.Frame frame, boolean held) implements DataComponentMap {
        /**
         * get and keySet answer from the wrapped map.
         */
        @Override public <T> T get(DataComponentType<? extends T> type) { return original.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return original.keySet(); }
    }
}
