package eu.velredex.client.render;

/** Pure model-bounding-box geometry used for ground placement. */
public final class ItemPose {
    /**
     * Half-height of the box after roll about Y, then pitch about X. With pitch 0 this is halfY;
     * with pitch 90° and roll 0 it is halfZ.
     */
    public static double verticalExtent(double halfX, double halfY, double halfZ, double pitch, double roll) {
        double sinPitch = Math.sin(pitch), cosPitch = Math.cos(pitch);
        double sinRoll = Math.sin(roll), cosRoll = Math.cos(roll);
        return Math.abs(sinPitch * sinRoll) * halfX
                + Math.abs(cosPitch) * halfY
                + Math.abs(sinPitch * cosRoll) * halfZ;
    }

    /** Exponentially eases toward the nearest quarter turn for volumetric models, or the nearest full turn otherwise. */
    public static float settle(float angle, float deltaTicks) { return settle(angle, deltaTicks, true); }
    public static float settle(float angle, float deltaTicks, boolean volume) {
        // For example, a volumetric 100° targets 90°, and a flat 200° targets 360°.
        float target = Math.round(angle / (volume ? 90F : 360F)) * (volume ? 90F : 360F);
        // Each tick closes about a third of the gap. Negative delta does nothing.
        return angle + (target - angle) * (1F - (float) Math.exp(-Math.max(0F, deltaTicks) * .4));
    }

    private ItemPose() { }
}
