/*
 * Opens voice chat: starts onboarding with the parent screen while onboarding is active, otherwise
 * shows the voice chat screen.
 */
package eu.velredex.fabric;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.onboarding.OnboardingManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class VoiceIntegration {
    public static void open(Screen parent) {
        if (OnboardingManager.isOnboarding()) OnboardingManager.startOnboarding(parent);
        else Minecraft.getInstance().setScreen(new VoiceChatScreen());
    }
}
