package eu.velredex.client.mixin;

import eu.velredex.client.render.CustomHitboxes;
import eu.velredex.client.render.PixoEntityState;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public class HitboxMixin {
	@Inject(method = "method_72977", at = @At("RETURN"))
	private void extract(class_1297 entity, float delta, CallbackInfoReturnable<class_10017> info) {
		PixoEntityState state = (PixoEntityState) info.getReturnValue();
		state.pixo$outline(CustomHitboxes.extract(entity));
	}

	@Inject(method = "method_72976", at = @At("TAIL"))
	private void submit(class_10017 state, class_12075 camera, double x, double y, double z, class_4587 matrices, class_11659 queue, CallbackInfo info) {
		matrices.method_22903();
		matrices.method_22904(x, y, z);
		CustomHitboxes.submit(((PixoEntityState) state).pixo$outline(), matrices, queue);
		matrices.method_22909();
	}
}
