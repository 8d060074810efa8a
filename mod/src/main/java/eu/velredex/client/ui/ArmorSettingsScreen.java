/*
 * Builds and draws the hide-armor settings panel, with a scrolled column of controls on the left
 * and a live player preview on the right. init rebuilds the row list from the "hide_armor" config
 * state and adds widgets only for rows inside the scroll window. render labels that same window
 * and then draws the preview wearing iron armor. Toggles and the applies-to button apply, save and
 * call the caller's rebuild at once. Slider changes only set dirty, and release writes them in one
 * save; click and drag turn the preview by changing yaw.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArmorSettingsScreen {
  private final Preview preview = new Preview();
  /**
   * One iron piece per slot in HEAD, CHEST, LEGS, FEET order; render indexes this array by a key's
   * position in HideArmor.SLOTS, so that list must keep its slot keys in the same order.
   */
  private final ItemStack[] equipment = {
    ArmorPreviewEquipment.iron(Items.IRON_HELMET, EquipmentSlot.HEAD),
    ArmorPreviewEquipment.iron(Items.IRON_CHESTPLATE, EquipmentSlot.CHEST),
    ArmorPreviewEquipment.iron(Items.IRON_LEGGINGS, EquipmentSlot.LEGS),
    ArmorPreviewEquipment.iron(Items.IRON_BOOTS, EquipmentSlot.FEET)
  };
  /**
   * The offset and the half turn about Z are handed unchanged to g.entity on every frame.
   */
  private final Vector3f translation = new Vector3f(0, .96F, 0);
  private final Quaternionf rotation = new Quaternionf().rotateZ(3.1415927F);
  private final List<OpacitySlider> sliders = new ArrayList<>();
  private List<String> rows = List.of();
  /**
   * Set by init: scroll is the index of the first shown row and visible is how many 25 px rows
   * fit.
   */
  private int x, y, controlsW, previewX, previewW, height, scroll, visible;
  private float yaw = 195;
  /**
   * rotating lasts from a press on the preview until release; shift mirrors the Shift key so a
   * slider change is written to every slot; dirty marks slider edits not yet saved.
   */
  private boolean rotating, shift, dirty;
  private ClientConfig.State state() {
    return PixoClient.config().state("hide_armor");
  }
  /**
   * Counts the rows init builds: always_hide, hidden_hint, applies_to and use_keybind make 4, or
   * always_hide, the slot rows, linked_hint, applies_to and use_keybind make 8 with four slot
   * keys, plus one keybind row when enabled.
   */
  public int rowCount() {
    return (state().bool("always_hide") ? 4 : 8) + (state().bool("use_keybind") ? 1 : 0);
  }
  public void shift(boolean pressed) {
    shift = pressed;
  }
  /**
   * A slider drag fires applyValue many times but only sets dirty, so this writes the config once
   * when the gesture ends.
   */
  public void release() {
    rotating = false;
    if (dirty) {
      dirty = false;
      PixoClient.saveAsync(null);
    }
  }
  /**
   * Rebuild is needed because always_hide and use_keybind change which rows exist.
   */
  private void toggle(String key, Runnable rebuild) {
    state().set(key, !state().bool(key));
    PixoClient.apply();
    PixoClient.saveAsync(null);
    rebuild.run();
  }
  public void init(
      int x,
      int y,
      int width,
      int height,
      int scroll,
      boolean binding,
      Consumer<AbstractWidget> add,
      Runnable rebuild,
      Runnable assign) {
    // Saves pending slider edits and drops rotation before the old widgets are replaced.
    release();
    this.x = x;
    this.y = y;
    this.height = height;
    this.scroll = scroll;
    // Example: width 400 gives previewX = x + 246 and controlsW = 400 - 154 - 14 = 232, leaving a
    // 14 px gap before the preview.
    previewW = 154;
    previewX = x + width - previewW;
    controlsW = width - previewW - 14;
    // Height 110 fits 4 rows at 25 px; at least one row is kept even when height is under 25.
    visible = Math.max(1, height / 25);
    // Cleared so applyValue only syncs sliders of the current layout.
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
    // Only rows scroll to scroll + visible - 1 get widgets; a scroll past the end yields none.
    for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
      String key = rows.get(i);
      // Example: scroll 2 and i 3 put the row at y + 25.
      int rowY = y + (i - scroll) * 25;
      if (key.equals("always_hide") || key.equals("use_keybind")) add
          .accept(
              new PixelToggle(
                  x + controlsW - 36,
                  rowY,
                  36,
                  22,
                  "",
                  () -> state().bool(key),
                  () -> toggle(key, rebuild)));
      else if (HideArmor.SLOTS.contains(key)) {
        // Starts 92 px in, after the item icon and name that render draws for slot rows.
        OpacitySlider slider = new OpacitySlider(x + 92, rowY, controlsW - 92, key);
        sliders.add(slider);
        add.accept(slider);
      } else if (key.equals("applies_to")) add
          .accept(
              new PixelButton(
                  x + controlsW - 138,
                  rowY,
                  138,
                  22,
                  state().text(key),
                  false,
                  () -> {
                    // indexOf gives -1 for unknown text, so (-1 + 1) % 3 picks "Only me";
                    // "Everyone" wraps back to "Only me".
                    List<String> values = List.of("Only me", "Friends", "Everyone");
                    state()
                        .set(
                            key,
                            values.get((values.indexOf(state().text(key)) + 1) % values.size()));
                    PixoClient.apply();
                    PixoClient.saveAsync(null);
                    rebuild.run();
                  }));
      else if (key.equals("keybind")) add
          .accept(
              new PixelButton(
                  x + controlsW - 104,
                  rowY,
                  104,
                  22,
                  binding ? "Press a key..." : "Assign",
                  false,
                  assign));
    }
    // Sits 3 px under the preview box; 195 turns to 15, and 15 back to 195.
    add.accept(
        new PixelButton(
            previewX,
            y + height + 3,
            previewW,
            22,
            "Turn around",
            false,
            () -> yaw = (yaw + 180) % 360));
  }
  /**
   * Walks the same row window as init, so init must have run with the current scroll; slot rows
   * draw an icon and a name and skip the label switch.
   */
  public void render(GuiGraphicsExtractor g) {
    for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
      String key = rows.get(i);
      int rowY = y + (i - scroll) * 25;
      PixelStyle.box(g, x - 4, rowY - 1, controlsW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE);
      int slot = HideArmor.SLOTS.indexOf(key);
      if (slot >= 0) {
        g.item(equipment[slot], x + 1, rowY + 3);
        PixelStyle.text(
            g, new String[] {"Helmet", "Chestplate", "Leggings", "Boots"}[slot], x + 23, rowY + 7, PixelStyle.MUTED);
        continue;
      }
      String label =
          switch (key) {
            case "always_hide" -> "Always hide";
            case "hidden_hint" -> state().enabled ? "All armor pieces are hidden." : "Enable Hide Armor to hide all armor.";
            case "linked_hint" -> "Shift + adjust links all four sliders.";
            case "applies_to" -> "Applies to";
            case "use_keybind" -> "Use keybind";
            case "keybind" -> PixoKeys.label("hide_armor").equals("Unbound") ? "Not assigned" : PixoKeys.label("hide_armor");
            default -> "";
          };
      // The keybind label is trimmed to controlsW - 110 so it clears the 104 px Assign button.
      PixelStyle.text(
          g,
          TextCache.trim(
              Minecraft.getInstance().font,
              label,
              key.equals("keybind") ? controlsW - 110 : controlsW),
          x,
          rowY + 7,
          PixelStyle.MUTED);
    }
    PixelStyle.box(g, previewX, y, previewW, height, PixelStyle.PANEL, PixelStyle.LINE);
    PixelStyle.center(g, "Live preview", previewX + previewW / 2, y + 8, PixelStyle.WHITE);
    PixelStyle.center(
        g,
        state().enabled ? "Drag to rotate" : "Hide Armor is off",
        previewX + previewW / 2,
        y + height - 13,
        PixelStyle.MUTED);
    // Refilled every frame so skin, yaw, opacity and owner changes show at once.
    preview.skin = MenuProfile.skin();
    preview.entityType = EntityType.PLAYER;
    preview.boundingBoxHeight = 1.8F;
    preview.boundingBoxWidth = .6F;
    preview.bodyRot = yaw;
    preview.yRot = 0;
    preview.xRot = 0;
    preview.opacity = UiOpacity.value;
    preview.headEquipment = equipment[0];
    preview.chestEquipment = equipment[1];
    preview.legsEquipment = equipment[2];
    preview.feetEquipment = equipment[3];
    // Gives the preview the local user's profile id as its armor owner.
    preview.pixo$armorOwner(Minecraft.getInstance().getUser().getProfileId());
    // The entity scissor area is in screen pixels, so map the GUI coordinates through the current pose.
    Matrix3x2fStack pose = g.pose();
    // m00 serves as the scale for both axes, so the mapping holds for poses with equal x and y
    // scale and no rotation; scale 2 with m20 = 10 maps previewX + 3 = 100 to px = 210.
    float scale = pose.m00();
    int px = Math.round(pose.m20() + (previewX + 3) * scale);
    int py = Math.round(pose.m21() + (y + 23) * scale);
    // Height 200 gives a model size of 66.15 times scale; the scissor box runs from 23 px below
    // the box top to 22 px above its bottom, inset 3 px at each side.
    g.entity(
        preview,
        (height - 53) * .45F * scale,
        translation,
        rotation,
        null,
        px,
        py,
        px + Math.round((previewW - 6) * scale),
        py + Math.round((height - 45) * scale));
  }
  /**
   * Only a left press inside the preview, outside its 20 px title strip and 19 px caption strip,
   * starts rotation.
   */
  public boolean click(double mx, double my, int button) {
    if (button != 0
        || mx < previewX
        || mx >= previewX + previewW
        || my < y + 20
        || my >= y + height - 19) return false;
    rotating = true;
    return true;
  }
  public boolean drag(double dx) {
    if (!rotating) return false;
    // Each pixel turns 1.4 degrees; % keeps the sign, so 10 - 20 * 1.4 gives -18 and yaw can lie
    // anywhere in (-360, 360).
    yaw = (float) ((yaw - dx * 1.4) % 360);
    return true;
  }
  /**
   * Maps the slider value 0..1 to the slot's opacity percent 0..100 in the config.
   */
  private final class OpacitySlider extends AbstractSliderButton {
    private final String key;
    OpacitySlider(int x, int y, int width, String key) {
      super(x, y, width, 22, Component.empty(), state().number(key) / 100.0);
      this.key = key;
      updateMessage();
    }
    @Override
    protected void updateMessage() {
      setMessage(Component.literal(key + " opacity: " + Math.round(value * 100) + "%"));
    }
    @Override
    protected void applyValue() {
      int percent = (int) Math.round(value * 100);
      // After a write, every slider rereads the config, so a Shift edit moves all of them
      // together.
      if (shift) for (String slot : HideArmor.SLOTS) state().set(slot, percent);
      else state().set(key, percent);
      for (OpacitySlider slider : sliders) {
        slider.value = state().number(slider.key) / 100.0;
        slider.updateMessage();
      }
      dirty = true;
    }
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float tick) {
      // The track leaves 34 px on the right for the percent text; the 8 px handle runs from x to x
      // + trackW - 8.
      int trackW = getWidth() - 34;
      int x = getX(), y = getY() + 7;
      PixelStyle.box(g, x, y, trackW, 8, PixelStyle.LINE, PixelStyle.LINE);
      int handle = x + Math.round((trackW - 8) * (float) value);
      g.fill(x + 1, y + 1, handle + 4, y + 7, PixelStyle.PURPLE);
      UiTheme.sliderHandle(g, handle, y - 3, 8, 14, isHovered() || isFocused());
      PixelStyle.text(g, Math.round(value * 100) + "%", x + trackW + 5, y, PixelStyle.WHITE);
    }
    @Override
    protected void setValue(double value) {
      // Snaps to whole percent, so 0.456 becomes 0.46; the base setValue then clamps to 0..1.
      super.setValue(Math.round(value * 100) / 100.0);
    }
    @Override
    public void onClick(MouseButtonEvent event, boolean twice) {
      shift = event.hasShiftDown();
      // Turns a click on the drawn track (usable width getWidth() - 42) into an x over the base
      // slider's own 4 px inset and width - 8 span; at width 200, a click 79 px past the inset
      // gives 0.5 and is passed as getX() + 100.
      super.onClick(
          new MouseButtonEvent(
              getX()
                  + 4
                  + Math.max(0, Math.min(1, (event.x() - getX() - 4) / (getWidth() - 42)))
                      * (getWidth() - 8),
              event.y(),
              event.buttonInfo()),
          twice);
    }
    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
      shift = event.hasShiftDown();
      // Sets the value from the track fraction directly, past the base mapping; values outside
      // 0..1 are clamped by setValue.
      setValue((event.x() - getX() - 4) / (getWidth() - 42));
    }
    @Override
    public boolean keyPressed(KeyEvent event) {
      shift = event.hasShiftDown();
      // Arrow keys step 1 percent and save through release at once, since no mouse release
      // follows.
      if (!event.isLeft() && !event.isRight()) return super.keyPressed(event);
      setValue(value + (event.isLeft() ? -.01 : .01));
      release();
      return true;
    }
  }
  /**
   * Render state for the preview entity, carrying an armor owner through the ArmorRenderState
   * accessors and its own opacity.
   */
  public static final class Preview extends AvatarRenderState implements ArmorRenderState {
    private UUID owner;
    public float opacity = 1;
    public UUID pixo$armorOwner() {
      return owner;
    }
    public void pixo$armorOwner(UUID owner) {
      this.owner = owner;
    }
  }
}
