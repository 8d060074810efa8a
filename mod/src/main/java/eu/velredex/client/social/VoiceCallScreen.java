/*
 * Modal that shows the proximity voice fallback status and the current call, with toggles and call
 * buttons. init lays out the widgets from VoiceFallback's state. tick rebuilds them whenever the
 * status text changes, so Accept and Hang up follow the call. Closing only starts a fade, and the
 * parent screen comes back once the fade ends. While fading, the pose is scaled and slid down by
 * up to 8 units, and mouse events are mapped back through the same transform.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class VoiceCallScreen extends Screen {
    private final Screen parent;
    /**
     * The status text at the last layout, compared in tick to decide when to rebuild.
     */
    private String state = "";
    private int x;
    private int y;
    /**
     * Widget coordinates are in unscaled modal units; this factor maps them to the screen.
     */
    private float scale = 1;
    private final long entered = System.nanoTime();
    /**
     * nanoTime of the first onClose, which starts the fade-out; zero while the modal is open.
     */
    private long closed;

    public VoiceCallScreen(Screen parent) {
        super(Component.literal("Velredex Voice"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The 330x210 modal is placed by ModalMetrics, and every widget below is offset from its
        // top-left corner.
        var metrics = ModalMetrics.of(width, height, 330, 210);
        x = metrics.left();
        y = metrics.top();
        scale = metrics.scale();
        state = VoiceFallback.status();
        addRenderableWidget(new PixelIconButton(x + 298, y + 7, 24, 22, "Close", PixelIconButton.Icon.CLOSE, this::onClose));
        ClientConfig.Profile profile = PixoClient.config().profile();
        addRenderableWidget(new PixelToggle(x + 12, y + 85, 306, 22, "Proximity fallback",
                () -> profile.voiceFallback, () -> {
                    profile.voiceFallback = !profile.voiceFallback;
                    PixoClient.saveAsync(null);
                }));
        addRenderableWidget(new PixelToggle(x + 12, y + 113, 306, 22, "Allow friend calls",
                () -> profile.voiceCalls, () -> {
                    profile.voiceCalls = !profile.voiceCalls;
                    // Turning calls off also ends any active call.
                    if (!profile.voiceCalls) {
                        VoiceFallback.hangup();
                    }
                    PixoClient.saveAsync(null);
                }));
        // Accept exists only for an incoming call. The right-hand button declines or hangs up, and
        // it is disabled when there is no call.
        if (VoiceFallback.incoming()) {
            addRenderableWidget(new PixelButton(x + 12, y + 150, 145, 24, "Accept", true, VoiceFallback::accept)
                    .icon("accept"));
        }
        addRenderableWidget(new PixelButton(x + 173, y + 150, 145, 24, VoiceFallback.incoming() ? "Decline"
                : "Hang up", false, VoiceFallback::hangup).icon("cancel"))
                .active = VoiceFallback.hasCall();
        addRenderableWidget(new PixelButton(x + 12, y + 180, 306, 20, "Microphone / push-to-talk settings", false,
                () -> openSettings(this)).icon("settings"));
    }

    private static void openSettings(Screen parent) {
        VoiceIntegration.open(parent);
    }

    /**
     * Fades in over 220 ms and out over 160 ms; without animations it jumps straight to 1 or 0.
     */
    private float progress() {
        if (!MenuEffects.animated()) {
            return closed == 0L ? 1F : 0F;
        }
        return closed == 0L
                ? Transition.ease(Math.clamp((System.nanoTime() - entered) / 220_000_000F, 0F, 1F))
                : 1F - Transition.ease(Math.clamp((System.nanoTime() - closed) / 160_000_000F, 0F, 1F));
    }

    @Override
    public void tick() {
        // While closing, status changes are ignored, and the parent is restored once the fade
        // reaches zero.
        if (closed != 0L) {
            if (progress() <= 0F) {
                minecraft.setScreen(parent);
            }
            return;
        }
        if (!state.equals(VoiceFallback.status())) {
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        UiTheme.sync();
        var p = progress();
        // The backdrop alpha is 38 × p moved into the alpha byte; at p = 1 that gives 0x26000000.
        g.fill(0, 0, width, height, (int) (38F * p) << 24);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.pose().translate(0F, (1F - p) * 8F);
        var opacity = UiOpacity.push(g, p);
        UiTheme.window(g, x, y, 330, 210);
        PixelStyle.text(g, "Velredex Voice", x + 12, y + 13, PixelStyle.WHITE);
        PixelStyle.text(g, TextCache.trim(font, VoiceFallback.status(), 306), x + 12, y + 43, PixelStyle.GOLD);
        var name = AccountService.state().friends().stream()
                .filter(f -> f.uuid().toString().equals(VoiceFallback.peer())).map(f -> f.name()).findFirst()
                .orElse("Same server, nearby Velredex players");
        PixelStyle.text(g, TextCache.trim(font, name, 306), x + 12, y + 63, PixelStyle.MUTED);
        // Mouse coordinates are mapped into layout space by dividing by scale and then removing
        // the slide; at scale 0.5 and p = 0.5, a screen y of 200 becomes 400 − 4 = 396.
        super.extractRenderState(g, (int) (mx / scale), (int) (my / scale - (1F - p) * 8F), delta);
        UiOpacity.pop(g, opacity);
        g.pose().popMatrix();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (closed == 0L) {
            closed = System.nanoTime();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        // Once closing has started, clicks are swallowed so no button fires during the fade.
        return closed != 0L || super.mouseClicked(new MouseButtonEvent(e.x() / scale,
                e.y() / scale - (1F - progress()) * 8F, e.buttonInfo()), twice);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        return super.mouseReleased(new MouseButtonEvent(e.x() / scale,
                e.y() / scale - (1F - progress()) * 8F, e.buttonInfo()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {
    }
}
