/*
 * Lets two client sound sources take over stream requests made through class_4237.method_19744.
 * When either one has a future for the identifier, that future is returned and the original method
 * body never runs. Otherwise the call proceeds untouched.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.emotes.EmoteSounds;
import eu.velredex.client.ui.MusicLibrary;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public class EmoteSoundMixin {
    @Inject(method = "method_19744", at = @At("HEAD"), cancellable = true)
    private void stream(class_2960 identifier, boolean looped, CallbackInfoReturnable<CompletableFuture<class_4234>> callback) {
        // MusicLibrary is asked first, so it wins over EmoteSounds when both can serve the same
        // identifier.
        CompletableFuture<class_4234> source = MusicLibrary.stream(identifier);
        if (source == null) {
            source = EmoteSounds.stream(identifier);
        }
        if (source != null) {
            callback.setReturnValue(source);
        }
    }
}
