package eu.velredex.client.performance;

/** Sign text beyond the chosen distance is not drawn, except while looking through a spyglass in first person. */
public final class SignTextPerformance {
    public static boolean hide(double distanceSquared, double limitSquared, boolean scoping) {
        // A limit of 0 or less disables the cut-off. Squares avoid a square root: 32 blocks is
        // 1024.
        return limitSquared > 0 && !scoping && distanceSquared > limitSquared;
    }
    private SignTextPerformance() {}
}
