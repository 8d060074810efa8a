/*
 * Takes over class_761's method_62210 whenever block_outline is on. It draws the hit shape from
 * the state, optionally with a colored fill on each box, and then a line outline in the configured
 * color and width. Coordinates are shifted relative to the camera position before drawing.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;
import eu.velredex.client.render.BlockFaces;

import net.minecraft.class_11658;
import net.minecraft.class_12074;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_9974;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public class BlockOutlineMixin {
    /** Replaces the vanilla block outline with the configured fill and line style. */
    @Inject(method = "method_62210", at = @At("HEAD"), cancellable = true)
    private void outline(class_4597.class_4598 source, class_4587 pose, boolean transparent,
                         class_11658 state, CallbackInfo ci) {
        if (!PixoClient.on("block_outline")) return;
        // Cancelled before the null and flag checks, so with the module on, vanilla never draws,
        // even when nothing is drawn here.
        ci.cancel();
        class_12074 hit = state.field_63083;
        // A call whose transparent flag differs from the hit's comp_4933() draws nothing.
        if (hit == null || hit.comp_4933() != transparent) return;
        class_243 camera = state.field_63082.field_63078;
        class_2338 pos = hit.comp_4932();
        double x = pos.method_10263() - camera.field_1352;
        double y = pos.method_10264() - camera.field_1351;
        double z = pos.method_10260() - camera.field_1350;
        if (PixoClient.bool("block_outline", "fill")) {
            class_4588 quads = source.method_73477(class_12249.method_76023());
            // Opacity becomes the alpha byte: 50 gives round(127.5) = 128, shifted into the top 8
            // bits and ORed with the parsed fill color masked to its low 24 bits.
            int color = (int) Math.round(PixoClient.number("block_outline", "opacity") * 2.55) << 24
                    | (Colors.parse(PixoClient.text("block_outline", "fill_color")) & 0xFFFFFF);
            // method_1089 hands over min and max corners. Each is offset by x, y and z, then
            // filled through BlockFaces.box with the same color.
            hit.comp_4935().method_1089((x0, y0, z0, x1, y1, z1) ->
                    BlockFaces.box(pose.method_23760(), quads, x + x0, y + y0, z + z0, x + x1, y + y1, z + z1, color));
        }
        class_9974.method_62296(pose, source.method_73477(class_12249.method_76015()), hit.comp_4935(),
                x, y, z, Colors.parse(PixoClient.text("block_outline", "color")),
                (float) PixoClient.number("block_outline", "width"));
        source.method_37104();
    }
}
