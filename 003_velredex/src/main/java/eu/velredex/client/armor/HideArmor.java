/*
 * Works out how opaque each worn armor layer is drawn, based on the hide_armor config state, and
 * toggles that feature from a keybind. opacity narrows the case step by step and returns full
 * opacity unless the layer is humanoid, the stack is equippable in one of the four armor slots and
 * the feature is enabled. It then hands the applies-to and alpha rules to ArmorVisibility. Friend
 * checks reuse a cached set of accepted friend ids.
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

import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_9334;

public final class HideArmor {

    /**
     * Same names that setting returns for the four armor slots.
     */
    public static final List<String> SLOTS = List.of("helmet", "chestplate", "leggings", "boots");
    private static List<AccountService.Friend> knownFriends;
    private static Set<UUID> friendIds = Set.of();

    public static String setting(class_1304 slot) {
        return switch (slot) {
            case field_6169 -> "helmet";
            case field_6174 -> "chestplate";
            case field_6172 -> "leggings";
            case field_6166 -> "boots";
            // Any other slot maps to an empty string, which opacity treats as not hideable.
            default -> "";
        };
    }

    /** The final armor-layer alpha for one slot: anything the hide-armor setting does not cover stays fully visible. */
    public static float opacity(Object renderState, class_1799 stack, class_10186.class_10190 layer) {
        // Layers whose name does not start with HUMANOID stay opaque.
        if (!(renderState instanceof ArmorRenderState player) || !layer.name().startsWith("HUMANOID")) return 1.0F;
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null) return 1.0F;
        // The slot comes from the stack's equippable component.
        String key = setting(equippable.comp_3174());
        if (key.isEmpty() || PixoClient.config() == null) return 1.0F;
        ClientConfig.State config = PixoClient.config().state("hide_armor");
        if (config == null || !config.enabled) return 1.0F;
        // The settings screen preview is always affected, regardless of the applies-to mode.
        boolean preview = renderState instanceof ArmorSettingsScreen.Preview;
        boolean affected = preview || ArmorVisibility.affects(config.text("applies_to"), player.pixo$armorOwner(),
                class_310.method_1551().method_1548().method_44717(), friend(player.pixo$armorOwner()));
        // The per-slot number is looked up under the slot name, for example "boots".
        return ArmorVisibility.opacity(config.enabled, affected, config.bool("always_hide"), config.number(key));
    }

    private static boolean friend(UUID uuid) {
        List<AccountService.Friend> friends = AccountService.state().friends();
        // Compared by reference, so the id set is rebuilt only when the service returns a
        // different list object.
        if (friends != knownFriends) {
            knownFriends = friends;
            HashSet<UUID> ids = new HashSet<>();
            // Only accepted entries count as friends.
            for (AccountService.Friend friend : friends) if (friend.accepted()) ids.add(friend.uuid());
            friendIds = Set.copyOf(ids);
        }
        // A null owner is never treated as a friend.
        return uuid != null && friendIds.contains(uuid);
    }

    public static boolean toggle() {
        if (PixoClient.config() == null) return false;
        ClientConfig.State state = PixoClient.config().state("hide_armor");
        // Works only when the feature's use_keybind option is on; false tells the caller nothing
        // changed.
        if (state == null || !state.bool("use_keybind")) return false;
        state.enabled = !state.enabled;
        // The new state is applied and saved before the sound reflecting it plays.
        PixoClient.apply();
        PixoClient.saveAsync(null);
        UiSounds.toggle(state.enabled);
        return true;
    }

    private HideArmor() {
    }
}
