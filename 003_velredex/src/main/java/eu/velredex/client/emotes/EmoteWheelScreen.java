/*
 * Shows six emote slots arranged as a hexagon around the screen centre, with the system cursor
 * hidden and a crosshair drawn at the pointer. Each frame recomputes the hovered slot. Releasing
 * the emote key or its mouse button, or a left-click, calls finish(true). Escape, right-click,
 * close, or a failed tick check call finish(false). finish acts only once: it closes the screen
 * and plays the hovered slot's emote if the slot is set, usable, and a further client check
 * passes. The static layout, hit test and slot drawing are shared with the slot-assignment screen.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.cosmetics.AssetDescriptor;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Six-slot emote picker that plays the hovered emote when the emote key is released. */
public final class EmoteWheelScreen extends class_437 {
    /**
     * Offsets are in units of half the slot step, clockwise from the top: top, upper right, lower
     * right, bottom, lower left, upper left.
     */
    private static final int[][] OFFSETS = {{0, -2}, {2, -1}, {2, 1}, {0, 2}, {-2, 1}, {-2, -1}};
    private final EmotePreview[] previews = {new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview()};
    private int hovered = -1;
    private boolean completed;
    private double pointerX, pointerY;

    public EmoteWheelScreen() { super(class_2561.method_43470("Emote Wheel")); }

