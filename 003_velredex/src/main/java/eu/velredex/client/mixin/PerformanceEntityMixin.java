/*
 * Adds a distance cutoff and a name-only drawing mode to class_898. method_3950 returns false for
 * entities past Performance.entityDistanceSquared. After method_72977 builds a class_10017 state,
 * pixo$preserveName stores on it whether only the name should be drawn. method_72976 later reads
 * that flag on the same state and either submits just the name through the renderer's
 * OcclusionRenderer hook or makes the usual method_3936 call. The renderer-side checks come from
 * PerformanceVisibilityMixin.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.OcclusionRenderer;
import eu.velredex.client.performance.OcclusionState;
import eu.velredex.client.performance.Performance;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public class PerformanceEntityMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void distance(class_1297 entity, class_4604 frustum, double x, double y, double z,
            CallbackInfoReturnable<Boolean> ci) {
        double limit = Performance.entityDistanceSquared;
        // Zero or less disables the cutoff; otherwise the result of method_5649 on x, y, z is
        // compared directly against the squared limit.
        if (limit > 0 && entity.method_5649(x, y, z) > limit) ci.setReturnValue(false);
    }

    @Inject(method = "method_72977", at = @At("RETURN"))
    private void pixo$preserveName(class_1297 entity, float partial,
            CallbackInfoReturnable<class_10017> ci) {
        class_10017 state = ci.getReturnValue();
        OcclusionState extension = (OcclusionState) state;
        // The flag is cleared first on every returned state, so it is true only when all the
        // checks below pass during this call.
        extension.pixo$nameOnly(false);
        class_898 dispatcher = (class_898) (Object) this;
        if (dispatcher.field_4686 == null || !ClientOcclusion.keepName(entity)
                || !ClientOcclusion.eligible(entity) || !ClientOcclusion.registered(entity)) return;
        class_897<class_1297, ?> renderer = dispatcher.method_3953(entity);
        // Renderers whose class lies outside net.minecraft. keep the flag false, so their entities
        // are always drawn in full.
        if (!renderer.getClass().getName().startsWith("net.minecraft.")) return;
        extension.pixo$nameOnly(((OcclusionRenderer) renderer).pixo$hidden(entity,
                dispatcher.field_4686.method_71156(), partial));
    }

    @WrapOperation(method = "method_72976",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_897;method_3936(Lnet/minecraft/class_10017;"
                            + "Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;"
                            + "Lnet/minecraft/class_12075;)V"))
    private void pixo$modelOrName(class_897<?, ?> renderer, class_10017 state,
            class_4587 pose, class_11659 collector, class_12075 camera,
            Operation<Void> original) {
        // When the flag is set, only pixo$submitName runs, which calls the renderer's method_3926
        // in place of method_3936.
        if (((OcclusionState) state).pixo$nameOnly()) {
            ((OcclusionRenderer) renderer).pixo$submitName(state, pose, collector, camera);
        } else {
            original.call(renderer, state, pose, collector, camera);
        }
    }
}
