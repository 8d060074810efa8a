package eu.velredex.client.performance;

/**
 * Flag on a render state marking that only its name is drawn.
 */
public interface OcclusionState {
    boolean pixo$nameOnly();
    void pixo$nameOnly(boolean nameOnly);
}
