/*
 * Keeps back and forward stacks of screens for the side mouse buttons, fed by changed on every
 * screen switch. A move between two scoped screens pushes the old one and clears forward; any
 * switch involving an unscoped screen wipes both stacks. mouse lets a PixelScreen run its own
 * history, and otherwise swaps screens with moving set so the switch is not recorded.
 */
package eu.velredex.client.ui;

import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.social.VoiceCallScreen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Browser-style back/forward history across scoped screens, driven by the side mouse buttons. */
public final class ScreenHistory {
	private static final Deque<Screen> back = new ArrayDeque<>();
	private static final Deque<Screen> forward = new ArrayDeque<>();
	private static Screen current;
	private static boolean moving;
	public static boolean scoped(Screen screen) {
		return screen instanceof PixelScreen || screen instanceof CrosshairPreviewScreen || screen instanceof VoiceCallScreen || screen instanceof ChatSettingsScreen;
	}
	public static void changed(Screen next) {
		if (next == current) return;
		// The back stack keeps at most 32 screens, dropping the oldest.
		if (moving) {} else if (scoped(next) && scoped(current)) { back.push(current); if (back.size() > 32) back.removeLast(); forward.clear(); }
		else { back.clear(); forward.clear(); }
		current = next;
	}
	public static boolean mouse(int button, int action) {
		// Only presses (action 1) of buttons 3 and 4 count; 3 means back, 4 forward.
		var mc = Minecraft.getInstance(); if (!scoped(mc.gui.screen()) || action != 1 || (button != 3 && button != 4)) return false;
		if (mc.gui.screen() instanceof PixelScreen pixel) { pixel.history(button == 4); return true; }
		var from = button == 3 ? back : forward; var to = button == 3 ? forward : back;
		// Back with nothing stored closes the screen; forward with nothing stored does nothing but
		// still consumes the press.
		if (from.isEmpty()) { if (button == 3) mc.gui.screen().onClose(); return true; }
		to.push(mc.gui.screen()); moving = true;
		// finally clears moving even if setScreen throws, so later switches are still recorded.
		try { mc.gui.setScreen(from.pop()); } finally { moving = false; }
		return true;
	}
	private ScreenHistory() {}
}
