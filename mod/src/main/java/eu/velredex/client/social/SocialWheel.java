/*
 * Routes the social wheel key or mouse binding. A fresh press while aiming at a valid player opens
 * SocialWheelScreen. Once it is open, a release, or a failed check during tick, finishes it.
 * findTarget tries the crosshair entity first and then casts a ray against nearby players' boxes.
 * valid is shared with the screen, which checks it again on every tick.
 */
package eu.velredex.client.social;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

public final class SocialWheel {
    public static boolean mouse(int button, int action) {
        return PixoKeys.mouse("social_wheel", button) && input(action);
    }

    public static boolean key(int key, int scan, int action) {
        return PixoKeys.matches("social_wheel", key, scan) && input(action);
    }

    /**
     * While the wheel is open, every event of its binding is consumed, but only a release selects,
     * so repeats and extra presses do nothing.
     */
    private static boolean input(int action) {
        var client = Minecraft.getInstance();
        if (client.screen instanceof SocialWheelScreen wheel) {
            if (action == GLFW.GLFW_RELEASE) {
                wheel.finish(true);
            }
            return true;
        }
        // Opening needs a fresh press, the feature turned on, no other screen open, a local player
        // and a focused window.
        if (action != GLFW.GLFW_PRESS || !PixoClient.on("social_wheel") || client.screen != null
                || client.player == null || !client.isWindowActive()) {
            return false;
        }
        var target = findTarget();
        if (target == null) {
            return false;
        }
        client.setScreen(new SocialWheelScreen(target));
        return true;
    }

    private static Player findTarget() {
        var client = Minecraft.getInstance();
        if (client.crosshairPickEntity instanceof Player player && valid(player)) {
            return player;
        }
        // Fallback ray cast: the range setting caps the ray, and a block hit shortens it so
        // players behind walls are skipped.
        var range = PixoClient.number("social_wheel", "range");
        var start = client.player.getEyePosition();
        var direction = client.player.getViewVector(1F);
        var block = client.player.pick(range, 1F, false);
        // limit is a squared distance; for example, range 6 with a wall 4 blocks away gives
        // min(36, 16) = 16.
        var limit = Math.min(range * range, start.distanceToSqr(block.getLocation()));
        var end = start.add(direction.scale(range));
        Player nearest = null;
        for (var player : client.level.players()) {
            if (!valid(player)) {
                continue;
            }
            // Boxes are grown by 0.1 so grazing hits still count. Each closer hit lowers limit, so
            // the nearest player along the ray wins.
            var hit = player.getBoundingBox().inflate(0.1D).clip(start, end);
            if (hit.isPresent()) {
                var distance = start.distanceToSqr(hit.get());
                if (distance <= limit) {
                    limit = distance;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    static boolean valid(Player target) {
        var client = Minecraft.getInstance();
        var range = PixoClient.number("social_wheel", "range");
        // The target must be in the same level, alive, listed in the connection's player info,
        // within range and in line of sight. Range is read on each call, so a config change also
        // applies to a wheel that is already open.
        return client.player != null && client.level != null && target != client.player
                && target.level() == client.level && target.isAlive() && client.getConnection() != null
                && client.getConnection().getPlayerInfo(target.getUUID()) != null
                && client.player.distanceToSqr(target) <= range * range && client.player.hasLineOfSight(target);
    }

    /**
     * Runs every client tick. It cancels if the feature is switched off, the window loses focus or
     * the target stops being valid, and it selects once the binding is no longer held. This covers
     * releases the screen never received.
     */
    public static void tick() {
        var client = Minecraft.getInstance();
        if (client.screen instanceof SocialWheelScreen wheel) {
            if (!PixoClient.on("social_wheel") || !client.isWindowActive() || !wheel.valid()) {
                wheel.finish(false);
            } else if (!PixoKeys.down("social_wheel")) {
                wheel.finish(true);
            }
        }
    }

    public static void close() {
        var client = Minecraft.getInstance();
        if (client.screen instanceof SocialWheelScreen wheel) {
            wheel.finish(false);
        }
    }

    private SocialWheel() {
    }
}
