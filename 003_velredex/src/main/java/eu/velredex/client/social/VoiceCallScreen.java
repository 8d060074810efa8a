/*
 * Modal for voice fallback and call settings, laid out in a 330×210 box that ModalMetrics
 * positions and scales. method_25426 builds toggles and call buttons from the current
 * VoiceFallback state and records its status text. method_25393 rebuilds the widgets through
 * method_41843 whenever that text changes. Closing only stamps closed, and later ticks wait for
 * the fade before switching to parent. Mouse events are mapped into the scaled, slid modal space
 * before widgets see them.
 */
package eu.velredex.client.social;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.ModalMetrics;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixelToggle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;
import eu.velredex.fabric.VoiceIntegration;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Voice call settings; closing returns to the parent screen instead of the world. */
public final class VoiceCallScreen extends class_437 {
    private final class_437 parent;
    /**
     * Status text at the last init, compared on each tick to detect a change in the call.
     */
    private String state = "";
    private int x;
    private int y;
    private float scale = 1F;
    private final long entered = System.nanoTime();
    /**
     * 0 while open, otherwise the nanoTime of the first close request.
     */
    private long closed;

    public VoiceCallScreen(class_437 parent) {
        super(class_2561.method_43470("Velredex Voice"));
        this.parent = parent;
    }

    @Override protected void method_25426() {
        // Widget positions below are in unscaled modal space; render and scaled apply scale.
        ModalMetrics metrics = ModalMetrics.of(field_22789, field_22790, 330, 210);
        x = metrics.left();
        y = metrics.top();
        scale = metrics.scale();
        state = VoiceFallback.status();
        // The close button goes through method_25419, so it starts the fade rather than leaving at
        // once.
        method_37063(new PixelIconButton(x + 298, y + 7, 24, 22, "Close",
                PixelIconButton.Icon.CLOSE, this::method_25419));
        ClientConfig.Profile profile = PixoClient.config().profile();
        // Both toggles write straight into the profile and save asynchronously.
        method_37063(new PixelToggle(x + 12, y + 85, 306, 22, "Proximity fallback",
                () -> profile.voiceFallback, () -> {
                    profile.voiceFallback = !profile.voiceFallback;
                    PixoClient.saveAsync(null);
                }));
        method_37063(new PixelToggle(x + 12, y + 113, 306, 22, "Allow friend calls",
                () -> profile.voiceCalls, () -> {
                    profile.voiceCalls = !profile.voiceCalls;
                    // Turning friend calls off also ends any current call.
                    if (!profile.voiceCalls) {
                        VoiceFallback.hangup();
                    }
                    PixoClient.saveAsync(null);
                }));
        // Accept appears only for an incoming call. The right button then reads Decline, otherwise
        // Hang up, and it is active only while hasCall holds.
        if (VoiceFallback.incoming()) {
            method_37063(new PixelButton(x + 12, y + 150, 145, 24, "Accept", true,
                    VoiceFallback::accept).icon("accept"));
        }

        method_37063(new PixelButton(x + 173, y + 150, 145, 24,
                VoiceFallback.incoming() ? "Decline" : "Hang up", false,
                VoiceFallback::hangup).icon("cancel")).field_22763 = VoiceFallback.hasCall();
        method_37063(new PixelButton(x + 12, y + 180, 306, 20,
                "Microphone / push-to-talk settings", false,
                () -> openSettings(this)).icon("settings"));
    }

    private static void openSettings(class_437 parent) {
        VoiceIntegration.open(parent);
    }

    /**
     * Opens over 220 ms and closes over 160 ms. The same value drives the backdrop alpha, the 8 px
     * slide and the opacity.
     */
    private float progress() {
        if (!MenuEffects.animated()) {
            return closed == 0L ? 1F : 0F;
        }

        return closed == 0L ? Transition.ease(Math.clamp((System.nanoTime() - entered) / 2.2e8F, 0F, 1F))
                : 1F - Transition.ease(Math.clamp((System.nanoTime() - closed) / 1.6e8F, 0F, 1F));
    }

    /**
     * While closing, waits until progress reaches 0 and then shows parent. While open, a changed
     * status rebuilds the widgets, which also refreshes state.
     */
    @Override public void method_25393() {
        if (closed != 0L) {
            if (progress() <= 0F) {
                field_22787.method_1507(parent);
            }
            return;
        }

        if (!state.equals(VoiceFallback.status())) {
            method_41843();
        }
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        UiTheme.sync();
        float p = progress();
        // (int) (38 * p) << 24 gives a black fill with alpha from 0 to 38; at p 0.5 the alpha is
        // 19.
        g.method_25294(0, 0, field_22789, field_22790, (int) (38 * p) << 24);
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(0F, (1F - p) * 8F);
        float opacity = UiOpacity.push(g, p);
        UiTheme.window(g, x, y, 330, 210);
        PixelStyle.text(g, "Velredex Voice", x + 12, y + 13, PixelStyle.WHITE);
        PixelStyle.text(g, TextCache.trim(field_22793, VoiceFallback.status(), 306), x + 12,
                y + 43, PixelStyle.GOLD);
        // Shows the friend whose UUID string equals VoiceFallback.peer(); with no match, the
        // nearby-players text is used.
        String name = AccountService.state().friends().stream()
                .filter(f -> f.uuid().toString().equals(VoiceFallback.peer()))
                .map(AccountService.Friend::name).findFirst()
                .orElse("Same server, nearby Velredex players");
        PixelStyle.text(g, TextCache.trim(field_22793, name, 306), x + 12, y + 63,
                PixelStyle.MUTED);
        // Widgets are drawn inside the scaled, slid matrix, so the mouse is mapped the same way as
        // in scaled().
        super.method_25394(g, (int) (mx / scale), (int) (my / scale - (1F - p) * 8F),
                delta);
        UiOpacity.pop(g, opacity);
        g.method_51448().popMatrix();
    }

    @Override public boolean method_25421() {
        return false;
    }

    /**
     * Only the first request sets closed, so repeated requests keep the original fade start.
     */
    @Override public void method_25419() {
        if (closed == 0L) {
            closed = System.nanoTime();
        }
    }

    @Override public boolean method_25402(class_11909 event, boolean twice) {
        // Once closing, clicks are consumed without reaching the widgets.
        return closed != 0L || super.method_25402(scaled(event), twice);
    }

    @Override public boolean method_25406(class_11909 event) {
        return super.method_25406(scaled(event));
    }

    /**
     * Draws nothing; method_25394 paints its own dimmed fill.
     */
    @Override public void method_25420(class_332 g, int x, int y, float delta) {
    }

    /** Maps a screen-space mouse event into the scaled and slid modal space. */
    private class_11909 scaled(class_11909 event) {
        // Divides by scale, then removes the current slide. With scale 2 and progress 1, a click
        // at (200, 100) becomes (100, 50).
        return new class_11909(event.comp_4798() / scale,
                event.comp_4799() / scale - (1F - progress()) * 8F, event.comp_4800());
    }
}
