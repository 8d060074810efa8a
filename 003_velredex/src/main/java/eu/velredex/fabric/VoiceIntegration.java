package eu.velredex.fabric;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.onboarding.OnboardingManager;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Opens the Simple Voice Chat screen, or its onboarding while that is still pending. */
public final class VoiceIntegration {
    public static void open(class_437 parent) {
        // While onboarding is pending, it is shown with the parent screen.
        if (OnboardingManager.isOnboarding()) OnboardingManager.startOnboarding(parent);
        else class_310.method_1551().method_1507(new VoiceChatScreen());
    }
}
