/*
 * Swaps the camera perspective while a key is held and puts the saved one back on release or when
 * it is no longer allowed. restore doubles as the active flag, and level records the world the
 * swap began in.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;

import net.minecraft.class_310;
import net.minecraft.class_5498;

/** Small camera helper: switches to a third-person view while the key is held and restores it afterwards. */
public final class Snaplook {
	private static class_5498 restore;
	private static Object level;
	public static boolean active() { return restore != null; }

	public static void update(boolean down) {
		var minecraft = class_310.method_1551();
		boolean allowed = down && PixoClient.on("snaplook") && minecraft.field_1724 != null && minecraft.field_1687 != null
			&& minecraft.field_1755 == null && minecraft.method_1569() && !PixoClient.freelookCamera();
		// A world change ends the swap, and if the key is still held, the steps below start a new
		// one in the new world. Motion blur history resets on every switch.
		if (restore != null && (!allowed || minecraft.field_1687 != level)) {
			minecraft.field_1690.method_31043(restore);
			restore = null;
			MotionBlur.resetHistory();
		}
		if (!allowed || restore != null) return;
		restore = minecraft.field_1690.method_31044();
		level = minecraft.field_1687;
		minecraft.field_1690.method_31043(PixoClient.text("snaplook", "view").equals("Front") ? class_5498.field_26666 : class_5498.field_26665);
		MotionBlur.resetHistory();
	}

	private Snaplook() {}
}
