/*
 * Renders a pair of flapping wing quads attached to a player's body, using a design looked up per
 * render state. setupAnim must run before renderMesh: it poses a cape-layer humanoid model for the
 * body transform and caches the design, time and chroma flag that renderMesh then reads. The
 * model's own root part is empty, so all geometry comes from renderMesh.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public final class DecorativeWingModel extends Model<AvatarRenderState> implements CosmeticMesh {
  /**
   * Used only for its posed body part, whose transform anchors the wings.
   */
  private final HumanoidModel<AvatarRenderState> body =
      new HumanoidModel<>(PlayerCapeModel.createCapeLayer().bakeRoot());
  private ExtraCosmetics.Design design; private double time; private boolean chroma;

  public DecorativeWingModel() {
    super(new ModelPart(List.of(), Map.of()), RenderTypes::entityCutout);
  }

  @Override public void setupAnim(AvatarRenderState state) {
    body.setupAnim(state);
    // The state must also implement CapeRenderState, or this cast throws.
    var c = (CapeRenderState) state;
    design = ExtraCosmetics.get(c.pixo$wing());
    time = c.pixo$cosmeticTime();
    chroma = c.pixo$chroma().contains(c.pixo$wing());
  }

  @Override public void renderMesh(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
    // No design for the wing id means nothing is drawn.
    if (design == null) return;
    if (chroma) color = CosmeticColors.multiply(color, CosmeticColors.rainbow(time));
    pose.pushPose();
    body.body.translateAndRotate(pose);
    pose.translate(0.0f, design.offsetY(), design.offsetZ());
    float flap = design.flap(time);
    int frame = design.frame(time);
    for (int side : new int[]{-1,1}) {
      pose.pushPose(); pose.translate(side * .06, 0.0, 0.0);
      // Each side is moved 0.06 outward and turned by the flap angle with the opposite sign, so
      // the two wings mirror each other.
      pose.rotate(Axis.YP.rotation(-side * flap));
      // Two-variant sheets pick the frame per side and mirror U on the left wing;
      // single-variant sheets use the same frame unmirrored on both wings.
      int variant = design.variants() == 2 ? (side < 0 ? 0 : 1) : 0;
      float x0u = design.u(frame, variant, design.variants() == 2 && side < 0 ? 1 : 0);
      float x1u = design.u(frame, variant, design.variants() == 2 && side < 0 ? 0 : 1);
      float vt = design.v(frame, variant, 0), vb = design.v(frame, variant, 1);
      float x = side * design.width();
      // Two-variant wings rise their full height above the anchor, while others sit 35% above it.
      // For example, height 1 gives top -0.35 and bottom 0.65.
      float top = -design.height() * (design.variants() == 2 ? 1f : .35f);
      float bottom = top + design.height();
      var p = pose.last();
      for (int n : new int[]{-1, 1}) {
        // Each wing is emitted twice, with normal -1 and then 1 and reversed winding, so it shows
        // from both faces. The winding also flips with side to account for the mirrored x.
        float[][] v = n * side > 0
            ? new float[][]{{0,top,x0u,vt},{x,top,x1u,vt},{x,bottom,x1u,vb},{0,bottom,x0u,vb}}
            : new float[][]{{0,bottom,x0u,vb},{x,bottom,x1u,vb},{x,top,x1u,vt},{0,top,x0u,vt}};
        for (var q : v) CosmeticMesh.vertex(p, consumer, q[0], q[1], 0, q[2], q[3], 0, 0, n, light, overlay, color);
      }
      pose.popPose();
    }
    pose.popPose();
  }
}
