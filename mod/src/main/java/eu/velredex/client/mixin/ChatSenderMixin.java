/*
 * Sets ChatHeads state for the length of vanilla chat handling, so code run during a message knows
 * its context. ChatHeads.serverSystem holds the overlay flag while a system message is handled,
 * and ChatHeads.sender holds the sender UUID while a player message is shown.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;

import eu.velredex.client.render.ChatHeads;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChatListener.class)
public class ChatSenderMixin {
    @WrapMethod(method = "handleSystemMessage")
    private void system(Component message, boolean overlay, Operation<Void> original) {
        // The old value is restored in finally, so nested handling and exceptions leave the flag
        // as it was.
        boolean previous = ChatHeads.serverSystem;
        ChatHeads.serverSystem = overlay;
        try {
            original.call(message, overlay);
        } finally {
            ChatHeads.serverSystem = previous;
        }
    }

    @WrapMethod(method = "showMessageToPlayer")
    private boolean sender(ChatType.Bound type, PlayerChatMessage message, Component decorated, GameProfile profile, boolean secure, Instant time, Operation<Boolean> original) {
        // Saved and restored the same way, so the sender never leaks into later messages.
        UUID previous = ChatHeads.sender;
        ChatHeads.sender = message.sender();
        try {
            return original.call(type, message, decorated, profile, secure, time);
        } finally {
            ChatHeads.sender = previous;
        }
    }
}
