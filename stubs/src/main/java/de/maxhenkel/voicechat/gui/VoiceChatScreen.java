// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice chat screen; without a voice chat server it only says so. */
public class VoiceChatScreen extends Screen {
    public VoiceChatScreen() { super(Component.literal("Voice Chat")); }

    /**
     * This stub draws only the title and a not-connected line, while Simple Voice Chat's screen
     * holds the voice chat buttons.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, height / 2 - 20, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal("Not connected to a voice chat server"), width / 2, height / 2, 0xFFA0A0A0);
    }
}
