/*
 * Switches to third person while the snaplook key is held and restores the previous camera type
 * once it is released or no longer permitted. update expects the key state on each call, and
 * restore doubles as the active flag.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/** Temporary third-person camera while the key is held; the previous camera type is restored afterwards. */
public final class Snaplook {
    private static CameraType restore;
    /**
     * The level at activation, compared by identity; a world change ends snaplook, and if the key
     * is still held the next block restarts it in the same call.
     */
    private static Object level;

    public static boolean active() { return restore != null; }

    public static void update(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        boolean allowed = down && PixoClient.on("snaplook") && mc.player != null && mc.level != null
                && mc.screen == null && mc.isWindowActive() && !PixoClient.freelookCamera();
        if (restore != null && (!allowed || mc.level != level)) {
            mc.options.setCameraType(restore);
            restore = null;
            eu.velredex.client.render.MotionBlur.resetHistory();
        }
        if (allowed && restore == null) {
            restore = mc.options.getCameraType(); level = mc.level;
            // "Front" picks the front view; any other value gives the back view.
            mc.options.setCameraType(PixoClient.text("snaplook", "view").equals("Front") ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK);
            eu.velredex.client.render.MotionBlur.resetHistory();
        }
    }
    private Snaplook() {}
}
