package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_758;
import net.minecraft.class_9779;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_758.class)
public class FogMixin {
    @Redirect(method = "method_3211", at = @At(value = "FIELD", target = "Lnet/minecraft/class_7285;field_60582:F", opcode = Opcodes.GETFIELD, ordinal = 0))
    private float fog(class_7285 fog, class_4184 camera, int distance, class_9779 tick, float darkness, class_638 world) {
        if (!PixoClient.on("nofog")) {
            return fog.field_60582;
        }
        class_5636 camera_type = camera.method_19334();
        if (camera_type == class_5636.field_27888 || camera_type == class_5636.field_60563 || PixoClient.bool("nofog", "fluids")) {
            fog.field_60583 = 1_000_000f;
            fog.field_60582 = 1_000_000f;
            fog.field_60585 = 1_000_000f + 1;
            fog.field_60584 = 1_000_000f + 1;
            fog.field_60100 = 1_000_000f + 1;
            fog.field_60099 = 1_000_000f + 1;
        }
        return fog.field_60582;
    }
}
