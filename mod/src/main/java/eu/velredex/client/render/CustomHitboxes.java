/*
 * Decides for each entity whether and how to outline its bounding box, then emits that outline as
 * line geometry. extract checks the feature, GUI, portrait depth, visibility, per-category toggle,
 * distance limit and self-view rules. It packs a position-relative box, ARGB colour, width and
 * optional eye height into an Outline. submit turns a non-null Outline into line vertices. An
 * entity under the crosshair within hit reach can use separate highlight colour and width
 * settings.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Configurable entity hitbox outlines.
 */
public final class CustomHitboxes {

    /**
     * The box is relative to the entity position; eyeHeight is -1 when no eye line is drawn.
     */
    public record Outline(AABB box, int color, float width, float eyeHeight) {}

    /** Nonzero while an entity portrait is being rendered; hitboxes are skipped then. */
    public static int portraitDepth;

    private CustomHitboxes() {
    }

    /** Whether vanilla's debug hitbox should be skipped for this entity. */
    public static boolean suppressSelfDebug(Entity entity) {
        // Also true for the local player while freelook hides its hitbox.
        return portraitDepth > 0
                || (entity == Minecraft.getInstance().player && PixoClient.hideFreelookHitbox());
    }

    /** Whether the targeted entity is within the player's inclusive hit-reach distance. */
    public static boolean reachable(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !(minecraft.hitResult instanceof EntityHitResult hit)
                || hit.getEntity() != entity) {
            return false;
        }

        double reach = minecraft.player.entityInteractionRange();
        // Squared distances are compared, so no square root is taken and a hit exactly at reach
        // counts.
        return minecraft.player.getEyePosition().distanceToSqr(hit.getLocation()) <= reach * reach;
    }

    public static Outline extract(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (PixoClient.on("hitbox") && minecraft.player != null && minecraft.level != null
                && !minecraft.options.hideGui && portraitDepth <= 0
                && !entity.isInvisible() && !entity.isRemoved()) {
            // The local player is not outlined with self off, while freelook hides it, or in first
            // person.
            if (entity == minecraft.player
                    && (!PixoClient.bool("hitbox", "self") || PixoClient.hideFreelookHitbox()
                            || minecraft.options.getCameraType().isFirstPerson())) {
                return null;
            }

            // Players first, then any other living entity counts as a mob, and everything else as
            // other.
            boolean enabled = entity instanceof Player
                    ? PixoClient.bool("hitbox", "players")
                    : entity instanceof LivingEntity
                    ? PixoClient.bool("hitbox", "mobs")
                    : PixoClient.bool("hitbox", "other");
            double maximumDistance = PixoClient.number("hitbox", "distance");
            // Squared comparison; a distance setting of 16 allows a squared distance up to 256.
            if (!enabled || entity.distanceToSqr(minecraft.player) > maximumDistance * maximumDistance) {
                return null;
            }

            boolean looked = PixoClient.bool("hitbox", "highlight") && reachable(entity);
            String prefix = looked ? "highlight_" : "";
            // Opacity times 2.55 becomes the alpha byte; 50 gives Math.round(127.5) = 128, shifted
            // into bits 24 to 31.
            int alpha = (int) Math.round(PixoClient.number("hitbox", "opacity") * 2.55) << 24;
            int rgb = Colors.parse(PixoClient.text("hitbox", prefix + "color")) & 0x00FFFFFF;
            int color = alpha | rgb;
            if (entity == minecraft.player) {
                // For the local player the alpha is scaled by freelookDetailsOpacity; alpha 200 at
                // 0.5 becomes 100.
                color = (color & 0x00FFFFFF)
                        | (Math.round((color >>> 24) * PixoClient.freelookDetailsOpacity()) << 24);
            }
            // A fully transparent colour yields no Outline at all.
            if (color >>> 24 == 0) {
                return null;
            }

            // Box relative to the entity's position
            AABB world = entity.getBoundingBox().move(
                    -entity.getX(), -entity.getY(), -entity.getZ());
            // Eye height is measured from the entity's position, matching the shifted box.
            return new Outline(world, color, (float) PixoClient.number("hitbox", prefix + "width"),
                    PixoClient.bool("hitbox", "eyes") && entity instanceof LivingEntity
                            ? entity.getEyeHeight() : -1.0F);
        }
        return null;
    }

    public static void submit(Outline outline, PoseStack pose, SubmitNodeCollector commands) {
        if (outline == null) return;

        commands.submitCustomGeometry(pose, RenderTypes.lines(), (last, vertices) -> {
            box(last, vertices, outline.box(), outline.color(), outline.width());
            // The eye line is a box flat at eyeHeight: its vertical edges have zero length and
            // each horizontal edge is emitted twice, outlining a rectangle.
            if (outline.eyeHeight() >= 0.0F) {
                AABB box = outline.box();
                box(last, vertices, new AABB(box.minX, outline.eyeHeight(), box.minZ,
                        box.maxX, outline.eyeHeight(), box.maxZ), outline.color(),
                        outline.width());
            }
        });
    }

    // Emits the twelve edges of the box as line segments, four per axis.
    private static void box(PoseStack.Pose last, VertexConsumer vertices, AABB box,
                            int color, float width) {
        // For each axis, a and b fix the other two coordinates to min or max, picking one of four
        // parallel edges; axis 1, a 0, b 1 runs from (minX, minY, maxZ) to (minX, maxY, maxZ).
        for (int axis = 0; axis < 3; ++axis) {
            for (int a = 0; a < 2; ++a) {
                for (int b = 0; b < 2; ++b) {
                    float x = (float) (axis == 0 || a == 0 ? box.minX : box.maxX);
                    float y = (float) (axis == 1 || (axis == 0 ? a : b) == 0 ? box.minY : box.maxY);
                    float z = (float) (axis == 2 || b == 0 ? box.minZ : box.maxZ);
                    float endX = axis == 0 ? (float) box.maxX : x;
                    float endY = axis == 1 ? (float) box.maxY : y;
                    float endZ = axis == 2 ? (float) box.maxZ : z;
                    // Both ends carry a unit normal along the edge's axis.
                    vertices.addVertex(last, x, y, z).setColor(color).setLineWidth(width)
                            .setNormal(last, axis == 0 ? 1.0F : 0.0F,
                                    axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                    vertices.addVertex(last, endX, endY, endZ).setColor(color).setLineWidth(width)
                            .setNormal(last, axis == 0 ? 1.0F : 0.0F,
                                    axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                }
            }
        }
    }
}
