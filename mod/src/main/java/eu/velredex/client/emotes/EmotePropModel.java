/*
 * Adapts emote prop geometry to the Model type used for avatar rendering. setupAnim copies the
 * emote data, elapsed time and optional rainbow tint from the render state into fields, and
 * renderMesh later draws the geometry from those fields, so setupAnim has to run before
 * renderMesh.
 */
package eu.velredex.client.emotes;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.CosmeticMesh;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public final class EmotePropModel extends Model<AvatarRenderState> implements CosmeticMesh {
   private EmoteContent.Data data;
   private double time;
   private int tint = -1;

   public EmotePropModel() {
      // The root part is empty; all drawing goes through renderMesh.
      super(new ModelPart(List.of(), Map.of()), RenderTypes::entityCutout);
   }

   public void setupAnim(AvatarRenderState state) {
      EmoteRenderState emote = (EmoteRenderState)state;
      this.data = emote.pixo$emote();
      this.time = emote.pixo$emoteTime();
      CapeRenderState capeState = (CapeRenderState)state;
      // The tint is the rainbow colour only when the chroma set contains this emote's id, and -1
      // otherwise.
      this.tint = this.data != null && capeState.pixo$chroma().contains(this.data.descriptor().id()) ? CosmeticColors.rainbow(capeState.pixo$cosmeticTime()) : -1;
   }

   public void renderMesh(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
      // Emotes without geometry draw nothing.
      if (this.data != null && this.data.geometry() != null) {
         this.data.geometry().render(pose, consumer, this.data.animation(), this.data.animation().time(this.time), light, overlay, CosmeticColors.multiply(color, this.tint));
      }

   }
}
