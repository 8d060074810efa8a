/*
 * Makes every class_897 implement OcclusionRenderer and adds an occlusion test to its method_3933.
 * pixo$hidden and pixo$submitName expose the shadowed method_62406, method_62358 and method_3926
 * to PerformanceEntityMixin, which picks between name-only and full drawing. method_3933 itself
 * turns a true result into false only for entities that ClientOcclusion.keepName rejects, leaving
 * kept-name entities to the name-only path.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.ClientOcclusion;
import eu.velredex.client.performance.OcclusionRenderer;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class PerformanceVisibilityMixin<T extends class_1297, S extends class_10017>
        implements OcclusionRenderer {
    @Shadow protected abstract class_238 method_62358(T entity);

    @Shadow protected abstract boolean method_62406(T entity);

    @Shadow protected abstract void method_3926(
            S state, class_4587 pose, class_11659 collector, class_12075 camera);

    @Override
    public boolean pixo$hidden(class_1297 entity, class_243 camera, float partial) {
        // The test short-circuits: method_62358 and ClientOcclusion.hidden run only when
        // method_62406 is true. The casts to T rely on the caller passing an entity this renderer
        // serves, as method_3953 provides in PerformanceEntityMixin.
        return method_62406((T) entity)
                && ClientOcclusion.hidden(entity, camera, method_62358((T) entity));
    }

    @Override
    public void pixo$submitName(class_10017 state, class_4587 pose,
            class_11659 collector, class_12075 camera) {
        method_3926((S) state, pose, collector, camera);
    }

    @Inject(method = "method_3933", at = @At("RETURN"), cancellable = true)
    private void pixo$occlusion(T entity, class_4604 frustum, double x, double y, double z,
            CallbackInfoReturnable<Boolean> ci) {
        // Only a true result can be changed, never a false one, and the test point is built from
        // the x, y, z arguments.
        if (ci.getReturnValueZ() && !ClientOcclusion.keepName(entity) && method_62406(entity)
                && ClientOcclusion.eligible(entity)
                && ClientOcclusion.hidden(entity, new class_243(x, y, z), method_62358(entity))) {
            ci.setReturnValue(false);
        }
    }
}
