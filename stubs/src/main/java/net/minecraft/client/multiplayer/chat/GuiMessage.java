// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/** A chat message as the chat keeps it: when it came (gui ticks), its text and where it came from. */
public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
    /** The message wrapped to the width. */
    public List<FormattedCharSequence> splitLines(Font font, int width) { return ComponentRenderUtils.wrapComponents(content, width, font); }

    /** One wrapped line of a message; the last line of a message ends the entry. */
    public record Line(int addedTime, FormattedCharSequence content, GuiMessageTag tag, boolean endOfEntry) {}
}
