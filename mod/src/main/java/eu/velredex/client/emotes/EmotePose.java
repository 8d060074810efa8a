/*
 * Blends an active emote's bone channels onto a humanoid model's parts. apply reads the emote data
 * and elapsed seconds from the render state and derives a smoothstepped weight that fades in and
 * out. It then moves each of the seven recognised parts toward the sampled rotation, offset and
 * scale by that weight.
 */
package eu.velredex.client.emotes;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

public final class EmotePose {
   public static void apply(HumanoidModel<?> model, EmoteRenderState state) {
      EmoteContent.Data data = state.pixo$emote();
      if (data != null) {
         EmoteAnimation animation = data.animation();
         double elapsed = state.pixo$emoteTime();
         double time = animation.time(elapsed);
         // The weight rises over the first 0.15 s and falls over the last 0.15 s before the
         // descriptor duration; "emote:infinity_dab" never fades out. For example, an elapsed time
         // of 0.075 s gives a raw weight of 0.5.
         double blend = Math.min(1.0D, Math.min(elapsed / 0.15D, data.descriptor().id().equals("emote:infinity_dab") ? 1.0D : (data.descriptor().number("duration") - elapsed) / 0.15D));
         if (!(blend <= 0.0D)) {
            // Smoothstep: a raw 0.5 stays 0.5, and a raw 0.2 becomes 0.104.
            blend = blend * blend * (3.0D - 2.0D * blend);

            for(Map.Entry<String, EmoteAnimation.Bone> entry : animation.bones().entrySet()) {
               ModelPart part;
               switch(entry.getKey()) {
               case "root":
                  part = model.root();
                  break;
               case "right_arm":
                  part = model.rightArm;
                  break;
               case "left_arm":
                  part = model.leftArm;
                  break;
               case "right_leg":
                  part = model.rightLeg;
                  break;
               case "left_leg":
                  part = model.leftLeg;
                  break;
               case "body":
                  part = model.body;
                  break;
               case "head":
                  part = model.head;
                  break;
               default:
                  part = null;
               }

               // Bone names outside the mapped set are ignored.
               if (part == null) {
                  continue;
               }

               EmoteAnimation.Bone bone = entry.getValue();
               EmoteAnimation.Vec rotation = bone.rotation().at(time);
               EmoteAnimation.Vec position = bone.position().at(time);
               EmoteAnimation.Vec scale = bone.scale().at(time);
               // Rotation moves from the angle the part already has toward the animation angle,
               // and only when rotation keys exist, so parts without keys keep their existing
               // angle.
               if (!bone.rotation().keys().isEmpty()) {
                  part.xRot += (float)((Math.toRadians(-rotation.x()) - (double)part.xRot) * blend);
                  part.yRot += (float)((Math.toRadians(rotation.y()) - (double)part.yRot) * blend);
                  part.zRot += (float)((Math.toRadians(-rotation.z()) - (double)part.zRot) * blend);
               }

               // Offsets and scale changes are added on top of the current values and scaled by
               // the weight; Y is subtracted.
               part.x += (float)(position.x() * blend);
               part.y -= (float)(position.y() * blend);
               part.z += (float)(position.z() * blend);
               part.xScale *= 1.0F + (float)((scale.x() - 1.0D) * blend);
               part.yScale *= 1.0F + (float)((scale.y() - 1.0D) * blend);
               part.zScale *= 1.0F + (float)((scale.z() - 1.0D) * blend);
            }
         }
      }
   }

   private EmotePose() {
   }
}
