// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.food;

/** What eating an item gives. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {}
