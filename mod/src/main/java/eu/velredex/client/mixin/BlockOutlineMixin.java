/*
 * Replaces the vanilla block outline with a configurable one while block_outline is on. It can
 * draw a filled box with its own colour and opacity, and it then draws the outline lines with a
 * set colour and width. The targeted shape comes from the frame's LevelRenderState, and everything
 * is drawn relative to the camera position.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;
import eu.velredex.client.render.BlockFaces;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class BlockOutlineMixin {
    @Inject(method = "renderBlockOutline", at = @At("HEAD"), cancellable = true)
    private void outline(MultiBufferSource.BufferSource buffers, PoseStack pose, boolean translucent,
                         LevelRenderState level, CallbackInfo ci) {
        if (!PixoClient.on("block_outline")) return;
        // Cancelled before the null and translucency checks, so with the feature on vanilla never
        // draws an outline, even when this pass draws nothing.
        ci.cancel();
        BlockOutlineRenderState state = level.blockOutlineRenderState;
        // The outline is only drawn in the call whose translucent flag matches the state's, and
        // nothing is drawn when no block is targeted.
        if (state == null || state.isTranslucent() != translucent) return;
        Vec3 eye = level.cameraRenderState.pos;
        BlockPos pos = state.pos();
        // Block coordinates minus the camera position give offsets relative to the camera; for
        // example, block x 10 with eye x 9.5 gives 0.5.
        double x = pos.getX() - eye.x;
        double y = pos.getY() - eye.y;
        double z = pos.getZ() - eye.z;
        if (PixoClient.bool("block_outline", "fill")) {
            VertexConsumer v = buffers.getBuffer(RenderTypes.debugQuads());
            // Opacity is a 0–100 percentage scaled to an alpha byte (100 gives 255), shifted into
            // the top 8 bits and combined with the fill colour's RGB, since << and & bind tighter
            // than |.
            int color = (int) Math.round(PixoClient.number("block_outline", "opacity") * 2.55) << 24
                    | Colors.parse(PixoClient.text("block_outline", "fill_color")) & 0xFFFFFF;
            // Each box of the shape is filled separately, so a shape made of several boxes gets
            // one filled box per part.
            state.shape().forAllBoxes((x0, y0, z0, x1, y1, z1) -> BlockFaces.box(pose.last(), v,
                    x + x0, y + y0, z + z0, x + x1, y + y1, z + z1, color));
        }
        ShapeRenderer.renderShape(pose, buffers.getBuffer(RenderTypes.lines()), state.shape(),
                x, y, z, Colors.parse(PixoClient.text("block_outline", "color")),
                (float) PixoClient.number("block_outline", "width"));
        // Ends the batch of the last buffer requested, so the outline is submitted within this
        // call.
        buffers.endLastBatch();
    }
}
