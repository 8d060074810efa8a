// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.gui.onboarding;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The first-run setup of voice chat; the stand-in's setup counts as done. */
public final class OnboardingManager {
    /**
     * This is never set false here, so isOnboarding is always false; Simple Voice Chat keeps this
     * state in its client config.
     */
    private static boolean finished = true;

    public static boolean isOnboarding() { return !finished; }
    /** Runs the setup, which here has nothing to ask: it ends at once and opens the voice chat screen. */
    public static void startOnboarding(Screen parent) { finished = true; Minecraft.getInstance().setScreen(new VoiceChatScreen()); }
    private OnboardingManager() {}
}
