// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * The GUI of the game: the HUD, the chat and the toasts. The open screen is the game's own
 * (Minecraft.screen / Minecraft.setScreen): screen() and setScreen(s) read and change that one state.
 */
public class Gui {
    public final Hud hud;
    private final ChatComponent chat;
    private final BossHealthOverlay bossOverlay;
    private final ToastManager toasts = new ToastManager();

    public Gui(Minecraft minecraft) {
        chat = new ChatComponent(minecraft);
        bossOverlay = new BossHealthOverlay(minecraft);
        hud = new Hud(minecraft, chat, bossOverlay);
    }

    public Screen screen() { return Minecraft.getInstance().screen; }
    /** Opens a screen; with none and no level the title screen opens. */
    public void setScreen(Screen screen) {
        if (screen == null && Minecraft.getInstance().level == null) screen = new TitleScreen();
        Minecraft.getInstance().setScreen(screen);
    }
    public ChatComponent getChat() { return chat; }
    public BossHealthOverlay getBossOverlay() { return bossOverlay; }
    public void setOverlayMessage(Component message, boolean animate) { hud.overlayMessage = message; }
    /** Subtitles are not shown (there are no sounds to caption). */
    public void extractDeferredSubtitles() {}

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(key -> key.identifier().withPrefix("mob_effect/")).orElse(Identifier.withDefaultNamespace("mob_effect/unknown"));
    }

    /** Game time in ticks (20 a second) from the wall clock; chat lines age by it. */
    static int ticks() { return (int) (System.currentTimeMillis() / 50); }

    /** One frame of the GUI: the HUD, the open screen (with the pointer in GUI pixels), then the toasts. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker tick) {
        hud.extractRenderState(graphics, tick);
        Screen screen = screen();
        if (screen != null) {
            Minecraft mc = Minecraft.getInstance();
            Window window = mc.getWindow();
            int x = (int) (mc.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
            int y = (int) (mc.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, x, y, tick.getRealtimeDeltaTicks());
        }
        toasts.extractRenderState(graphics);
    }
}
