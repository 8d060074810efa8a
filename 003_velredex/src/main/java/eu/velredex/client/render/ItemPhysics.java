/*
 * Keeps a tumble angle per dropped entity between frames and hands it to the item render state,
 * then draws the model posed with it. extract stores the grounded flag and the tumble on the state
 * through the ItemPhysicsState cast, so submit must run after extract for the same state. The
 * angle spins while the entity is not grounded, at a configured speed. Once grounded it goes
 * through ItemPose.settle when the model box is flat or settling is enabled. submit centres the
 * model box, applies spin, configured tilt and tumble roll, lifts the model by its rotated half
 * height plus optional bobbing, and draws one copy per stacked model.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;

import java.util.WeakHashMap;

import net.minecraft.class_10039;
import net.minecraft.class_11659;
import net.minecraft.class_1542;
import net.minecraft.class_238;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

/**
 * Client-side motion for dropped stacks. The tumble is advanced from the render state's age,
 * so it moves on every rendered frame.
 */
public final class ItemPhysics {

    /**
     * Per-entity memory: the state's field_53328 value seen on the previous extract, and the
     * accumulated tumble angle in degrees.
     */
    private static final class Motion {
        float age;
        float angle;
    }

    /**
     * Weak keys let an entry go once its entity is no longer referenced elsewhere.
     */
    private static final WeakHashMap<class_1542, Motion> MOTION = new WeakHashMap<>();

    private ItemPhysics() {
    }

    public static void extract(class_1542 entity, class_10039 state) {
        ItemPhysicsState extra = (ItemPhysicsState) state;
        boolean grounded = entity.method_24828() || entity.method_5799();
        extra.pixo$grounded(grounded);

        // With the feature off the stored motion is dropped, so re-enabling starts again from the
        // current value and a zero angle.
        if (!PixoClient.on("item_physics")) {
            MOTION.remove(entity);
            extra.pixo$tumble(0.0F);
            return;
        }

        // A new entry starts with the current field_53328 value, so its first elapsed step is
        // zero.
        Motion motion = MOTION.computeIfAbsent(entity, ignored -> {
            Motion created = new Motion();
            created.age = state.field_53328;
            return created;
        });
        // Clamped to 0..2, so a backwards step adds nothing and a long gap adds at most 2; e.g. 10
        // then 15 gives 2.
        float elapsed = Math.max(0.0F, Math.min(2.0F, state.field_53328 - motion.age));
        motion.age = state.field_53328;

        if (!PixoClient.bool("item_physics", "tumble")) {
            motion.angle = 0.0F;
        } else if (!grounded) {
            float speed = (float) PixoClient.number("item_physics", "speed");
            // At speed 1 and an elapsed step of 1 the angle grows by 2 degrees, wrapping below
            // 360.
            motion.angle = (motion.angle + elapsed * 2.0F * speed) % 360.0F;
        } else if (state.field_55310.method_72173().method_17941() <= 0.0625
                || PixoClient.bool("item_physics", "settle")) {
            motion.angle = ItemPose.settle(motion.angle, elapsed,
                    state.field_55310.method_72173().method_17941() > 0.0625);
        }
        extra.pixo$tumble(motion.angle);
    }

    /** Submits the item model with the extracted spin, tilt and tumble applied, one copy per
     *  stacked model. */
    public static void submit(class_10039 state, class_4587 pose, class_11659 commands) {
        if (state.field_55310.method_65606()) return;

        ItemPhysicsState extra = (ItemPhysicsState) state;
        class_238 box = state.field_55310.method_72173();
        double centerX = (box.field_1323 + box.field_1320) * 0.5;
        double centerY = (box.field_1322 + box.field_1325) * 0.5;
        double centerZ = (box.field_1321 + box.field_1324) * 0.5;

        float spin = switch (PixoClient.text("item_physics", "rotation")) {
            case "Off" -> 0.0F;
            case "Vanilla" -> class_1542.method_27314(state.field_53328, state.field_53435);
            default -> state.field_53435;
        };
        float flatPitch = PixoClient.bool("item_physics", "flat")
                ? (float) Math.toRadians(PixoClient.number("item_physics", "tilt")) : 0.0F;
        float roll = (float) Math.toRadians(extra.pixo$tumble());
        // Half of the box's vertical size after pitch and roll, plus a 0.012 margin.
        double halfHeight = ItemPose.verticalExtent(
                box.method_17939() * 0.5,
                box.method_17940() * 0.5,
                box.method_17941() * 0.5,
                flatPitch,
                roll) + 0.012;
        if (!PixoClient.bool("item_physics", "no_bobbing")) {
            // sin lies in -1..1, so the bob adds between 0 and 0.2.
            halfHeight += Math.sin(state.field_53328 / 10.0F + state.field_53435) * 0.1 + 0.1;
        }

        // At least one copy is drawn even when field_55311 is zero or negative; each further copy
        // sits 0.012 higher.
        int copies = Math.max(1, state.field_55311);
        for (int i = 0; i < copies; i++) {
            pose.method_22903();
            pose.method_22904(0.0, halfHeight + i * 0.012, 0.0);
            pose.method_22907(class_7833.field_40716.rotation(spin));
            pose.method_22907(class_7833.field_40714.rotation(flatPitch));
            pose.method_22907(class_7833.field_40716.rotation(roll));
            // The centre offset comes last, so it acts on the model first and all rotations pivot
            // about the box centre.
            pose.method_22904(-centerX, -centerY, -centerZ);
            state.field_55310.method_65604(pose, commands, state.field_61820,
                    class_4608.field_21444, state.field_61821);
            pose.method_22909();
        }
    }
}
