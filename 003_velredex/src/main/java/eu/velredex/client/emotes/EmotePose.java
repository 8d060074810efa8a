/*
 * Blends an emote's keyframed bone rotation, offset and scale onto a model's parts, weighted by a
 * smoothed fade. The fade rises over the first 0.15 s of play and falls over the last 0.15 s
 * before the descriptor's duration. The render state supplies the emote data and the raw elapsed
 * time. The animation maps that raw time to sample time, and each named bone is matched to one
 * part of the model.
 */
package eu.velredex.client.emotes;

import java.util.Map;

import net.minecraft.class_572;
import net.minecraft.class_630;

public final class EmotePose {
    public static void apply(class_572<?> model, EmoteRenderState state) {
        EmoteContent.Data data = state.pixo$emote();
        if (data == null) return;
        EmoteAnimation animation = data.animation();
        double raw = state.pixo$emoteTime(), seconds = animation.time(raw);
        // Fade is the smaller of the ramp-in raw/.15 and the ramp-out (duration - raw)/.15, capped
        // at 1, and the infinity dab id skips the ramp-out. For example, duration 2 and raw 1.94
        // give 0.4.
        double fade = Math.min(1, Math.min(raw / .15, data.descriptor().id().equals("emote:infinity_dab") ? 1 : (data.descriptor().number("duration") - raw) / .15));
        if (fade <= 0) return;
        // Smoothstep f*f*(3-2f) turns 0.4 into 0.352 and leaves 0 and 1 unchanged.
        fade *= fade * (3 - 2 * fade);
        for (Map.Entry<String, EmoteAnimation.Bone> entry : animation.bones().entrySet()) {
            class_630 part = switch (entry.getKey()) {
                case "root" -> model.method_63512();
                case "head" -> model.field_3398;
                case "body" -> model.field_3391;
                case "right_arm" -> model.field_3401;
                case "left_arm" -> model.field_27433;
                case "right_leg" -> model.field_3392;
                case "left_leg" -> model.field_3397;
                default -> null;
            };
            // Bone names other than the seven listed are skipped.
            if (part == null) continue;
            var bone = entry.getValue();
            var rotation = bone.rotation().at(seconds);
            var position = bone.position().at(seconds);
            var scale = bone.scale().at(seconds);
            // Rotation only pulls the part toward the keyframe angle when the track has keys; X
            // and Z are negated and degrees become radians. Offset and scale below are applied
            // whether or not they have keys.
            if (!bone.rotation().keys().isEmpty()) {
                part.field_3654 += (float) ((Math.toRadians(-rotation.x()) - part.field_3654) * fade);
                part.field_3675 += (float) ((Math.toRadians(rotation.y()) - part.field_3675) * fade);
                part.field_3674 += (float) ((Math.toRadians(-rotation.z()) - part.field_3674) * fade);
            }
            part.field_3657 += (float) (position.x() * fade);
            // The Y offset is subtracted, so the animation's Y axis runs opposite to this field.
            part.field_3656 -= (float) (position.y() * fade);
            part.field_3655 += (float) (position.z() * fade);
            // Each scale is multiplied by 1 + (s - 1) * fade, so fade 0 keeps the part's scale and
            // fade 1 applies s in full.
            part.field_37938 *= 1 + (float) ((scale.x() - 1) * fade);
            part.field_37939 *= 1 + (float) ((scale.y() - 1) * fade);
            part.field_37940 *= 1 + (float) ((scale.z() - 1) * fade);
        }
    }

    private EmotePose() {}
}
