// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.entity;

public class SignText {
}
