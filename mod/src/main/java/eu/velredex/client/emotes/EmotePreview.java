/*
 * Draws a looping preview of one emote on a GUI player figure. draw restarts its clock whenever
 * the requested id changes and stores the emote data and loop time on the reused preview state. It
 * then turns the GUI pose's scale and translation into the screen rectangle passed to
 * graphics.entity.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.LockerView;
import eu.velredex.client.ui.MenuProfile;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EmotePreview {
   private final LockerView.PreviewState player = new LockerView.PreviewState();
   private final Vector3f offset = new Vector3f(0.0F, 0.95F, 0.0F);
   private final Quaternionf rotation = (new Quaternionf()).rotateZ(3.1415927F);
   private String item = "";
   private long start;

   public void draw(GuiGraphicsExtractor graphics, String id, int left, int top, int width, int height) {
      // Each instance tracks one id, so separate previews keep separate clocks.
      if (!this.item.equals(id)) {
         this.item = id;
         this.start = System.nanoTime();
      }

      EmoteContent.Data data = EmoteContent.ready(id);
      this.player.skin = MenuProfile.skin();
      this.player.entityType = EntityType.PLAYER;
      this.player.boundingBoxHeight = 1.8F;
      this.player.boundingBoxWidth = 0.6F;
      this.player.bodyRot = 200.0F;
      this.player.yRot = 0.0F;
      this.player.xRot = 0.0F;
      this.player.opacity = UiOpacity.value;
      EmoteRenderState state = (EmoteRenderState)(Object)this.player;
      double seconds;
      // Until the content is ready, the time stays 0 and a null emote is stored.
      if (data == null) {
         seconds = 0.0D;
      } else {
         // Elapsed seconds wrap at the animation duration, with a floor of 0.1 s so the modulus is
         // never zero.
         seconds = (double)(System.nanoTime() - this.start) / 1.0E9D % Math.max(0.1D, data.animation().duration());
      }

      state.pixo$emote(data, seconds);
      Matrix3x2fStack pose = graphics.pose();
      // Only the m00 scale and the translation of the pose are read.
      float scale = pose.m00();
      int x = Math.round(pose.m20() + (float)left * scale);
      int y = Math.round(pose.m21() + (float)top * scale);
      graphics.entity(this.player, (float)height * 0.47F * scale, this.offset, this.rotation, (Quaternionf)null, x, y, x + Math.round((float)width * scale), y + Math.round((float)height * scale));
   }
}
