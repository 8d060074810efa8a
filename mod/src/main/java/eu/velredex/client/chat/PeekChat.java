/*
 * Chat is peeked only while the peek key is held and all conditions in allowed hold: chat and its
 * peek option on, a world loaded, no screen open and the window focused.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;

import net.minecraft.client.Minecraft;

/** Temporarily reveals hidden chat while the configured key is held. */
public final class PeekChat {
    private PeekChat() {}

    public static boolean visible() {
        Minecraft mc = Minecraft.getInstance();
        return allowed(PixoClient.on("chat"), PixoClient.bool("chat", "peek"),
                mc.level != null, mc.screen == null, mc.isWindowActive())
                && PixoKeys.held("peek_chat");
    }

    static boolean allowed(boolean chat, boolean enabled, boolean world,
            boolean noScreen, boolean windowActive) {
        return chat && enabled && world && noScreen && windowActive;
    }
}