    @Override protected void method_25426() {
        // The pointer starts at the centre, which lies inside no slot, so nothing is hovered until
        // the mouse moves.
        pointerX = field_22789 / 2.0; pointerY = field_22790 / 2.0;
        class_1041 window = field_22787.method_22683();
        // The cursor stays hidden until the screen is removed, when it is set back to normal.
        GLFW.glfwSetInputMode(window.method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        GLFW.glfwSetCursorPos(window.method_4490(), window.method_4480() / 2.0, window.method_4507() / 2.0);
    }

    @Override public boolean method_25421() { return false; }

    public static int[] position(int slot, int width, int height) {
        // Size is the smaller of width/7 and height/5, clamped to 38..70. For 854x480 that is
        // min(122, 96) = 96, clamped to 70, giving spacing (70 + 12)/2 = 41.
        int size = Math.min(70, Math.max(38, Math.min(width / 7, height / 5)));
        int centerX = width / 2, centerY = height / 2, spacing = (size + 12) / 2;
        // Returns the top-left x, the top-left y and the side length. For slot 0 at 854x480: x =
        // 427 - 35 = 392 and y = 240 - 2*41 - 35 = 123.
        return new int[]{centerX + OFFSETS[slot][0] * spacing - size / 2, centerY + OFFSETS[slot][1] * spacing - size / 2, size};
    }

    public static int hit(double x, double y, int width, int height) {
        for (int i = 0; i < 6; i++) {
            int[] slot = position(i, width, height);
            // Bounds are half-open on the right and bottom, and the first slot in index order that
            // contains the point wins.
            if (x >= slot[0] && y >= slot[1] && x < slot[0] + slot[2] && y < slot[1] + slot[2]) return i;
        }
        return -1;
    }

    @Override public void method_25394(class_332 graphics, int mx, int my, float delta) {
        UiTheme.sync();
        MenuEffects.blur(graphics, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        // Pointer and hover follow the mouse each frame, and finish reads this hover value.
        pointerX = mx; pointerY = my; hovered = hit(mx, my, field_22789, field_22790);
        for (int i = 0; i < 6; i++) drawSlot(graphics, i, position(i, field_22789, field_22790), i == hovered, previews[i]);
        graphics.method_25300(field_22793, "EMOTES", field_22789 / 2, Math.max(8, position(0, field_22789, field_22790)[1] - 17), PixelStyle.WHITE);
        // The hint sits two slot sizes below centre, repeating position's size clamp, but never
        // lower than 25 px above the bottom.
        graphics.method_25300(field_22793, "Release " + PixoKeys.label("emotes") + " or click to play", field_22789 / 2, Math.min(field_22790 - 25, field_22790 / 2 + Math.min(70, Math.max(38, Math.min(field_22789 / 7, field_22790 / 5))) * 2), PixelStyle.WHITE);
        graphics.method_25300(field_22793, "Assign slots in Locker > Emotes", field_22789 / 2, field_22790 - 14, PixelStyle.MUTED);
        // A 15 px crosshair sprite is centred on the pointer, in place of the hidden cursor.
        graphics.method_52706(class_10799.field_56890, class_2960.method_60656("hud/crosshair"), (int) pointerX - 7, (int) pointerY - 7, 15, 15);
    }

    public static void drawSlot(class_332 graphics, int index, int[] slot, boolean hovered, EmotePreview preview) {
        class_327 text = class_310.method_1551().field_1772;
        String id = Emotes.slot(index);
        AssetDescriptor descriptor = CosmeticAssetManager.descriptor(id);
        boolean owned = AccountService.usable(id);
        UiTheme.button(graphics, slot[0], slot[1], slot[2], slot[2], hovered, hovered, true);
        PixelStyle.box(graphics, slot[0] + 3, slot[1] + 3, slot[2] - 6, slot[2] - 18, PixelStyle.PANEL, PixelStyle.LINE);
        // The preview and name appear only when a descriptor exists and the account can use the
        // id; otherwise the slot shows "+" and "Empty".
        if (descriptor != null && owned) {
            preview.draw(graphics, id, slot[0] + 4, slot[1] + 4, slot[2] - 8, slot[2] - 20);
            String owner = owned ? descriptor.name() : "Not owned";
            graphics.method_51448().pushMatrix();
            // The name is drawn at 0.75 scale, centred under the preview. The trim width is
            // divided by .75 so the scaled text fits within the slot width minus 6.
            graphics.method_51448().translate(slot[0] + slot[2] / 2f, slot[1] + slot[2] - 11);
            graphics.method_51448().scale(.75f, .75f);
            graphics.method_25300(text, TextCache.trim(text, owner, (int) ((slot[2] - 6) / .75f)), 0, 0, PixelStyle.WHITE);
            graphics.method_51448().popMatrix();
        } else {
            graphics.method_25300(text, "+", slot[0] + slot[2] / 2, slot[1] + slot[2] / 2 - 8, PixelStyle.MUTED);
            graphics.method_25300(text, "Empty", slot[0] + slot[2] / 2, slot[1] + slot[2] - 12, PixelStyle.WHITE);
        }
        // The slot number 1–6 is drawn in the top-left corner in either state.
        graphics.method_51433(text, String.valueOf(index + 1), slot[0] + 5, slot[1] + 5, PixelStyle.WHITE, true);
    }

    public void finish(boolean play) {
        // Several paths can reach here for one gesture, such as a key release followed by a tick;
        // the flag makes only the first one act.
        if (completed) return; completed = true;
        // The slot id is read before the screen is replaced, using the hover from the last frame
        // or click.
        String slot = hovered < 0 ? "" : Emotes.slot(hovered);
        field_22787.method_1507(null);
        if (play && field_22787.method_1569() && !slot.isEmpty() && AccountService.usable(slot)) Emotes.play(slot);
    }

    @Override public void method_25419() { finish(false); }
    /**
     * Releasing the emote key plays; every key release is reported as handled, whether or not it
     * matched.
     */
    @Override public boolean method_16803(class_11908 input) { if (PixoKeys.matches("emotes", input.comp_4795(), input.comp_4796())) finish(true); return true; }
    @Override public boolean method_25404(class_11908 input) { if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) finish(false); return true; }
    /**
     * Hover is recomputed from the click position. Left plays and right cancels, while other
     * buttons do nothing but are still reported as handled.
     */
    @Override public boolean method_25402(class_11909 click, boolean doubleClick) { hovered = hit(click.comp_4798(), click.comp_4799(), field_22789, field_22790); if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) finish(true); else if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) finish(false); return true; }
    /**
     * When the emote binding is a mouse button, releasing it plays.
     */
    @Override public boolean method_25406(class_11909 click) { if (PixoKeys.mouse("emotes", click.method_74245())) finish(true); return true; }
    /**
     * Each tick closes without playing if field_1724 is null, the client check fails, or the
     * emotes feature is off.
     */
    @Override public void method_25393() { if (field_22787.field_1724 == null || !field_22787.method_1569() || !PixoClient.on("emotes")) finish(false); }
    /**
     * Restores the normal cursor that method_25426 hid.
     */
    @Override public void method_25432() { GLFW.glfwSetInputMode(field_22787.method_22683().method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL); }
}
