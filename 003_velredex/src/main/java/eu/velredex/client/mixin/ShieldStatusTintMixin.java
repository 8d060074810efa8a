package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.class_10509;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_811;
import net.minecraft.class_9323;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Tints the shield model parts with the colour carried by a wrapped ShieldStatus argument. */
@Mixin(class_10509.class)
public class ShieldStatusTintMixin {
    @WrapMethod(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V")
    private void status(class_9323 data, class_811 context,
                        class_4587 pose, class_11659 collector, int light,
                        int overlay, boolean foil, int outline,
                        Operation<Void> render) {
        int previous = ShieldStatus.push(data instanceof ShieldStatus.Argument argument ? argument.tint() : -1);
        try {
            render.call(ShieldStatus.unwrap(data), context, pose, collector, light, overlay, foil, outline);
        } finally {
            ShieldStatus.pop(previous);
        }
    }

    @ModifyArgs(method = "method_65707(Lnet/minecraft/class_9323;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IIZI)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_11659;method_73494(Lnet/minecraft/class_630;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IILnet/minecraft/class_1058;ZZILnet/minecraft/class_11683$class_11792;I)V"))
    private void parts(Args args) {
        args.set(8, ShieldStatus.tint((Integer) args.get(8)));
    }
}
