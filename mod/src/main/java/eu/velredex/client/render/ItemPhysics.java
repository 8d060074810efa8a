/*
 * Gives dropped items a physics-style pose. `extract` runs per entity and tracks a tumble angle
 * that spins while the item is airborne and eases back once it is grounded. It writes the grounded
 * flag and the angle into the render state through `ItemPhysicsState`. `submit` later reads only
 * that state: it lifts the model so its rotated box rests on the ground, then draws one copy per
 * stack count. Per-entity motion sits in a weak map, so an entry goes once its entity is no longer
 * strongly reachable.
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

public final class ItemPhysics {
    /**
     * `age` is the `ageInTicks` seen on the last extract, used to measure elapsed ticks; `angle`
     * is the tumble in degrees.
     */
    private static final class Motion { float age, angle; }
    private static final WeakHashMap<ItemEntity, Motion> MOTION = new WeakHashMap<>();

    public static void extract(ItemEntity entity, ItemEntityRenderState state) {
        ItemPhysicsState extra = (ItemPhysicsState) state;
        // Being in water counts as grounded, so floating items settle instead of tumbling.
        boolean ground = entity.onGround() || entity.isInWater();
        extra.pixo$grounded(ground);
        // Turning the feature off drops the entry and zeroes the tumble, so re-enabling starts
        // from a flat pose.
        if (!PixoClient.on("item_physics")) { MOTION.remove(entity); extra.pixo$tumble(0F); return; }
        // A new entry is seeded with the current age, so its first `dt` is 0 and it does not jump.
        Motion m = MOTION.computeIfAbsent(entity, e -> { Motion v = new Motion(); v.age = state.ageInTicks; return v; });
        // Elapsed ticks are clamped to 0..2. For example, an age going from 100 to 105 gives `dt`
        // 2, and going backwards gives 0.
        float dt = Math.max(0F, Math.min(2F, state.ageInTicks - m.age)); m.age = state.ageInTicks;
        // While airborne the angle grows by 2 × speed degrees per tick, wrapped below 360.
        if (!PixoClient.bool("item_physics","tumble")) { m.angle = 0F; }
        else if (!ground) m.angle = (m.angle + dt * 2F * (float) PixoClient.number("item_physics","speed")) % 360F;
        else {
            // A model deeper than 0.0625 counts as volumetric. Flat models always settle to a full
            // turn; volumetric ones settle to a quarter turn only when the settle option is on.
            boolean volume = state.item.getModelBoundingBox().getZsize() > 0.0625;
            if (!volume || PixoClient.bool("item_physics","settle")) m.angle = ItemPose.settle(m.angle, dt, volume);
        }
        extra.pixo$tumble(m.angle);
    }

    /**
     * Draws the item centred on its model box, with the rotations pivoting about that centre.
     */
    public static void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        if (state.item.isEmpty()) return;
        ItemPhysicsState extra = (ItemPhysicsState) state;
        AABB b = state.item.getModelBoundingBox();
        double cx = (b.minX + b.maxX) * .5, cy = (b.minY + b.maxY) * .5, cz = (b.minZ + b.maxZ) * .5;
        // The default mode uses `bobOffset` as a fixed per-entity yaw; "Vanilla" animates it over
        // time.
        float spin = switch (PixoClient.text("item_physics","rotation")) {
            case "Vanilla" -> ItemEntity.getSpin(state.ageInTicks, state.bobOffset);
            case "Off" -> 0F;
            default -> state.bobOffset;
        };
        float pitch = PixoClient.bool("item_physics","flat") ? (float) Math.toRadians(PixoClient.number("item_physics","tilt")) : 0F;
        float roll = (float) Math.toRadians(extra.pixo$tumble());
        // `verticalExtent` gives the half height of the rotated box, which lifts its lowest point
        // onto the ground; 0.012 adds a small gap.
        double lift = ItemPose.verticalExtent(b.getXsize()*.5, b.getYsize()*.5, b.getZsize()*.5, pitch, roll) + .012;
        // Bobbing adds between 0 and 0.2 on top of the resting lift.
        if (!PixoClient.bool("item_physics","no_bobbing")) lift += Math.sin(state.ageInTicks / 10F + state.bobOffset) * .1 + .1;
        // At least one copy is drawn even when `count` is 0.
        int copies = Math.max(1, state.count);
        for (int i = 0; i < copies; i++) {
            pose.pushPose();
            // Each extra copy sits 0.012 higher than the previous one, stacking them visibly.
            pose.translate(0, lift + i * .012, 0);
            pose.mulPose(Axis.YP.rotation(spin));
            pose.mulPose(Axis.XP.rotation(pitch));
            pose.mulPose(Axis.YP.rotation(roll));
            // Vertices see these in reverse: moved to the box centre, rolled about Y, pitched
            // about X, spun about Y, then lifted.
            pose.translate(-cx, -cy, -cz);
            state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            pose.popPose();
        }
    }
    private ItemPhysics() {}
}
