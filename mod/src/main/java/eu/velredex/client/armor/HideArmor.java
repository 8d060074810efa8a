/*
 * Works out how opaque a worn armor layer should be drawn, using the hide_armor config state, the
 * armor's owner and the friends list. opacity returns 1 for any case it does not cover, such as
 * non-humanoid layers, non-armor slots or a missing config, and otherwise passes on to
 * ArmorVisibility. Accepted friend ids are cached and rebuilt only when the account service hands
 * back a different list object. toggle flips the feature from a keybind only when use_keybind is
 * on.
 */
package eu.velredex.client.armor;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.ArmorSettingsScreen;
import eu.velredex.client.ui.UiSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public final class HideArmor {
    /**
     * Setting names for the four armor slots, in the same spellings that setting returns.
     */
    public static final List<String> SLOTS = List.of("helmet", "chestplate", "leggings", "boots");
    /**
     * Last friends list seen, compared by reference to detect changes.
     */
    private static List<AccountService.Friend> knownFriends;
    private static Set<UUID> friendIds = Set.of();

    public static String setting(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
            // Non-armor slots map to an empty name, which opacity treats as not hideable.
            default -> "";
        };
    }

    public static float opacity(Object renderState, ItemStack stack, EquipmentClientInfo.LayerType layer) {
        // Only render states that carry an owner and only layers whose name starts with HUMANOID
        // are faded.
        if (!(renderState instanceof ArmorRenderState player) || !layer.name().startsWith("HUMANOID")) return 1.0F;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return 1.0F;
        String key = setting(equippable.slot());
        if (key.isEmpty() || PixoClient.config() == null) return 1.0F;
        ClientConfig.State config = PixoClient.config().state("hide_armor");
        if (config == null || !config.enabled) return 1.0F;
        // The settings screen preview is always affected, whatever applies_to says and whoever the
        // owner is.
        boolean preview = renderState instanceof ArmorSettingsScreen.Preview;
        boolean affected = preview || ArmorVisibility.affects(config.text("applies_to"), player.pixo$armorOwner(),
                Minecraft.getInstance().getUser().getProfileId(), friend(player.pixo$armorOwner()));
        // The per-slot number, such as the "helmet" value, is the opacity percent unless
        // always_hide is set.
        return ArmorVisibility.opacity(config.enabled, affected, config.bool("always_hide"), config.number(key));
    }

    private static boolean friend(UUID uuid) {
        List<AccountService.Friend> current = AccountService.state().friends();
        // Reference comparison: an equal list in a new instance still triggers a rebuild, and an
        // unchanged instance reuses the set.
        if (current != knownFriends) {
            knownFriends = current;
            Set<UUID> ids = new HashSet<>();
            // Pending, non-accepted friends are left out, so the "Friends" mode skips them.
            for (AccountService.Friend friend : current) if (friend.accepted()) ids.add(friend.uuid());
            friendIds = Set.copyOf(ids);
        }
        return uuid != null && friendIds.contains(uuid);
    }

    public static boolean toggle() {
        if (PixoClient.config() == null) return false;
        ClientConfig.State state = PixoClient.config().state("hide_armor");
        // Returns false when the keybind option is off, leaving the feature state untouched.
        if (state == null || !state.bool("use_keybind")) return false;
        state.enabled = !state.enabled;
        PixoClient.apply();
        PixoClient.saveAsync(null);
        UiSounds.toggle(state.enabled);
        return true;
    }

    private HideArmor() {
    }
}
