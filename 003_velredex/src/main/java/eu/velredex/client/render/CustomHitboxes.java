package eu.velredex.client.render;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/**
 * Configurable entity hitbox outlines.
 */
public final class CustomHitboxes {

    public record Outline(class_238 box, int color, float width, float eyeHeight) {}

    /** Nonzero while an entity portrait is being rendered; hitboxes are skipped then. */
    public static int portraitDepth;

    private CustomHitboxes() {
    }

    /** Whether vanilla's debug hitbox should be skipped for this entity. */
    public static boolean suppressSelfDebug(class_1297 entity) {
        return portraitDepth > 0
                || (entity == class_310.method_1551().field_1724 && PixoClient.hideFreelookHitbox());
    }

    /** Whether the targeted entity is within the player's inclusive hit-reach distance. */
    public static boolean reachable(class_1297 entity) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null || !(minecraft.field_1765 instanceof class_3966 hit)
                || hit.method_17782() != entity) {
            return false;
        }

        double reach = minecraft.field_1724.method_55755();
        return minecraft.field_1724.method_33571().method_1025(hit.method_17784()) <= reach * reach;
    }

    public static Outline extract(class_1297 entity) {
        class_310 minecraft = class_310.method_1551();
        if (PixoClient.on("hitbox") && minecraft.field_1724 != null && minecraft.field_1687 != null
                && !minecraft.field_1690.field_1842 && portraitDepth <= 0
                && !entity.method_5767() && !entity.method_31481()) {
            if (entity == minecraft.field_1724
                    && (!PixoClient.bool("hitbox", "self") || PixoClient.hideFreelookHitbox()
                            || minecraft.field_1690.method_31044().method_31034())) {
                return null;
            }

            boolean enabled = entity instanceof class_1657
                    ? PixoClient.bool("hitbox", "players")
                    : entity instanceof class_1309
                    ? PixoClient.bool("hitbox", "mobs")
                    : PixoClient.bool("hitbox", "other");
            double maximumDistance = PixoClient.number("hitbox", "distance");
            if (!enabled || entity.method_5858(minecraft.field_1724) > maximumDistance * maximumDistance) {
                return null;
            }

            boolean looked = PixoClient.bool("hitbox", "highlight") && reachable(entity);
            String prefix = looked ? "highlight_" : "";
            int alpha = (int) Math.round(PixoClient.number("hitbox", "opacity") * 2.55) << 24;
            int rgb = Colors.parse(PixoClient.text("hitbox", prefix + "color")) & 0x00FFFFFF;
            int color = alpha | rgb;
            if (entity == minecraft.field_1724) {
                color = (color & 0x00FFFFFF)
                        | (Math.round((color >>> 24) * PixoClient.freelookDetailsOpacity()) << 24);
            }
            if (color >>> 24 == 0) {
                return null;
            }

            // Box relative to the entity's position
            class_238 world = entity.method_5829().method_989(
                    -entity.method_23317(), -entity.method_23318(), -entity.method_23321());
            return new Outline(world, color, (float) PixoClient.number("hitbox", prefix + "width"),
                    PixoClient.bool("hitbox", "eyes") && entity instanceof class_1309
                            ? entity.method_5751() : -1.0F);
        }
        return null;
    }

    public static void submit(Outline outline, class_4587 pose, class_11659 commands) {
        if (outline == null) return;

        commands.method_73483(pose, class_12249.method_76015(), (last, vertices) -> {
            box(last, vertices, outline.box(), outline.color(), outline.width());
            if (outline.eyeHeight() >= 0.0F) {
                class_238 box = outline.box();
                box(last, vertices, new class_238(box.field_1323, outline.eyeHeight(), box.field_1321,
                        box.field_1320, outline.eyeHeight(), box.field_1324), outline.color(),
                        outline.width());
            }
        });
    }

    // Emits the twelve edges of the box as line segments, four per axis.
    private static void box(class_4587.class_4665 last, class_4588 vertices, class_238 box,
                            int color, float width) {
        for (int axis = 0; axis < 3; ++axis) {
            for (int a = 0; a < 2; ++a) {
                for (int b = 0; b < 2; ++b) {
                    float x = (float) (axis == 0 || a == 0 ? box.field_1323 : box.field_1320);
                    float y = (float) (axis == 1 || (axis == 0 ? a : b) == 0 ? box.field_1322 : box.field_1325);
                    float z = (float) (axis == 2 || b == 0 ? box.field_1321 : box.field_1324);
                    float endX = axis == 0 ? (float) box.field_1320 : x;
                    float endY = axis == 1 ? (float) box.field_1325 : y;
                    float endZ = axis == 2 ? (float) box.field_1324 : z;
                    vertices.method_56824(last, x, y, z).method_39415(color).method_75298(width)
                            .method_60831(last, axis == 0 ? 1.0F : 0.0F,
                                    axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                    vertices.method_56824(last, endX, endY, endZ).method_39415(color).method_75298(width)
                            .method_60831(last, axis == 0 ? 1.0F : 0.0F,
                                    axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                }
            }
        }
    }
}
