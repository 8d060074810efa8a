/*
 * Render-state extension carrying the grounded flag and tumble angle.
 */
package eu.velredex.client.render;

public interface ItemPhysicsState { void pixo$grounded(boolean value); boolean pixo$grounded(); void pixo$tumble(float value); float pixo$tumble(); }
