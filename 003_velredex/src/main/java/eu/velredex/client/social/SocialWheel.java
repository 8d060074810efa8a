/*
 * Turns presses and releases of the "social_wheel" binding into opening and ending a
 * SocialWheelScreen. mouse and key first match the binding, then input either finishes an open
 * wheel or opens a new one around a target from findTarget. findTarget and the screen both rely on
 * valid for the same player checks. tick and close end an open wheel from outside its own input
 * handlers.
 */
package eu.velredex.client.social;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;

import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.lwjgl.glfw.GLFW;

/** Hold/tap key and mouse activation for one captured social target. */
public final class SocialWheel {
    /**
     * True only when the button matches the binding and input consumed the action.
     */
    public static boolean mouse(int button, int action) {
        return PixoKeys.mouse("social_wheel", button) && input(action);
    }

    public static boolean key(int key, int scan, int action) {
        return PixoKeys.matches("social_wheel", key, scan) && input(action);
    }

    /**
     * While a wheel is open, every action of the binding is consumed, and only a release finishes
     * it with a selection. Otherwise only a press can open a wheel, and only when the feature is
     * on, field_1755 is null, field_1724 is set and method_1569 holds.
     */
    private static boolean input(int action) {
        class_310 client = class_310.method_1551();

        if (client.field_1755 instanceof SocialWheelScreen) {
            if (action == GLFW.GLFW_RELEASE) {
                ((SocialWheelScreen) client.field_1755).finish(true);
            }

            return true;
        }

        if (action != GLFW.GLFW_PRESS || !PixoClient.on("social_wheel")
                || client.field_1755 != null || client.field_1724 == null || !client.method_1569()) {
            return false;
        }

        class_1657 target = findTarget();

        // With no target the press is left unconsumed.
        if (target == null) {
            return false;
        }

        client.method_1507(new SocialWheelScreen(target));

        return true;
    }

    /**
     * The player in field_1692 wins outright if it validates. Otherwise a segment from the eye,
     * range blocks along the view, is tested against each player's box grown by 0.1, and the
     * nearest hit is kept.
     */
    private static class_1657 findTarget() {
        class_310 client = class_310.method_1551();

        if (client.field_1692 instanceof class_1657 player && valid(player)) {
            return player;
        }

        double range = PixoClient.number("social_wheel", "range");
        class_243 eye = client.field_1724.method_33571();
        class_243 direction = client.field_1724.method_5828(1F);
        class_239 block = client.field_1724.method_5745(range, 1F, false);
        // Distances are compared squared, as range * range shows. best starts at the block hit,
        // capped at range squared, so players behind it lose: with range 6 and a block 4 away,
        // best is 16, and a player hit at 5 (25) is skipped.
        double best = Math.min(range * range, eye.method_1025(block.method_17784()));
        class_1657 selected = null;
        class_243 far = eye.method_1019(direction.method_1021(range));

        for (class_742 player : client.field_1687.method_18456()) {
            if (!valid(player)) {
                continue;
            }

            Optional<class_243> hit = player.method_5829().method_1014(0.1).method_992(eye, far);

            if (hit.isPresent()) {
                double distance = eye.method_1025(hit.get());

                // Using <= lets a later player at exactly the same distance replace an earlier
                // one.
                if (distance <= best) {
                    best = distance;
                    selected = player;
                }
            }
        }

        return selected;
    }

    /**
     * The target must be another living player in field_1687, have an entry from method_2871 for
     * its UUID, be within range (range 6 allows a squared distance of 36) and pass method_6057.
     */
    static boolean valid(class_1657 player) {
        class_310 client = class_310.method_1551();
        double range = PixoClient.number("social_wheel", "range");

        return client.field_1724 != null && client.field_1687 != null && player != client.field_1724
                && player.method_73183() == client.field_1687 && player.method_5805()
                && client.method_1562() != null
                && client.method_1562().method_2871(player.method_5667()) != null
                && client.field_1724.method_5858(player) <= range * range
                && client.field_1724.method_6057(player);
    }

    /**
     * An open wheel is cancelled when the feature is off, method_1569 fails or its target or
     * account no longer validates. It is finished with a selection once the binding is no longer
     * down.
     */
    public static void tick() {
        class_310 client = class_310.method_1551();

        if (client.field_1755 instanceof SocialWheelScreen wheel) {
            if (!PixoClient.on("social_wheel") || !client.method_1569() || !wheel.valid()) {
                wheel.finish(false);
            } else if (!PixoKeys.down("social_wheel")) {
                wheel.finish(true);
            }
        }
    }

    /**
     * Cancels any open wheel without selecting.
     */
    public static void close() {
        class_310 client = class_310.method_1551();

        if (client.field_1755 instanceof SocialWheelScreen) {
            ((SocialWheelScreen) client.field_1755).finish(false);
        }
    }

    private SocialWheel() {
    }
}
