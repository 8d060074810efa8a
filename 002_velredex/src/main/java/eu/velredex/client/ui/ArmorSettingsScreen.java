/*
 * Builds and draws the rows of the hide_armor settings page beside a live, rotatable preview of
 * the local player in iron armor. The host calls init to lay out one scrolled page of rows and
 * hand its widgets to the given consumer, render every frame to draw row labels and the preview,
 * and click, drag and release to turn mouse input into preview rotation. Toggles and the mode
 * button write to the hide_armor state and save at once, while slider edits only set dirty and are
 * saved by release. Rows and sliders are rebuilt on each init, so any change that alters the row
 * set must run the rebuild callback.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArmorSettingsScreen {
    /**
     * Fetched through PixoClient on every call instead of being held in a field, so each read
     * follows whatever state the config currently returns.
     */
    private ClientConfig.State state() { return PixoClient.config().state("hide_armor"); }
    private final Preview preview = new Preview();
    /**
     * Indexed by position in HideArmor.SLOTS in render, and entries 0 to 3 feed head, chest, legs
     * and feet in that order, so this order must match that list.
     */
    private final ItemStack equipment[] = {
            ArmorPreviewEquipment.iron(Items.IRON_HELMET, EquipmentSlot.HEAD),
            ArmorPreviewEquipment.iron(Items.IRON_CHESTPLATE, EquipmentSlot.CHEST),
            ArmorPreviewEquipment.iron(Items.IRON_LEGGINGS, EquipmentSlot.LEGS),
            ArmorPreviewEquipment.iron(Items.IRON_BOOTS, EquipmentSlot.FEET)
    };
    private final Vector3f translation = new Vector3f(0.0f, 0.96f, 0.0f);
    /**
     * Half a turn about Z; passed with the translation to every entity draw in render.
     */
    private final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
    private final List<OpacitySlider> sliders = new ArrayList<>();
    private List<String> rows = List.of();
    /**
     * x and y are the top-left of the row column, controlsW its width, previewX and previewW the
     * preview panel, height the visible height, scroll the first shown row and visible how many 25
     * px rows fit.
     */
    private int x, y, controlsW, previewX, previewW, height, scroll, visible;
    /**
     * Degrees fed to the preview's bodyRot; changed by the Turn around button and by dragging.
     */
    private float yaw = 195.0f;
    /**
     * rotating lasts from a preview click to release; shift mirrors Shift during the latest slider
     * input; dirty marks slider edits not yet saved.
     */
    private boolean rotating, shift, dirty;

    private boolean always() { return state().bool("always_hide"); }
    /**
     * Matches the list init builds while HideArmor.SLOTS has four keys: always_hide, hint,
     * applies_to and use_keybind give 4 with always_hide on; adding the four slot rows gives 8;
     * the keybind row adds one.
     */
    public int rowCount() { return (always() ? 4 : 8) + (state().bool("use_keybind") ? 1 : 0); }
    public void shift(boolean value) { shift = value; }
    /**
     * Ends a rotation drag and flushes any deferred slider save; also run at the start of init and
     * after each arrow-key step.
     */
    public void release() { rotating = false; if (dirty) { dirty = false; PixoClient.saveAsync(null); } }

    /**
     * Flips a boolean row, applies and saves, then rebuilds, since always_hide swaps the slot
     * sliders for a hint and use_keybind adds or removes the keybind row.
     */
    private void toggle(String key, Runnable rebuild) {
        state().set(key, !state().bool(key)); PixoClient.apply(); PixoClient.saveAsync(null); rebuild.run();
    }

    /**
     * firstRow is the scroll offset, listening picks the keybind button caption and assignKey runs
     * when that button is pressed.
     */
    public void init(int left, int top, int width, int visibleHeight, int firstRow, boolean listening,
                     Consumer<AbstractWidget> add, Runnable rebuild, Runnable assignKey) {
        // release runs first so slider edits from the page being replaced get saved and a drag
        // does not carry over.
        release(); x = left; y = top; height = visibleHeight; scroll = firstRow; previewW = 154;
        // The preview takes the right 154 px with a 14 px gap: a width of 400 gives previewX =
        // left + 246 and controlsW = 232.
        previewX = left + width - previewW; controlsW = width - previewW - 14;
        // Rows are 25 px apart, so a height of 130 shows 5 rows; at least one row is always shown.
        visible = Math.max(1, visibleHeight / 25); sliders.clear();
        ArrayList<String> built = new ArrayList<>();
        built.add("always_hide");
        // With always_hide on, the per-slot sliders give way to a single hint row.
        if (always()) built.add("hidden_hint");
        else { built.addAll(HideArmor.SLOTS); built.add("linked_hint"); }
        built.add("applies_to"); built.add("use_keybind");
        if (state().bool("use_keybind")) built.add("keybind");
        rows = List.copyOf(built);
        // Only rows inside the scrolled window get widgets, each placed 25 px below the previous.
        for (int index = firstRow; index < Math.min(rows.size(), firstRow + visible); index++) {
            String key = rows.get(index); int wy = top + (index - firstRow) * 25;
            // The supplier reads the state each time, so the toggle follows changes made
            // elsewhere.
            if (key.equals("always_hide") || key.equals("use_keybind")) add.accept(new PixelToggle(left + controlsW - 36, wy, 36, 22, "", () -> state().bool(key), () -> toggle(key, rebuild)));
            else if (HideArmor.SLOTS.contains(key)) {
                // Starts 92 px in to leave room for the item icon and name that render draws.
                OpacitySlider slider = new OpacitySlider(left + 92, wy, controlsW - 92, key);
                sliders.add(slider); add.accept(slider);
            } else if (key.equals("applies_to")) add.accept(new PixelButton(left + controlsW - 138, wy, 138, 22, state().text(key), false, () -> {
                // Cycles to the next mode: Everyone (index 2) wraps to Only me; an unrecognised
                // value gives indexOf -1, which also lands on Only me.
                java.util.List<String> modes = java.util.List.of("Only me", "Friends", "Everyone");
                state().set(key, modes.get((modes.indexOf(state().text(key)) + 1) % modes.size())); PixoClient.apply(); PixoClient.saveAsync(null); rebuild.run();
            }));
            else if (key.equals("keybind")) add.accept(new PixelButton(left + controlsW - 104, wy, 104, 22, listening ? "Press a key..." : "Assign", false, assignKey));
        }
        // Sits just below the preview panel; adding 180 mod 360 turns 195 into 15.
        add.accept(new PixelButton(previewX, top + visibleHeight + 3, previewW, 22, "Turn around", false, () -> yaw = (yaw + 180.0f) % 360.0f));
    }

    public void render(GuiGraphicsExtractor g) {
        // Walks the same row window as init; widgets are drawn by the host, and this draws only
        // backgrounds, icons and labels.
        for (int index = scroll; index < Math.min(rows.size(), scroll + visible); index++) {
            String key = rows.get(index); int wy = y + (index - scroll) * 25;
            PixelStyle.box(g, x - 4, wy - 1, controlsW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE);
            int slot = HideArmor.SLOTS.indexOf(key);
            if (slot >= 0) {
                g.item(equipment[slot], x + 1, wy + 3);
                PixelStyle.text(g, new String[]{"Helmet", "Chestplate", "Leggings", "Boots"}[slot], x + 23, wy + 7, PixelStyle.MUTED);
            } else {
                String label = switch (key) {
                    case "always_hide" -> "Always hide";
                    case "hidden_hint" -> state().enabled ? "All armor pieces are hidden." : "Enable Hide Armor to hide all armor.";
                    case "linked_hint" -> "Shift + adjust links all four sliders.";
                    case "applies_to" -> "Applies to";
                    case "use_keybind" -> "Use keybind";
                    case "keybind" -> PixoKeys.label("hide_armor").equals("Unbound") ? "Not assigned" : PixoKeys.label("hide_armor");
                    default -> "";
                };
                // The keybind label is trimmed 110 px shorter to leave room for its 104 px button.
                PixelStyle.text(g, TextCache.trim(net.minecraft.client.Minecraft.getInstance().font, label, key.equals("keybind") ? controlsW - 110 : controlsW), x, wy + 7, PixelStyle.MUTED);
            }
        }
        PixelStyle.box(g, previewX, y, previewW, height, PixelStyle.PANEL, PixelStyle.LINE);
        PixelStyle.center(g, "Live preview", previewX + previewW / 2, y + 8, PixelStyle.WHITE);
        PixelStyle.center(g, state().enabled ? "Drag to rotate" : "Hide Armor is off", previewX + previewW / 2, y + height - 13, PixelStyle.MUTED);
        // The preview state is refilled every frame, so skin, yaw and opacity changes show at
        // once.
        preview.skin = MenuProfile.skin(); preview.entityType = EntityTypes.PLAYER;
        preview.boundingBoxHeight = 1.8f; preview.boundingBoxWidth = 0.6f; preview.bodyRot = yaw; preview.yRot = 0.0f; preview.xRot = 0.0f;
        preview.opacity = UiOpacity.value;
        preview.headEquipment = equipment[0]; preview.chestEquipment = equipment[1]; preview.legsEquipment = equipment[2]; preview.feetEquipment = equipment[3];
        preview.pixo$armorOwner(net.minecraft.client.Minecraft.getInstance().getUser().getProfileId());
        var pose = g.pose();
        // Turns GUI coordinates into screen pixels using the pose scale m00 and translation
        // m20/m21: with scale 2, no translation and previewX 246, screenX is 498.
        float guiScale = pose.m00();
        int screenX = Math.round((previewX + 3) * guiScale + pose.m20());
        int screenY = Math.round((y + 23) * guiScale + pose.m21());
        // The model scale follows panel height, and the clip box is inset 3 px on each side and
        // runs from y + 23 down to y + height - 22.
        g.entity(preview, (height - 53) * 0.45f * guiScale, translation, rotation, null, screenX, screenY,
                screenX + Math.round((previewW - 6) * guiScale), screenY + Math.round((height - 45) * guiScale));
    }

    public boolean click(double mx, double my, int button) {
        // Only a left click inside the panel starts rotation, skipping the 20 px title strip and
        // 19 px hint strip; returning true consumes the click.
        if (button != 0 || mx < previewX || mx >= previewX + previewW || my < y + 20 || my >= y + height - 19) return false;
        rotating = true; return true;
    }

    public boolean drag(double dx) {
        if (!rotating) return false;
        // Java's % keeps the sign, so yaw can go negative: 10 - 20 * 1.4 gives -18.
        yaw = (float) ((yaw - dx * 1.4) % 360.0);
        return true;
    }

    /**
     * Maps the slider's 0 to 1 value to a 0 to 100 opacity percent stored under its slot key.
     */
    private final class OpacitySlider extends AbstractSliderButton {
        private final String key;

        OpacitySlider(int sx, int sy, int sw, String key) {
            super(sx, sy, sw, 22, Component.empty(), state().number(key) / 100.0);
            this.key = key; updateMessage();
        }

        @Override protected void updateMessage() { setMessage(Component.literal(key + " opacity: " + Math.round(value * 100.0) + "%")); }

        @Override protected void applyValue() {
            int percent = (int) Math.round(value * 100.0);
            if (shift) for (String slot : HideArmor.SLOTS) state().set(slot, percent);
            else state().set(key, percent);
            // Every slider is reloaded from state, so a Shift-linked change moves all four knobs
            // and labels together.
            for (OpacitySlider slider : sliders) { slider.value = state().number(slider.key) / 100.0; slider.updateMessage(); }
            // The save waits for release so a drag does not save on every step.
            dirty = true;
        }

        @Override public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
            // The track leaves 34 px at the right for the percent text; the 8 px knob travels
            // track - 8 px: width 140 and value 0.5 put it at tx + 49.
            int track = getWidth() - 34, tx = getX(), ty = getY() + 7;
            PixelStyle.box(g, tx, ty, track, 8, PixelStyle.LINE, PixelStyle.LINE);
            int knob = tx + Math.round((track - 8) * (float) value);
            g.fill(tx + 1, ty + 1, knob + 4, ty + 7, PixelStyle.PURPLE);
            UiTheme.sliderHandle(g, knob, ty - 3, 8, 14, isHovered() || isFocused());
            PixelStyle.text(g, Math.round(value * 100.0) + "%", tx + track + 5, ty, PixelStyle.WHITE);
        }

        /**
         * Rounds to hundredths so the value always lands on a whole percent.
         */
        @Override protected void setValue(double next) { super.setValue(Math.round(next * 100.0) / 100.0); }

        @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
            shift = event.hasShiftDown();
            // Measures the click against the drawn knob travel (width - 42), then resends it at
            // the point the base class's own width - 8 mapping turns into the same ratio.
            double ratio = Math.max(0.0, Math.min(1.0, (event.x() - getX() - 4.0) / (getWidth() - 42)));
            super.onClick(new MouseButtonEvent(getX() + 4 + ratio * (getWidth() - 8), event.y(), event.buttonInfo()), doubleClick);
        }

        @Override protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            // Uses the same width - 42 mapping as onClick.
            shift = event.hasShiftDown(); setValue((event.x() - getX() - 4.0) / (getWidth() - 42));
        }

        @Override public boolean keyPressed(KeyEvent event) {
            shift = event.hasShiftDown();
            if (!event.isLeft() && !event.isRight()) return super.keyPressed(event);
            // Each arrow press moves 1%, and release saves at once because no mouse release
            // follows a key press.
            setValue(value + (event.isLeft() ? -0.01 : 0.01)); release(); return true;
        }
    }

    /**
     * Avatar render state that also carries the armor owner id through the ArmorRenderState
     * accessors; opacity is set from UiOpacity each frame.
     */
    public static final class Preview extends AvatarRenderState implements ArmorRenderState {
        private UUID owner;
        public float opacity = 1.0f;
        @Override public UUID pixo$armorOwner() { return owner; }
        @Override public void pixo$armorOwner(UUID player) { owner = player; }
    }
}
