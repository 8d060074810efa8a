/*
 * Blocks weather sounds that don't match the selected weather mode while the weather feature is
 * on. A blocked sound returns NOT_STARTED from play, so it never reaches the sound engine.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundManager.class)
public class WeatherSoundMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void weather(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> ci) {
        if (!PixoClient.on("weather")) return;
        String id = sound.getIdentifier().getPath();
        String mode = PixoClient.text("weather", "mode");
        // In "Clear" mode, every "weather.rain…" sound and the thunder sound are blocked. "Rain"
        // mode blocks only the thunder sound. Any other mode, such as "Thunder", lets everything
        // play.
        if ((mode.equals("Clear") && (id.startsWith("weather.rain") || id.equals("entity.lightning_bolt.thunder")))
                || (mode.equals("Rain") && id.equals("entity.lightning_bolt.thunder"))) {
            ci.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        }
    }
}
