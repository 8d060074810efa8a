/*
 * Pure ARGB math for shield tints: phase() ranks DISABLED over BLOCKING over RAISING over READY.
 * blend() interpolates each 8-bit channel, alpha included, and multiply() scales channels against
 * a tint.
 */
package eu.velredex.client.shield;

/** Pure shield-state blending without Minecraft types. */
public final class ShieldStatusColors {
    public static final int WHITE = 0xFFFFFFFF;

    public enum Phase {
        READY, RAISING, BLOCKING, DISABLED
    }

    /**
     * Any positive cooldown means DISABLED, even while the player is blocking.
     */
    public static Phase phase(float cooldown, boolean using, boolean blocking) {
        return cooldown > 0.0F ? Phase.DISABLED : blocking ? Phase.BLOCKING
                : using ? Phase.RAISING : Phase.READY;
    }

    public static int blend(int from, int to, float amount) {
        float t = Math.max(0.0F, Math.min(1.0F, amount));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= Math.round(((from >>> shift) & 0xFF) * (1.0F - t)
                    + ((to >>> shift) & 0xFF) * t) << shift;
        }
        return result;
    }

    /**
     * Each channel becomes original*tint/255 with integer division, e.g. 0x80 with 0xFF stays
     * 0x80, and 0x80 with 0x80 gives 0x40.
     */
    public static int multiply(int original, int tint) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= (((original >>> shift) & 0xFF) * ((tint >>> shift) & 0xFF) / 255) << shift;
        }
        return result;
    }

    private ShieldStatusColors() {
    }
}
