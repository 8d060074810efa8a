/*
 * Screen for placing one emote into one of six wheel slots. It reuses EmoteWheelScreen's layout,
 * hit testing and slot drawing so positions match the wheel, and draws each slot with its own
 * preview. Clicks write the choice through Emotes.assign, and a left click then returns to the
 * parent screen.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class EmoteSlotsScreen extends Screen {
   /**
    * One preview per slot, so each keeps its own animation clock.
    */
   private final EmotePreview[] previews = new EmotePreview[]{new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview()};
   private final Screen parent;
   private final String emote;

   public EmoteSlotsScreen(Screen parent, String emote) {
      super(Component.literal("Assign emote"));
      this.parent = parent;
      this.emote = emote;
   }

   protected void init() {
      this.addRenderableWidget(new PixelButton(this.width / 2 - 45, this.height - 28, 90, 20, "< Back", false, this::onClose));
   }

   public boolean isPauseScreen() {
      return false;
   }

   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      UiTheme.sync();
      MenuEffects.blur(graphics, partialTick);
      graphics.fill(0, 0, this.width, this.height, -1442840576);
      // A negative result means no slot, as mouseClicked also assumes, so nothing is highlighted.
      int selected = EmoteWheelScreen.hit(mouseX, mouseY, this.width, this.height);

      for(int index = 0; index < 6; ++index) {
         EmoteWheelScreen.drawSlot(graphics, index, EmoteWheelScreen.position(index, this.width, this.height), index == selected, this.previews[index]);
      }

      int[] first = EmoteWheelScreen.position(0, this.width, this.height);
      // The title sits 25 pixels above slot 0, but never above y 8.
      graphics.centeredText(this.font, "Choose a slot", this.width / 2, Math.max(8, first[1] - 25), PixelStyle.WHITE);
      graphics.centeredText(this.font, "Click to assign · Right-click to clear", this.width / 2, this.height - 43, PixelStyle.MUTED);
      // Called last so the Back button draws over the slots.
      super.extractRenderState(graphics, mouseX, mouseY, partialTick);
   }

   public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
      int slot = EmoteWheelScreen.hit(event.x(), event.y(), this.width, this.height);
      // A left click assigns this emote and closes the screen; a right click stores an empty
      // string to clear the slot and leaves the screen open. Other buttons and clicks outside the
      // slots go to the widgets.
      if (slot >= 0 && (event.button() == 0 || event.button() == 1)) {
         Emotes.assign(slot, event.button() == 1 ? "" : this.emote);
         if (event.button() == 0) {
            this.onClose();
         }

         return true;
      } else {
         return super.mouseClicked(event, doubled);
      }
   }

   public void onClose() {
      this.minecraft.setScreen(this.parent);
   }
}
