// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat history: every message (newest first) and its wrapped lines (newest first). Draws the lines of one page
 * up from 40 pixels above the bottom, at the chat scale and line spacing of the options; in the background a line is
 * left out 200 ticks (10 s) after it arrived.
 */
public class ChatComponent {
    private static final int WIDTH = 320;
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public enum DisplayMode {
        BACKGROUND(false), FOREGROUND(true);
        public final boolean foreground;
        DisplayMode(boolean foreground) { this.foreground = foreground; }
    }

    public ChatComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public void addClientSystemMessage(Component message) { addMessage(message, null, null, null); }
    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        addMessageToQueue(new GuiMessage((int) (System.currentTimeMillis() / 50), message, signature, source, tag));
    }
    /** A new message: into the history and onto the screen. */
    private void addMessageToQueue(GuiMessage message) {
        allMessages.addFirst(message);
        addMessageToDisplayQueue(message);
    }
    private void addMessageToDisplayQueue(GuiMessage message) {
        List<FormattedCharSequence> lines = message.splitLines(minecraft.font, (int) Math.floor(WIDTH / getScale()));
        for (int i = 0; i < lines.size(); i++) trimmedMessages.addFirst(new GuiMessage.Line(message.addedTime(), lines.get(i), message.tag(), i == lines.size() - 1));
        if (chatScrollbarPos > 0) chatScrollbarPos += lines.size();
    }
    /** Wraps every message again (after a font or size change). */
    public void rescaleChat() {
        trimmedMessages.clear();
        chatScrollbarPos = 0;
        for (GuiMessage message : allMessages.reversed()) addMessageToDisplayQueue(message);
    }
    public void scrollChat(int lines) { chatScrollbarPos = Math.clamp(chatScrollbarPos + lines, 0, Math.max(0, trimmedMessages.size() - getLinesPerPage())); }
    public int getLinesPerPage() { return 10; }

    /** Empties the chat (the stand-in keeps no history of sent messages to clear with it). */
    public void clearMessages(boolean history) {
        allMessages.clear();
        trimmedMessages.clear();
        chatScrollbarPos = 0;
    }

    /** Hands the clickable parts of the shown lines to the collector; the stand-in's chat lines have none. */
    public void captureClickableText(ActiveTextCollector collector, int height, int ticks, boolean focused) { }
    public double getScale() { return minecraft.options.chatScale().get(); }

    /** Draws the chat in front (focused: every line of the page) or behind (lines fade after 200 ticks). */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int ticks, int mouseX, int mouseY, boolean focused, boolean cursor) {
        extractRenderState(graphics, font, ticks, mouseX, mouseY, focused ? DisplayMode.FOREGROUND : DisplayMode.BACKGROUND, cursor);
    }
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int ticks, int mouseX, int mouseY, DisplayMode mode, boolean cursor) {
        float scale = (float) getScale();
        double spacing = minecraft.options.chatLineSpacing().get();
        int bottom = (int) Math.floor((graphics.guiHeight() - 40) / scale), step = (int) (9.0 * (spacing + 1.0)), offset = (int) Math.round(8.0 * (spacing + 1.0) - 4.0 * spacing);
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        for (int i = 0; i < getLinesPerPage() && i + chatScrollbarPos < trimmedMessages.size(); i++) {
            GuiMessage.Line line = trimmedMessages.get(i + chatScrollbarPos);
            if (!mode.foreground && ticks - line.addedTime() >= 200) continue;
            graphics.text(font, line.content(), 4, bottom - i * step - offset, 0xFFFFFFFF, true);
        }
        graphics.pose().popMatrix();
    }
}
