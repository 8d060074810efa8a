/*
 * A toggle drawn as a labelled row with a checkbox at its right edge. The selected state is fixed
 * at construction, so callers show a new state by rebuilding the button. A press runs the given
 * action and then plays UiSounds.click().
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public final class ChatToggleButton extends class_4185 {
	private final boolean selected;

	ChatToggleButton(int x, int y, int width, int height, String label, boolean selected, Runnable action) {
		super(x, y, width, height, class_2561.method_43470(label), ignored -> {
			action.run();
			UiSounds.click();
		}, field_40754);
		this.selected = selected;
	}

	/**
	 * Left empty; the press handler plays UiSounds.click() itself after the action.
	 */
	@Override public void method_25354(class_1144 manager) {}

	@Override public void method_75752(class_332 g, int mx, int my, float delta) {
		UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, false, method_49606(), field_22763);
		// The box sits 22 pixels from the right edge and is centred vertically; a 25-high row puts
		// it 7 pixels down.
		int check = method_46426() + field_22758 - 22, top = method_46427() + (field_22759 - 10) / 2;
		PixelStyle.box(g, check, top, 13, 10, selected ? PixelStyle.PURPLE : PixelStyle.BG, PixelStyle.LINE);
		if (selected) {
			// Two white rectangles draw the tick mark inside the filled box.
			g.method_25294(check + 3, top + 4, check + 5, top + 7, PixelStyle.WHITE);
			g.method_25294(check + 5, top + 2, check + 9, top + 5, PixelStyle.WHITE);
		}
		// The label is trimmed to the width minus 34 so it never runs under the checkbox.
		PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, method_25369().getString(), field_22758 - 34),
			method_46426() + 7, method_46427() + (field_22759 - 8) / 2, PixelStyle.WHITE);
	}
}
