// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;

/** The command completion list under the chat input. There are no commands here, so it never shows. */
public class CommandSuggestions {
    public boolean mouseClicked(MouseButtonEvent event) { return false; }
    public boolean mouseScrolled(double amount) { return false; }
}
