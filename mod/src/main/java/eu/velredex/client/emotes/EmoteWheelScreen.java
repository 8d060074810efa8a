/*
 * A non-pausing overlay lays out six emote slots in a hexagon around the screen centre and plays
 * the chosen slot's emote when it closes. Each frame it recomputes the slot squares with position,
 * finds the slot under the mouse with hit, and draws every slot through drawSlot with that slot's
 * own preview. Every way of closing the wheel (key release, mouse click or release, the cancel
 * key, the tick checks and onClose) goes through finish. finish acts once, closes the screen and
 * starts the emote only for a confirming close. init sets the cursor input mode and centres the
 * cursor; removed sets it back.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class EmoteWheelScreen extends Screen {
   /**
    * Slot offsets in units of step, clockwise from the top. Slot 0 is two steps above the centre,
    * and slots 1 and 2 are two steps right and one step up or down; the rest mirror them.
    */
   private static final int[][] OFFSETS = {{0, -2}, {2, -1}, {2, 1}, {0, 2}, {-2, 1}, {-2, -1}};
   /**
    * One preview per slot index, kept for the life of the screen so each slot draws through the
    * same object every frame.
    */
   private final EmotePreview[] previews = {
      new EmotePreview(),
      new EmotePreview(),
      new EmotePreview(),
      new EmotePreview(),
      new EmotePreview(),
      new EmotePreview()
   };
   /**
    * -1 means no slot is under the pointer; finish reads this to choose what to play.
    */
   private int hovered = -1;
   /**
    * Set by the first finish call, so any later close path does nothing.
    */
   private boolean completed;
   private double pointerX;
   private double pointerY;

   public EmoteWheelScreen() {
      super(Component.literal("Emote Wheel"));
   }

   /**
    * The centre lies in the gap between slots, so the wheel opens with nothing hovered.
    */
   protected void init() {
      this.pointerX = (double)this.width / 2.0;
      this.pointerY = (double)this.height / 2.0;
      Window window = this.minecraft.getWindow();
      GLFW.glfwSetInputMode(window.handle(), 208897, 212994);
      GLFW.glfwSetCursorPos(window.handle(), (double)window.getScreenWidth() / 2.0, (double)window.getScreenHeight() / 2.0);
   }

   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Returns {left, top, size}. The size is the smaller of width/7 and height/5, clamped to
    * 38..70, and step is half of size plus a 12 px gap. For 854x480: min(122, 96) = 96 is clamped
    * to 70, step = 41, and slot 0 = (427-35, 240-82-35, 70) = (392, 123, 70).
    */
   public static int[] position(int slot, int width, int height) {
      int size = Math.min(70, Math.max(38, Math.min(width / 7, height / 5)));
      int cx = width / 2;
      int cy = height / 2;
      int step = (size + 12) / 2;
      return new int[]{cx + OFFSETS[slot][0] * step - size / 2, cy + OFFSETS[slot][1] * step - size / 2, size};
   }

   /**
    * Squares are half-open on the right and bottom edges. Neighbouring slots sit 2*step = size+12
    * apart, so they never overlap and the first match is the only one.
    */
   public static int hit(double x, double y, int width, int height) {
      for (int i = 0; i < 6; i++) {
         int[] r = position(i, width, height);
         if (x >= (double)r[0] && y >= (double)r[1] && x < (double)(r[0] + r[2]) && y < (double)(r[1] + r[2])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * hovered is refreshed from the mouse every frame, so finish uses the slot last drawn as
    * highlighted.
    */
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      UiTheme.sync();
      MenuEffects.blur(g, delta);
      g.fill(0, 0, this.width, this.height, -2013265920);
      this.pointerX = (double)mouseX;
      this.pointerY = (double)mouseY;
      this.hovered = hit((double)mouseX, (double)mouseY, this.width, this.height);

      for (int i = 0; i < 6; i++) {
         drawSlot(g, i, position(i, this.width, this.height), i == this.hovered, this.previews[i]);
      }

      // The title sits 17 px above slot 0, but never higher than y 8.
      g.centeredText(this.font, "EMOTES", this.width / 2, Math.max(8, position(0, this.width, this.height)[1] - 17), PixelStyle.WHITE);
      // This repeats the size formula from position and places the hint size*2 below the centre,
      // which clears the bottom slot's edge at 1.5*size+12 for every clamped size; it is capped at
      // height-25.
      g.centeredText(this.font, "Release " + PixoKeys.label("emotes") + " or click to play", this.width / 2, Math.min(this.height - 25, this.height / 2 + Math.min(70, Math.max(38, Math.min(this.width / 7, this.height / 5))) * 2), PixelStyle.WHITE);
      g.centeredText(this.font, "Assign slots in Locker > Emotes", this.width / 2, this.height - 14, PixelStyle.MUTED);
      g.blitSprite(RenderPipelines.CROSSHAIR, Identifier.withDefaultNamespace("hud/crosshair"), (int)this.pointerX - 7, (int)this.pointerY - 7, 15, 15);
   }

   /**
    * A preview and name are drawn only when the id has a descriptor and is usable; otherwise a
    * placeholder is shown. The inner panel stops 15 px above the bottom to leave room for the
    * label strip.
    */
   public static void drawSlot(GuiGraphicsExtractor g, int i, int[] r, boolean hovered, EmotePreview preview) {
      Font font = Minecraft.getInstance().font;
      String id = Emotes.slot(i);
      AssetDescriptor d = CosmeticAssetManager.descriptor(id);
      boolean owns = AccountService.usable(id);
      UiTheme.button(g, r[0], r[1], r[2], r[2], hovered, hovered, true);
      PixelStyle.box(g, r[0] + 3, r[1] + 3, r[2] - 6, r[2] - 18, PixelStyle.PANEL, PixelStyle.LINE);
      if (d != null && owns) {
         preview.draw(g, id, r[0] + 4, r[1] + 4, r[2] - 8, r[2] - 20);
         String label = owns ? d.name() : "Not owned";
         g.pose().pushMatrix();
         g.pose().translate((float)r[0] + (float)r[2] / 2.0F, (float)(r[1] + r[2] - 11));
         g.pose().scale(0.75F, 0.75F);
         // The label is drawn at 0.75 scale, so the trim width is divided by 0.75 to fit size-6
         // screen pixels. At size 70 that is 64 / 0.75 = 85 units.
         g.centeredText(font, TextCache.trim(font, label, (int)((float)(r[2] - 6) / 0.75F)), 0, 0, PixelStyle.WHITE);
         g.pose().popMatrix();
      } else {
         g.centeredText(font, "+", r[0] + r[2] / 2, r[1] + r[2] / 2 - 8, PixelStyle.MUTED);
         g.centeredText(font, "Empty", r[0] + r[2] / 2, r[1] + r[2] - 12, PixelStyle.WHITE);
      }

      g.text(font, String.valueOf(i + 1), r[0] + 5, r[1] + 5, PixelStyle.WHITE, true);
   }

   /**
    * The screen closes before play. Play happens only for a confirming close with the window
    * active and a non-empty, usable slot id; with nothing hovered the id is empty.
    */
   public void finish(boolean select) {
      if (!this.completed) {
         this.completed = true;
         String id = this.hovered < 0 ? "" : Emotes.slot(this.hovered);
         this.minecraft.setScreen(null);
         if (select && this.minecraft.isWindowActive() && !id.isEmpty() && AccountService.usable(id)) {
            Emotes.play(id);
         }
      }
   }

   public void onClose() {
      this.finish(false);
   }

   /**
    * Every release is consumed. Releasing the emote key confirms the hovered slot, so the wheel
    * works as hold-and-release.
    */
   public boolean keyReleased(KeyEvent e) {
      if (PixoKeys.matches("emotes", e.key(), e.scancode())) {
         this.finish(true);
         return true;
      } else {
         return true;
      }
   }

   /**
    * All presses are consumed so none reach the game; only one key code closes without playing.
    */
   public boolean keyPressed(KeyEvent e) {
      if (e.key() == 256) {
         this.finish(false);
      }

      return true;
   }

   /**
    * hovered is re-taken at the click point. The left button confirms and the right button
    * cancels; other buttons are consumed with no effect.
    */
   public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
      this.hovered = hit(e.x(), e.y(), this.width, this.height);
      if (e.button() == 0) {
         this.finish(true);
      } else if (e.button() == 1) {
         this.finish(false);
      }

      return true;
   }

   /**
    * Lets an emote binding on a mouse button confirm on release.
    */
   public boolean mouseReleased(MouseButtonEvent e) {
      if (PixoKeys.mouse("emotes", e.button())) {
         this.finish(true);
      }

      return true;
   }

   /**
    * Closes without playing if the player is gone, the window loses focus or the emotes feature is
    * turned off.
    */
   public void tick() {
      if (this.minecraft.player == null || !this.minecraft.isWindowActive() || !PixoClient.on("emotes")) {
         this.finish(false);
      }
   }

   public void removed() {
      GLFW.glfwSetInputMode(this.minecraft.getWindow().handle(), 208897, 212993);
   }
}
