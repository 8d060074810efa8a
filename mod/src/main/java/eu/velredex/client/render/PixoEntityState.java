/*
 * Lets a render state carry a hitbox outline and a self flag through accessor pairs.
 */
package eu.velredex.client.render;

/** Render-extracted entity flags. */
public interface PixoEntityState {
    CustomHitboxes.Outline pixo$outline();
    void pixo$outline(CustomHitboxes.Outline value);
    boolean pixo$self();
    void pixo$self(boolean value);
}
