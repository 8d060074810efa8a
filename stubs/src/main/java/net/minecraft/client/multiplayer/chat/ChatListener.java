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

    /** A player's message from the server, shown as "&lt;name&gt; text" with the name its chat type is bound to. */
    public void handlePlayerChatMessage(PlayerChatMessage message, GameProfile sender, ChatType.Bound type) {
        Component decorated = Component.literal("<").append(type.name()).append(Component.literal("> " + message.content()));
        showMessageToPlayer(type, message, decorated, sender, false, Instant.now());
    }

    /** Shows a player's message in the chat; true when it was shown. */
    public boolean showMessageToPlayer(ChatType.Bound type, PlayerChatMessage message, Component decorated, GameProfile profile, boolean secure, Instant time) {
        Minecraft.getInstance().gui.getChat().addMessage(decorated, null, GuiMessageSource.PLAYER, null);
        return true;
    }

    public long queueSize() { return delayed.size(); }
    public void acceptNextDelayedMessage() { Runnable next = delayed.poll(); if (next != null) next.run(); }
}
