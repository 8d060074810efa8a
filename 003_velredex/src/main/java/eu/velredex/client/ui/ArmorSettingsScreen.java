/*
 * Builds and draws the settings panel for the "hide_armor" config state: a scrolling column of
 * rows on the left and a rotatable armored figure on the right. init builds the row keys from the
 * current toggles and passes widgets for the visible window to the caller's add consumer. render
 * then draws labels for that same window and the preview, so init must run again whenever scroll
 * or a toggle changes. Toggles and the cycle button save at once and run the caller's rebuild,
 * while slider edits only mark the panel dirty until release saves them. click, drag and release
 * share the rotating flag to turn the figure.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.armor.ArmorPreviewEquipment;
import eu.velredex.client.armor.ArmorRenderState;
import eu.velredex.client.armor.HideArmor;
import eu.velredex.client.config.ClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_10055;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArmorSettingsScreen {
	/**
	 * Render state for the preview figure; it keeps an owner UUID through ArmorRenderState, and
	 * render refreshes the opacity field from UiOpacity.value every frame.
	 */
	public static final class Preview extends class_10055 implements ArmorRenderState {
		private UUID owner;
		public float opacity = 1;

		@Override
		public UUID pixo$armorOwner() {
			return owner;
		}

		@Override
		public void pixo$armorOwner(UUID owner) {
			this.owner = owner;
		}
	}

	private final Preview preview = new Preview();
	/**
	 * Order must match HideArmor.SLOTS and the label array in render, because render indexes this
	 * array by slot position and assigns elements 0–3 to the preview's four equipment fields.
	 */
	private final class_1799[] equipment = {
		ArmorPreviewEquipment.iron(class_1802.field_8743, class_1304.field_6169), ArmorPreviewEquipment.iron(class_1802.field_8523, class_1304.field_6174),
		ArmorPreviewEquipment.iron(class_1802.field_8396, class_1304.field_6172), ArmorPreviewEquipment.iron(class_1802.field_8660, class_1304.field_6166)};
	private final Vector3f translation = new Vector3f(0, 0.96F, 0);
	private final Quaternionf rotation = new Quaternionf().rotateZ((float)Math.PI);
	private final List<OpacitySlider> sliders = new ArrayList<>();
	/**
	 * Row keys built by init; while still empty, render draws no rows.
	 */
	private List<String> rows = List.of();
	private int x, y, controlsW, previewX, previewW, height, scroll, visible;
	/**
	 * Degrees; the turn-around button keeps it in [0, 360), but drag can leave it negative.
	 */
	private float yaw = 195;
	/**
	 * shift is the last modifier state reported by slider events or shift(); dirty means slider
	 * values changed since the last save.
	 */
	private boolean rotating, shift, dirty;

	private ClientConfig.State state() {
		return PixoClient.config().state("hide_armor");
	}

	/**
	 * Mirrors init's entry list: with always_hide on, the rows are always_hide, hidden_hint,
	 * applies_to and use_keybind (4). Otherwise the four slot rows and linked_hint replace the
	 * hint (8). The keybind row adds one.
	 */
	public int rowCount() {
		return (state().bool("always_hide") ? 4 : 8) + (state().bool("use_keybind") ? 1 : 0);
	}

	public void shift(boolean pressed) {
		shift = pressed;
	}

	/**
	 * Ends a rotation drag and flushes slider edits with a single save, so a slider drag does not
	 * save on every step.
	 */
	public void release() {
		rotating = false;
		if (dirty) {
			dirty = false;
			PixoClient.saveAsync(null);
		}
	}

	/**
	 * rebuild runs last so rows that appear or vanish with the new value (hints, slot sliders,
	 * keybind) get widgets.
	 */
	private void toggle(String key, Runnable rebuild) {
		state().set(key, !state().bool(key));
		PixoClient.apply();
		PixoClient.saveAsync(null);
		rebuild.run();
	}

	public void init(
			int x, int y, int width, int height, int scroll, boolean binding, Consumer<class_339> add, Runnable rebuild,
			Runnable assign) {
		// Flushes edits pending from the previous layout and stops any rotation before the widgets
		// are replaced.
		release();
		this.x = x;
		this.y = y;
		this.height = height;
		this.scroll = scroll;
		previewW = 154;
		// The preview column is 154 wide at the right edge, and controls get the rest minus a
		// 14-pixel gap, e.g. width 400 gives previewX = x + 246 and controlsW = 232.
		previewX = x + width - previewW;
		controlsW = width - previewW - 14;
		// Rows sit 25 pixels apart; at least one row is shown even when height is under 25, e.g.
		// height 110 shows 4.
		visible = Math.max(1, height / 25);
		sliders.clear();
		ArrayList<String> entries = new ArrayList<>();
		entries.add("always_hide");
		if (state().bool("always_hide")) entries.add("hidden_hint");
		else {
			entries.addAll(HideArmor.SLOTS);
			entries.add("linked_hint");
		}
		entries.add("applies_to");
		entries.add("use_keybind");
		if (state().bool("use_keybind")) entries.add("keybind");
		rows = List.copyOf(entries);
		// Only rows inside [scroll, scroll + visible) get widgets, and the bound by rows.size()
		// leaves a window past the end empty.
		for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
			String key = rows.get(i);
			int rowY = y + (i - scroll) * 25;
			if (key.equals("always_hide") || key.equals("use_keybind"))
				add.accept(new PixelToggle(x + controlsW - 36, rowY, 36, 22, "", () -> state().bool(key), () -> toggle(key, rebuild)));
			else if (HideArmor.SLOTS.contains(key)) {
				// Starts 92 pixels in to leave room for the item icon and label that render draws.
				OpacitySlider slider = new OpacitySlider(x + 92, rowY, controlsW - 92, key);
				sliders.add(slider);
				add.accept(slider);
			} else if (key.equals("applies_to")) add.accept(new PixelButton(x + controlsW - 138, rowY, 138, 22, state().text(key), false, () -> {
				List<String> values = List.of("Only me", "Friends", "Everyone");
				// Cycles Only me, Friends, Everyone and back; an unknown stored value gives
				// indexOf -1, so (−1 + 1) % 3 selects "Only me".
				state().set(key, values.get((values.indexOf(state().text(key)) + 1) % values.size()));
				PixoClient.apply();
				PixoClient.saveAsync(null);
				rebuild.run();
			}));
			else if (key.equals("keybind"))
				add.accept(new PixelButton(x + controlsW - 104, rowY, 104, 22, binding ? "Press a key..." : "Assign", false, assign));
		}
		// Sits under the preview box; e.g. 195 becomes 15.
		add.accept(new PixelButton(previewX, y + height + 3, previewW, 22, "Turn around", false, () -> yaw = (yaw + 180) % 360));
	}

	public void render(class_332 g) {
		// Uses the same window as init so labels line up with their widgets.
		for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
			String key = rows.get(i);
			int rowY = y + (i - scroll) * 25;
			PixelStyle.box(g, x - 4, rowY - 1, controlsW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE);
			int slot = HideArmor.SLOTS.indexOf(key);
			if (slot >= 0) {
				g.method_51427(equipment[slot], x + 1, rowY + 3);
				PixelStyle.text(g, new String[] {"Helmet", "Chestplate", "Leggings", "Boots"}[slot], x + 23, rowY + 7, PixelStyle.MUTED);
			} else {
				String text = switch (key) {
					case "always_hide" -> "Always hide";
					case "hidden_hint" -> !state().enabled ? "Enable Hide Armor to hide all armor." : "All armor pieces are hidden.";
					case "linked_hint" -> "Shift + adjust links all four sliders.";
					case "applies_to" -> "Applies to";
					case "use_keybind" -> "Use keybind";
					case "keybind" -> PixoKeys.label("hide_armor").equals("Unbound") ? "Not assigned" : PixoKeys.label("hide_armor");
					default -> "";
				};
				// The keybind label stops 110 pixels short to clear the 104-wide Assign button at
				// the right edge.
				int labelWidth = key.equals("keybind") ? controlsW - 110 : controlsW;
				PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, text, labelWidth), x, rowY + 7, PixelStyle.MUTED);
			}
		}
		PixelStyle.box(g, previewX, y, previewW, height, PixelStyle.PANEL, PixelStyle.LINE);
		PixelStyle.center(g, "Live preview", previewX + previewW / 2, y + 8, PixelStyle.WHITE);
		PixelStyle.center(g, state().enabled ? "Drag to rotate" : "Hide Armor is off", previewX + previewW / 2, y + height - 13, PixelStyle.MUTED);
		preview.field_53520 = MenuProfile.skin();
		preview.field_58171 = class_1299.field_6097;
		preview.field_53330 = 1.8F;
		preview.field_53329 = 0.6F;
		preview.field_53446 = yaw;
		preview.field_53447 = preview.field_53448 = 0;
		preview.opacity = UiOpacity.value;
		preview.field_55309 = equipment[0];
		preview.field_53418 = equipment[1];
		preview.field_53419 = equipment[2];
		preview.field_53420 = equipment[3];
		preview.pixo$armorOwner(class_310.method_1551().method_1548().method_44717());
		// Maps the preview rectangle through the current pose (x-scale m00, offsets m20/m21)
		// before passing it to method_70856, e.g. scale 2, no offset and previewX 246 give px =
		// 498.
		Matrix3x2fStack pose = g.method_51448();
		float scale = pose.m00();
		int px = Math.round(((previewX + 3) * scale) + pose.m20()), py = Math.round(((y + 23) * scale) + pose.m21());
		g.method_70856(preview, (height - 53) * 0.45F * scale, translation, rotation, null, px, py, px + Math.round((previewW - 6) * scale),
				py + Math.round((height - 45) * scale));
	}

	public boolean click(double mx, double my, int button) {
		// Only a left click inside the preview box starts rotation; the 20-pixel title strip and
		// the 19-pixel hint strip are excluded.
		if (button != 0 || mx < previewX || mx >= previewX + previewW || my < y + 20 || my >= y + height - 19) return false;
		rotating = true;
		return true;
	}

	public boolean drag(double dx) {
		if (!rotating) return false;
		// 1.4 degrees per unit of dx; Java's % keeps the sign, e.g. yaw 10 and dx 20 give −18.
		yaw = (float)((yaw - dx * 1.4) % 360);
		return true;
	}

	/**
	 * Maps a stored 0–100 percentage to a 0..1 slider value for one slot key.
	 */
	private final class OpacitySlider extends class_357 {
		private final String key;

		OpacitySlider(int x, int y, int width, String key) {
			super(x, y, width, 22, class_2561.method_43473(), state().number(key) / 100.0);
			this.key = key;
			method_25346();
		}

		@Override
		protected void method_25346() {
			method_25355(class_2561.method_43470(key + " opacity: " + Math.round(field_22753 * 100) + "%"));
		}

		@Override
		protected void method_25344() {
			// With shift held every slot gets the same percent; all sliders then reload from state
			// so the linked ones move too. Saving waits for release via dirty.
			int percent = (int)Math.round(field_22753 * 100);
			if (shift) for (String slot : HideArmor.SLOTS) state().set(slot, percent);
			else state().set(key, percent);
			for (OpacitySlider slider : sliders) {
				slider.field_22753 = state().number(slider.key) / 100.0;
				slider.method_25346();
			}
			dirty = true;
		}

		@Override
		public void method_48579(class_332 g, int mx, int my, float tick) {
			// The track leaves 34 pixels for the percent text, and the 8-wide handle travels
			// trackWidth − 8.
			int trackWidth = method_25368() - 34, x = method_46426(), y = method_46427() + 7;
			PixelStyle.box(g, x, y, trackWidth, 8, PixelStyle.LINE, PixelStyle.LINE);
			int end = x + Math.round((float)(trackWidth - 8) * (float)field_22753);
			g.method_25294(x + 1, y + 1, end + 4, y + 7, PixelStyle.PURPLE);
			UiTheme.sliderHandle(g, end, y - 3, 8, 14, method_49606() || method_25370());
			PixelStyle.text(g, Math.round(field_22753 * 100) + "%", x + trackWidth + 5, y, PixelStyle.WHITE);
		}

		@Override
		protected void method_25347(double value) {
			// Rounds to hundredths so each value is a whole percent, e.g. 0.456 becomes 0.46.
			super.method_25347(Math.round(value * 100) / 100.0);
		}

		@Override
		public void method_25348(class_11909 event, boolean twice) {
			shift = event.method_74239();
			// Takes the click's fraction over the handle's travel (width − 42, which equals
			// trackWidth − 8), clamps it to 0..1, and rebuilds the event at x + 4 + fraction ×
			// (width − 8); e.g. width 100 and a click at x + 33 give 0.5 and x + 50.
			super.method_25348(new class_11909(method_46426() + 4 + Math.max(0, Math.min(1, (event.comp_4798() - method_46426() - 4.0) /
					(method_25368() - 42))) * (method_25368() - 8), event.comp_4799(), event.comp_4800()), twice);
		}

		@Override
		protected void method_25349(class_11909 event, double dx, double dy) {
			shift = event.method_74239();
			method_25347((event.comp_4798() - method_46426() - 4.0) / (method_25368() - 42));
		}

		@Override
		public boolean method_25404(class_11908 event) {
			shift = event.method_74239();
			// Each arrow step changes the value by one percent; release saves it at once, because
			// no mouse release follows.
			if (event.method_74232() || event.method_74233()) {
				method_25347(field_22753 + (event.method_74232() ? -0.01 : 0.01));
				release();
				return true;
			}
			return super.method_25404(event);
		}
	}
}
