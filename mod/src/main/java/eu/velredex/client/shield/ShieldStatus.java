/*
 * Computes a per-item tint that shows a shield holder's state (ready, raising, blocking, disabled)
 * and carries it through item rendering by wrapping the item's component data in an Argument
 * record. argument() finds the holder, takes the shield from the main hand or else the offhand,
 * and measures its cooldown. It maps that cooldown and use state to a phase and then to a
 * configured color. For the local player the cooldown comes from the cooldown tracker. For other
 * players it comes from disabledUntil, which disabled() fills by giving a disable event to the
 * nearest shield holder. push() and pop() save and restore a shared static tint that tint()
 * multiplies into colors, so each pop must receive the value its matching push returned.
 */
package eu.velredex.client.shield;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ShieldStatus {
    /**
     * Item data wrapped together with the tint for the shield's current phase. Component lookups
     * are delegated to the original data.
     */
    public record Argument(DataComponentMap original, int tint) implements DataComponentMap {
        @Override
        public <T> T get(DataComponentType<? extends T> type) {
            return this.original.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return this.original.keySet();
        }
    }

    /**
     * Maps a player to the game time at which their shield stops counting as disabled. Weak keys
     * let entries for unreferenced players be dropped.
     */
    private static final WeakHashMap<Player, Long> disabledUntil = new WeakHashMap<>();
    /**
     * Last level seen, compared by identity. When it changes, disabledUntil is cleared so game
     * times from another level are not reused.
     */
    private static Object level;
    /**
     * -1 is 0xFFFFFFFF, so multiply() leaves every channel unchanged until something is pushed.
     */
    private static int submissionTint = -1;

    /**
     * Returns the previous tint so the caller can restore it with pop(). Nested push/pop pairs
     * must unwind in reverse order.
     */
    public static int push(int tint) {
        int old = submissionTint;
        submissionTint = tint;
        return old;
    }

    public static void pop(int previous) {
        submissionTint = previous;
    }

    public static int tint(int original) {
        return ShieldStatusColors.multiply(original, submissionTint);
    }

    public static int currentTint() {
        return submissionTint;
    }

    /**
     * Strips an Argument wrapper so callers get the plain component data back. Other data passes
     * through.
     */
    public static DataComponentMap unwrap(DataComponentMap data) {
        return data instanceof Argument arg ? arg.original() : data;
    }

    /**
     * Returns data unchanged in every case that doesn't apply: non-component data, the feature
     * turned off, no player holder, a non-local player when own_only is set, or no shield in
     * either hand.
     */
    public static Object argument(Object data, ItemOwner owner, ItemDisplayContext context) {
        if (!(data instanceof DataComponentMap)) return data;
        if (!PixoClient.on("shield_status")) return data;
        Minecraft mc = Minecraft.getInstance();
        // An owning Player is used directly. With no owner, only first-person and GUI displays
        // fall back to the local player. Any other owner gives null.
        Entity entity = owner instanceof Player p ? p : owner == null
                && (context.firstPerson() || context == ItemDisplayContext.GUI)
                ? mc.player : null;
        if (entity == null) return data;
        if (PixoClient.bool("shield_status", "own_only") && entity != mc.player) return data;

        DataComponentMap components = (DataComponentMap) data;
        // The main hand wins if it holds a shield. Otherwise the offhand is taken and then checked
        // on the next test.
        ItemStack shield = ((Player) entity).getMainHandItem().is(Items.SHIELD)
                ? ((Player) entity).getMainHandItem()
                : ((Player) entity).getOffhandItem();
        if (!shield.is(Items.SHIELD)) return data;
        if (level != mc.level) {
            disabledUntil.clear();
            level = mc.level;
        }

        // Other players' cooldown is the ticks left divided by 100, clamped to 0..1. For example,
        // disabledUntil 1100 at game time 1050 gives 0.5, and once the game time passes 1100 it
        // clamps to 0.
        float cooldown = entity == mc.player
                ? ((Player) entity).getCooldowns().getCooldownPercent(shield, 0.0F)
                : Math.max(0.0F, Math.min(1.0F, (disabledUntil.getOrDefault(entity, 0L)
                - ((Player) entity).level().getGameTime()) / 100.0F));
        // Using only counts when the item in use is a shield, so eating with a shield in the other
        // hand reads as READY.
        boolean using = ((Player) entity).isUsingItem()
                && ((Player) entity).getUseItem().is(Items.SHIELD);
        ShieldStatusColors.Phase phase = ShieldStatusColors.phase(cooldown, using,
                using && ((Player) entity).isBlocking());
        String key = phase.name().toLowerCase(Locale.ROOT);
        // The phase name is the config key, e.g. BLOCKING reads toggle "blocking" and color
        // "blocking_color". A phase whose toggle is off tints white, which leaves colors
        // unchanged.
        int tint = PixoClient.bool("shield_status", key)
                ? Colors.parse(PixoClient.text("shield_status", key + "_color"))
                : ShieldStatusColors.WHITE;
        // With fade on, the disabled color eases toward the ready color as the cooldown runs down.
        // Cooldown 1.0 gives the full disabled color, and values near 0 give almost the ready
        // color.
        if (phase == ShieldStatusColors.Phase.DISABLED
                && PixoClient.bool("shield_status", "disabled")
                && PixoClient.bool("shield_status", "fade")) {
            int ready = PixoClient.bool("shield_status", "ready")
                    ? Colors.parse(PixoClient.text("shield_status", "ready_color"))
                    : ShieldStatusColors.WHITE;
            tint = ShieldStatusColors.blend(ready, tint, cooldown);
        }
        return new Argument(components, tint);
    }

    /**
     * Gives a shield-disable event at the given position to the closest player holding a shield in
     * either hand.
     */
    public static void disabled(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (!PixoClient.on("shield_status") || mc.level == null) return;
        if (level != mc.level) {
            disabledUntil.clear();
            level = mc.level;
        }
        Player closest = null;
        // Distances are squared, so 4.0 limits matches to under 2 blocks. A later player replaces
        // the match only when strictly closer.
        double distance = 4.0;
        for (Player p : mc.level.players()) {
            if (!p.getMainHandItem().is(Items.SHIELD) && !p.getOffhandItem().is(Items.SHIELD)) {
                continue;
            }
            double d = p.distanceToSqr(x, y, z);
            if (d < distance) {
                distance = d;
                closest = p;
            }
        }
        // 100 ticks matches the /100 scale used for other players' cooldown in argument().
        if (closest != null) disabledUntil.put(closest, mc.level.getGameTime() + 100L);
    }

    private ShieldStatus() {
    }
}
