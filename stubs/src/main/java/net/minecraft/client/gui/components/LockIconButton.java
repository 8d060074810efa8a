// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A small square button. */
public class LockIconButton extends Button {
    public LockIconButton(int x, int y, OnPress onPress) { super(x, y, 20, 20, Component.empty(), onPress, DEFAULT_NARRATION); }
}
