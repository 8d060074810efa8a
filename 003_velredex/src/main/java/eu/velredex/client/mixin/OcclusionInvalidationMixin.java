package eu.velredex.client.mixin;

import eu.velredex.client.performance.ClientOcclusion;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public class OcclusionInvalidationMixin {
	@Inject(method = "method_16109", at = @At("HEAD"))
	private void pixo$blockChanged(class_2338 position, class_2680 previous, class_2680 current, CallbackInfo callback) {
		ClientOcclusion.blockChanged(position);
	}

	@Inject(method = "method_8413", at = @At("HEAD"))
	private void pixo$blockUpdated(class_2338 position, class_2680 previous, class_2680 current, int flags, CallbackInfo callback) {
		ClientOcclusion.blockChanged(position);
	}

	@Inject(method = "method_23782", at = @At("HEAD"))
	private void pixo$chunkLoaded(class_1923 position, CallbackInfo callback) {
		ClientOcclusion.chunkChanged(position.method_8326() >> 4, position.method_8328() >> 4);
	}

	@Inject(method = "method_18110", at = @At("HEAD"))
	private void pixo$chunkUnloaded(class_2818 chunk, CallbackInfo callback) {
		class_1923 position = chunk.method_12004();
		ClientOcclusion.chunkChanged(position.method_8326() >> 4, position.method_8328() >> 4);
	}
}
