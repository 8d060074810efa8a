/*
 * Switches the camera to third person while a key is held and puts the previous camera type back
 * when the key is released or conditions fail. restore holds the saved type and also serves as the
 * active flag. level records the level the switch happened in. Both transitions reset motion blur
 * history so the camera jump is not blended.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

public final class Snaplook {
    private static CameraType restore;
    private static Object level;

    public static boolean active() {
        return restore != null;
    }

    public static void update(boolean down) {
        var client = Minecraft.getInstance();
        boolean allowed = down
            && PixoClient.on("snaplook")
            && client.player != null
            && client.level != null
            && client.gui.screen() == null
            && client.isWindowActive()
            && !PixoClient.freelookCamera();
        // On a level change while the key is still held, this restores the old camera. Because
        // allowed stays true, the block below then re-enters third person with the new level.
        if (restore != null && (!allowed || client.level != level)) {
            client.options.setCameraType(restore);
            restore = null;
            MotionBlur.resetHistory();
        }
        if (allowed && restore == null) {
            restore = client.options.getCameraType();
            level = client.level;
            client.options.setCameraType(PixoClient.text("snaplook", "view").equals("Front")
                ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK);
            MotionBlur.resetHistory();
        }
    }

    private Snaplook() {
    }
}
