// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
