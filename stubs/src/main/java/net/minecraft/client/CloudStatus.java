// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
