// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

/** Takes chat from the server and puts it in the chat (or the overlay); messages held back wait in a queue. */
public class ChatListener {
    private final Deque<Runnable> delayed = new ArrayDeque<>();

    public void handleSystemMessage(Component message, boolean overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (overlay) mc.gui.setOverlayMessage(message, false);
        else mc.gui.getChat().addMessage(message, null, GuiMessageSource.SYSTEM, null);
    }

    /** Shows a player's message in the chat; true when it was shown. */
    public boolean showMessageToPlayer(ChatType.Bound type, PlayerChatMessage message, Component decorated, GameProfile profile, boolean secure, Instant time) {
        Minecraft.getInstance().gui.getChat().addMessage(decorated, null, GuiMessageSource.PLAYER, null);
        return true;
    }

    public long queueSize() { return delayed.size(); }
    public void acceptNextDelayedMessage() { Runnable next = delayed.poll(); if (next != null) next.run(); }
}
