/*
 * Shows a six-slot radial menu of assigned emotes and plays the one under the pointer when the
 * emote key or a mouse button is released or clicked. The system cursor is hidden and centred on
 * open, and a crosshair sprite drawn at the tracked pointer stands in for it until removed() shows
 * the cursor again. Slot geometry comes from the static position() and hit() pair, which drawSlot
 * and rendering share. Every exit path goes through finish(), which closes the screen once and
 * plays only when asked to select.
 */
package eu.velredex.client.emotes;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.cosmetics.AssetDescriptor;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;
import eu.velredex.fabric.SdlInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.sdl.SDLMouse;

public final class EmoteWheelScreen extends Screen {
    /**
     * Each pair is a slot centre in units of step, starting at the top and going clockwise round a
     * hexagon.
     */
    private static final int[][] OFFSETS = {{0, -2}, {2, -1}, {2, 1}, {0, 2}, {-2, 1}, {-2, -1}};
    private final EmotePreview[] previews = {new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview()};
    /**
     * Slot index under the pointer, or -1 when no slot is hovered; finish() reads it to pick the
     * emote.
     */
    private int hovered = -1;
    /**
     * Guards finish() so the first of key release, click, tick or onClose wins and later calls do
     * nothing.
     */
    private boolean completed;
    private double pointerX;
    private double pointerY;

    public EmoteWheelScreen() {
        super(Component.literal("Emote Wheel"));
    }

    @Override
    protected void init() {
        // The pointer starts at the screen centre to match the cursor warp below.
        pointerX = width / 2.0;
        pointerY = height / 2.0;
        Window window = minecraft.getWindow();

        SDLMouse.SDL_HideCursor();
        SDLMouse.SDL_WarpMouseInWindow(
                window.handle(),
                window.getScreenWidth() / 2.0F,
                window.getScreenHeight() / 2.0F
        );
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public static int[] position(int slot, int width, int height) {
        // Slot side is a seventh of the width or a fifth of the height, clamped to 38..70; at
        // 854x480 that gives min(122, 96) = 96, then 70.
        int size = Math.min(70, Math.max(38, Math.min(width / 7, height / 5)));
        int cx = width / 2;
        int cy = height / 2;
        // Half of size plus a 12 px gap, so neighbouring offsets two units apart leave that gap;
        // at size 70, step is 41, and slot 0 lands at x 392, y 123.
        int step = (size + 12) / 2;
        return new int[]{cx + OFFSETS[slot][0] * step - size / 2, cy + OFFSETS[slot][1] * step - size / 2, size};
    }

    public static int hit(double x, double y, int width, int height) {
        // Returns the first slot whose square contains the point, with the right and bottom edges
        // excluded.
        for (int i = 0; i < 6; i++) {
            int[] r = position(i, width, height);
            if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[2]) return i;
        }
        return -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.sync();
        MenuEffects.blur(g, delta);
        g.fill(0, 0, width, height, 0x88000000);
        pointerX = mouseX;
        pointerY = mouseY;
        hovered = hit(mouseX, mouseY, width, height);
        for (int i = 0; i < 6; i++) drawSlot(g, i, position(i, width, height), i == hovered, previews[i]);
        // The title sits 17 px above the top slot but never higher than y 8.
        g.centeredText(font, "EMOTES", width / 2, Math.max(8, position(0, width, height)[1] - 17), PixelStyle.WHITE);
        // The size expression repeats position()'s formula so the hint sits two slot sizes below
        // centre, capped 25 px above the bottom.
        g.centeredText(font, "Release " + PixoKeys.label("emotes") + " or click to play", width / 2, Math.min(height - 25, height / 2 + Math.min(70, Math.max(38, Math.min(width / 7, height / 5))) * 2), PixelStyle.WHITE);
        g.centeredText(font, "Assign slots in Locker > Emotes", width / 2, height - 14, PixelStyle.MUTED);
        // The crosshair is 15 px square, so offsetting by 7 centres it on the pointer the hidden
        // cursor would have shown.
        g.blitSprite(
                RenderPipelines.CROSSHAIR,
                Identifier.withDefaultNamespace("hud/crosshair"),
                (int) pointerX - 7,
                (int) pointerY - 7,
                15,
                15
        );
    }

    public static void drawSlot(GuiGraphicsExtractor g, int i, int[] r, boolean hovered, EmotePreview preview) {
        Font font = Minecraft.getInstance().font;
        String id = Emotes.slot(i);
        AssetDescriptor d = CosmeticAssetManager.descriptor(id);
        boolean owns = AccountService.usable(id);
        UiTheme.button(g, r[0], r[1], r[2], r[2], hovered, hovered, true);
        PixelStyle.box(g, r[0] + 3, r[1] + 3, r[2] - 6, r[2] - 18, PixelStyle.PANEL, PixelStyle.LINE);
        if (d != null && owns) {
            // The preview's area is inset by 4 px and leaves 20 px at the bottom for the name
            // label.
            preview.draw(g, id, r[0] + 4, r[1] + 4, r[2] - 8, r[2] - 20);
            String label = owns ? d.name() : "Not owned";
            g.pose().pushMatrix();
            g.pose().translate(r[0] + r[2] / 2.0F, r[1] + r[2] - 11);
            // Text is drawn at 0.75 scale, so the trim width is divided by 0.75: a 70 px slot
            // allows (64) / 0.75 = 85 unscaled pixels.
            g.pose().scale(0.75F, 0.75F);
            g.centeredText(font, TextCache.trim(font, label, (int) ((r[2] - 6) / 0.75F)), 0, 0, PixelStyle.WHITE);
            g.pose().popMatrix();
        } else {
            g.centeredText(font, "+", r[0] + r[2] / 2, r[1] + r[2] / 2 - 8, PixelStyle.MUTED);
            g.centeredText(font, "Empty", r[0] + r[2] / 2, r[1] + r[2] - 12, PixelStyle.WHITE);
        }
        g.text(font, String.valueOf(i + 1), r[0] + 5, r[1] + 5, PixelStyle.WHITE, true);
    }

    public void finish(boolean select) {
        if (completed) return;
        completed = true;
        // The hovered slot is read before the screen closes; an unhovered wheel yields an empty
        // id, which the check below never plays.
        String id = hovered < 0 ? "" : Emotes.slot(hovered);
        minecraft.gui.setScreen(null);
        // Playing also needs a focused window and ownership, checked again at the moment of
        // selection.
        if (select && minecraft.isWindowActive() && !id.isEmpty() && AccountService.usable(id))
            Emotes.play(id);
    }

    @Override
    public void onClose() { finish(false); }

    @Override
    public boolean keyReleased(KeyEvent e) {
        if (PixoKeys.matches("emotes", e.key(), e.keycode())) {
            finish(true);
            return true;
        }
        // All key releases are consumed, not only the emote key.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.key() == 41) finish(false);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        hovered = hit(e.x(), e.y(), width, height);
        // A button that legacyMouse maps to 0 plays the hovered emote, one mapped to 1 cancels,
        // and others are consumed with no effect.
        if (SdlInput.legacyMouse(e.button()) == 0) finish(true);
        else if (SdlInput.legacyMouse(e.button()) == 1) finish(false);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (PixoKeys.mouse("emotes", e.button())) finish(true);
        return true;
    }

    @Override
    public void tick() {
        // Closes without playing if the player is gone, the window loses focus, or the emotes
        // feature is switched off.
        if (minecraft.player == null || !minecraft.isWindowActive() || !PixoClient.on("emotes")) finish(false);
    }

    @Override
    public void removed() { SDLMouse.SDL_ShowCursor(); }
}
