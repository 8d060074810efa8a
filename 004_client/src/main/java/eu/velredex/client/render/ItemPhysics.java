/*
 * Tumbles and settles dropped items in two stages. extract runs with the entity and stores a
 * grounded flag and a tumble angle in degrees on the render state, and submit reads them back to
 * pose the model. A weak map keeps each entity's last age and angle between frames, so motion
 * builds up across extractions. Every behaviour comes from item_physics options, which are read
 * from PixoClient on each call.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import eu.velredex.client.PixoClient;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/**
 * Displays dropped items as lightweight physical tumblers. Falling items keep
 * their tumble and grounded items settle.
 */
public final class ItemPhysics {
    private static final class Motion {
        float age;
        float angle;
    }

    /**
     * Keys are weak, so an entry falls away once the item entity is no longer reachable; extract
     * both creates and removes entries.
     */
    private static final WeakHashMap<ItemEntity, Motion> MOTION = new WeakHashMap<>();

    public static void extract(ItemEntity drop, ItemEntityRenderState state) {
        var physical = (ItemPhysicsState) state;
        // Water counts as ground, so submerged items settle instead of tumbling.
        boolean onGround = drop.onGround() || drop.isInWater();
        physical.pixo$grounded(onGround);
        if (!PixoClient.on("item_physics")) {
            MOTION.remove(drop);
            physical.pixo$tumble(0F);
            return;
        }

        // A new entry starts at the current age, so its first frame yields a dt of 0 and no jump.
        var motion = MOTION.computeIfAbsent(drop, ignored -> {
            Motion created = new Motion();
            created.age = state.ageInTicks;
            return created;
        });
        // Clamps elapsed ticks to 0..2. Going from 10.0 to 10.5 gives 0.5, a 50-tick gap gives 2,
        // and an age that goes backwards gives 0.
        float dt = Math.max(0F, Math.min(2F, state.ageInTicks - motion.age));
        motion.age = state.ageInTicks;

        if (!PixoClient.bool("item_physics", "tumble")) {
            motion.angle = 0F;
        } else if (!onGround) {
            // At speed 5 and a dt of 1, the angle advances 10 degrees.
            motion.angle = (motion.angle
                + dt * 2F * (float)PixoClient.number("item_physics", "speed")) % 360F;
        } else {
            AABB model = state.item.getModelBoundingBox();
            // Models deeper than one pixel count as having volume.
            boolean volume = model.getZsize() > 1.0 / 16.0;
            // Flat models always settle; models with volume settle only when the settle option is
            // on, and otherwise keep their last angle.
            if (!volume || PixoClient.bool("item_physics", "settle")) {
                motion.angle = ItemPose.settle(motion.angle, dt, volume);
            }
        }
        physical.pixo$tumble(motion.angle);
    }

    public static void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        if (state.item.isEmpty()) return;
        var physical = (ItemPhysicsState) state;

        AABB model = state.item.getModelBoundingBox();
        double centerX = (model.minX + model.maxX) * 0.5;
        double centerY = (model.minY + model.maxY) * 0.5;
        double centerZ = (model.minZ + model.maxZ) * 0.5;
        float yaw = switch (PixoClient.text("item_physics", "rotation")) {
            case "Off" -> 0F;
            case "Vanilla" -> ItemEntity.getSpin(state.ageInTicks, state.bobOffset);
            default -> state.bobOffset;
        };
        float tilt = PixoClient.bool("item_physics", "flat")
            ? (float)Math.toRadians(PixoClient.number("item_physics", "tilt")) : 0F;
        float tumble = (float)Math.toRadians(physical.pixo$tumble());
        // verticalExtent receives the half-extents and both angles in radians; its result lifts
        // the model, plus a 0.012 gap.
        double contactY = ItemPose.verticalExtent(model.getXsize() * 0.5, model.getYsize() * 0.5, model.getZsize() * 0.5, tilt, tumble);
        double yOffset = contactY + 0.012;
        if (!PixoClient.bool("item_physics", "no_bobbing")) {
            // The bob adds between 0 and 0.2 blocks.
            yOffset += Math.sin(state.ageInTicks / 10F + state.bobOffset) * 0.1 + 0.1;
        }

        // At least one copy is drawn, and each further copy sits 0.012 higher.
        int count = Math.max(1, state.count);
        for (int i = 0; i < count; i++) {
            pose.pushPose();
            pose.translate(0, yOffset + i * 0.012, 0);
            // The transforms apply to vertices in reverse order: center the model at the origin,
            // tumble about Y, tilt about X, spin by yaw, then lift.
            pose.rotate(Axis.YP.rotation(yaw));
            pose.rotate(Axis.XP.rotation(tilt));
            pose.rotate(Axis.YP.rotation(tumble));
            pose.translate(-centerX, -centerY, -centerZ);
            state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            pose.popPose();
        }
    }

    private ItemPhysics() {}
}
