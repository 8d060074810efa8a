// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Effects drawn over the view, such as fire while burning. */
public class ScreenEffectRenderer {
    private static final Identifier FIRE = Identifier.withDefaultNamespace("fire");

    /** Queues the fire overlay: one quad on each side of the view. */
    private static void submitFire(PoseStack pose, SubmitNodeCollector collector, TextureAtlasSprite sprite) {
        for (int side = 0; side < 2; side++) {
            float offset = side * 2 - 1;
            collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(FIRE), (last, consumer) -> buildFireQuad(last, consumer, offset));
        }
    }

    private static void buildFireQuad(PoseStack.Pose pose, VertexConsumer consumer, float offset) {
        int color = 0xE5FFFFFF;
        consumer.addVertex(pose, offset - 0.5F, -0.5F, -0.5F).setColor(color);
        consumer.addVertex(pose, offset + 0.5F, -0.5F, -0.5F).setColor(color);
        consumer.addVertex(pose, offset + 0.5F, 0.5F, -0.5F).setColor(color);
        consumer.addVertex(pose, offset - 0.5F, 0.5F, -0.5F).setColor(color);
    }
}
