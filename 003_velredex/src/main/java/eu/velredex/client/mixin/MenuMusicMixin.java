package eu.velredex.client.mixin;

import eu.velredex.client.ui.MenuMusic;

import net.minecraft.class_1142;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1142.class)
public abstract class MenuMusicMixin {
	@Shadow public abstract void method_4859();
	@Unique private boolean pixo$menuMusic;

	@Inject(method = "method_18669", at = @At("HEAD"), cancellable = true)
	private void pixo$music(CallbackInfo info) {
		if (MenuMusic.active()) {
			if (!pixo$menuMusic) method_4859();
			pixo$menuMusic = true;
			MenuMusic.tick();
			info.cancel();
		} else if (pixo$menuMusic) {
			pixo$menuMusic = false;
			MenuMusic.stop();
		}
	}
}
