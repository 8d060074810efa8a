// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;

/**
 * Mouse events from the window, positions in window pixels. With a screen open, buttons, moves and the wheel reach
 * the screen in GUI-scaled coordinates; with none, buttons press the key mappings bound to them and moves turn the
 * player.
 */
public class MouseHandler {
    private static final long DOUBLE_CLICK_MS = 250L;
    private final Minecraft minecraft;
    private double xpos, ypos, accumulatedDX, accumulatedDY;
    private boolean isLeftPressed;
    private int activeButton = -1, lastClickButton = -1;
    private long lastClickTime;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isLeftPressed() { return isLeftPressed; }

    /** A button went down (action 1) or up (0). */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) return;
        boolean press = action == GLFW.GLFW_PRESS;
        int button = info.button();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) isLeftPressed = press;
        Screen screen = minecraft.screen;
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
            if (press) {
                long now = System.currentTimeMillis();
                boolean doubleClick = button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MS;
                lastClickButton = button; lastClickTime = now; activeButton = button;
                screen.mouseClicked(event, doubleClick);
            } else {
                if (activeButton == button) activeButton = -1;
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, press);
        if (press) KeyMapping.click(key);
    }

    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        double dx = x - xpos, dy = y - ypos;
        xpos = x; ypos = y;
        Screen screen = minecraft.screen;
        if (screen == null) { accumulatedDX += dx; accumulatedDY += dy; return; }
        Window view = minecraft.getWindow();
        double scaleX = view.getGuiScaledWidth() / (double) view.getScreenWidth(), scaleY = view.getGuiScaledHeight() / (double) view.getScreenHeight();
        screen.mouseMoved(guiX(), guiY());
        if (activeButton != -1) screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(activeButton, 0)), dx * scaleX, dy * scaleY);
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        if (window != minecraft.getWindow().handle()) return;
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX(), guiY(), xoffset, yoffset);
    }

    /** Turns the player by the mouse movement since the last frame; cinematic camera turns it at half speed. */
    public void turnPlayer() {
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = accumulatedDY = 0.0;
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.screen != null || !minecraft.isWindowActive() || dx == 0.0 && dy == 0.0) return;
        double speed = minecraft.options.smoothCamera ? 0.075 : 0.15;
        player.turn(dx * speed, dy * speed);
    }

    private double guiX() { Window view = minecraft.getWindow(); return xpos * view.getGuiScaledWidth() / view.getScreenWidth(); }
    private double guiY() { Window view = minecraft.getWindow(); return ypos * view.getGuiScaledHeight() / view.getScreenHeight(); }
}
