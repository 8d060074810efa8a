/*
 * Draws the startup loading overlay: a backdrop, a progress bar and the wordmark, which fade out
 * as the screen beneath is revealed once loading has finished. register loads the wordmark image
 * into the LOGO texture that render blits. Each render call draws one frame. The instance keeps
 * the last displayed progress, the time of the previous frame and whether completion has begun.
 * This lets the bar ease smoothly and never move backwards, and on completion it runs the bar to
 * full before LoadingAnimation reports the end and the overlay is cleared.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.NativeImage;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class PixoLoading {
    private static final Identifier LOGO =
        Identifier.fromNamespaceAndPath("velredex", "startup_wordmark");
    /**
     * progress is the bar value last shown, from 0 to 1. completionProgress is the value at the
     * moment completion began.
     */
    private float progress, completionProgress;
    private boolean completing;
    /**
     * A value of zero means no frame has been drawn yet, so the first delta is 0.
     */
    private long previous;
    public static void register(TextureManager textures) {
        MenuBackdrop.registerClassic(textures);
        try (InputStream input = PixoLoading.class
                .getResourceAsStream("/assets/velredex/textures/wordmark.png")) {
            // A missing resource becomes an IOException, so both failures surface as the same
            // IllegalStateException.
            if (input == null) throw new IOException("Missing Velredex wordmark");
            textures.register(LOGO, new DynamicTexture(() -> "Velredex startup wordmark", NativeImage.read(input)));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load Velredex startup artwork", exception);
        }
    }
    public static boolean animated() {
        ClientConfig config = PixoClient.config();
        // && binds tighter than ||. A null config counts as animated; otherwise both profile flags
        // must be set.
        return config == null || config.profile().animations && config.profile().startupAnimation;
    }
    public void render(GuiGraphicsExtractor g, float reported, long finishedAt, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = Util.getMillis();
        // A negative finishedAt means loading is still running, which gives finishedFor = -1.
        long finishedFor = finishedAt < 0 ? -1 : now - finishedAt;
        boolean animate = animated();
        float reveal = LoadingAnimation.reveal(finishedFor, animate);
        // The frame time is capped at 0.1 s, so a stall does not make the easing jump.
        double delta = previous == 0 ? 0 : Math.min(0.1, (now - previous) / 1000.0);
        previous = now;
        // Clears to a solid color only when no level is loaded.
        if (minecraft.level == null) g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xff080610);
        final float displayed;
        if (finishedFor >= 0) {
            // On the first finished frame, records the starting point and plays the ready sound
            // once.
            if (!completing) {
                completing = true;
                completionProgress = progress;
                UiSounds.ready();
            }
            // Run the bar to full over 100 ms once loading has finished
            displayed = animate ? completionProgress + (1 - completionProgress)
                * Math.min(1, finishedFor/100f) : 1;
            progress = displayed;
        } else {
            // Ease towards the reported progress without ever moving backwards
            float target = Math.max(this.progress, Math.max(0, Math.min(1, reported)));
            displayed = animate ? progress + (target - progress)
                * (float)(1-Math.exp(-delta * 12)) : target;
            progress = displayed;
        }
        // The real screen is drawn beneath at the reveal opacity. Until then only the deferred
        // subtitles are extracted.
        if (reveal > 0 && minecraft.screen != null) {
            float old = UiOpacity.push(g, reveal);
            minecraft.screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, partialTick);
            UiOpacity.pop(g, old);
        } else minecraft.gui.extractDeferredSubtitles();
        // Starts a new stratum so the overlay draws above the screen beneath it.
        g.nextStratum();
        float scale = MenuBackdrop.scale(g.guiWidth(), g.guiHeight());
        // The layout works in scaled units, matching the pose scale applied just below.
        int width = (int)(g.guiWidth() / scale), height = (int)(g.guiHeight() / scale);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        float old = UiOpacity.push(g, 1 - reveal);
        MenuBackdrop.render(g, width, height, MenuBackdrop.time());
        UiOpacity.pop(g, old);
        // The bar fades three times faster than the backdrop and is gone at a reveal of 1/3.
        old = UiOpacity.push(g, Math.max(0, 1 - reveal * 3));
        int barX = width / 2 - 91, barY = height / 2 + 42;
        if (UiTheme.classic()) {
            PixelStyle.box(g, barX - 10, barY, 204, 11, 0xff202024, 0xff101014);
            // The classic bar has up to 20 blocks, 9 px wide and spaced 10 px: progress 0.57 fills
            // 11 of them.
            int filled = Math.min(20, (int)(Math.max(0, progress) * 20));
            for (int block = 0; block < filled; ++block)
                g.fill(barX - 8 + block * 10, barY + 2, barX + 1 + block * 10, barY + 9, 0xff943be8);
        } else {
            PixelStyle.box(g, barX - 2, barY - 2, 186, 12, 0xff100a19, PixelStyle.LINE);
            // The modern bar fills 180 px at full progress: 0.5 fills 90.
            int filled = Math.round(180f * progress);
            if (filled > 0) {
                g.fillGradient(barX + 1, barY + 1, barX + 1 + filled, barY + 7, PixelStyle.YELLOW, PixelStyle.GOLD);
                g.fill(barX + 1, barY + 1, barX + 1 + filled, barY + 2, 0xfffbf8ff);
            }
        }
        UiOpacity.pop(g, old);
        float logoOpacity = 1 - reveal;
        int logoY = height / 2 - 50;
        int logoWidth = 210;
        old = UiOpacity.push(g, logoOpacity);
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, width / 2 - logoWidth / 2, logoY, 0, 0, logoWidth, Branding.wordmarkHeight(logoWidth), 283, 75, 283, 75);
        UiOpacity.pop(g, old);
        g.pose().popMatrix();
        // Once LoadingAnimation reports the end, the overlay is cleared.
        if (LoadingAnimation.finished(finishedFor, animate)) minecraft.setOverlay(null);
    }
}
