/*
 * Exposes a packed integer tint through pixo$tint on implementing types.
 */
package eu.velredex.client.cosmetics;

public interface CosmeticTint {
    int pixo$tint();
}
