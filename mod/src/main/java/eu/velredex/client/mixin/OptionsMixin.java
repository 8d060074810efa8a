/*
 * Adjusts how options load. On the first load it checks whether the options file already names a
 * preferred graphics backend; if not, Vulkan is set once the load finishes. After every load, the
 * current backend is also recorded as the startup backend. The music slider defaults to zero
 * instead of one, and the mod's key mappings are merged into the key list at the head of each
 * load, with the key profile applied afterwards.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public class OptionsMixin {
    @Shadow private PreferredGraphicsApi preferredGraphicsBackendFromStartup;
    @Unique private boolean pixo$applyGraphicsDefault, pixo$graphicsDefaultsSeeded;

    @Unique private void pixo$graphicsDefault() {
        Path path = ((Options) (Object) this).getFile().toPath();
        try {
            // A missing file counts as having no saved backend, as does a file with no
            // preferredGraphicsBackend line.
            if (Files.notExists(path)) pixo$applyGraphicsDefault = true;
            else try (Stream<String> lines = Files.lines(path)) {
                pixo$applyGraphicsDefault = lines.noneMatch(line -> line.startsWith("preferredGraphicsBackend:"));
            }
        } catch (IOException ignored) {
            // If the file cannot be read, the backend setting is left alone.
            pixo$applyGraphicsDefault = false;
        }
    }

    @Unique private void pixo$graphicsStartup() {
        Options options = (Options) (Object) this;
        if (pixo$applyGraphicsDefault) {
            // Cleared so the default is forced at most once, even if load runs again.
            pixo$applyGraphicsDefault = false;
            options.preferredGraphicsBackend().set(PreferredGraphicsApi.VULKAN);
        }
        // The startup backend is refreshed from the current option after every load, not only when
        // the default was applied.
        preferredGraphicsBackendFromStartup = options.preferredGraphicsBackend().get();
    }

    @ModifyConstant(
            method = {"createSoundSliderOptionInstance"},
            constant = @Constant(doubleValue = 1.0))
    private double pixo$musicDefault(double original, String name, SoundSource source) {
        // For the music source, each 1.0 constant in that method becomes 0.0; every other source
        // keeps the original value.
        return source == SoundSource.MUSIC ? 0.0 : original;
    }

    @Shadow @Final @Mutable public KeyMapping[] keyMappings;

    public void pixo$appendKeys(List<KeyMapping> keys) {
        ArrayList<KeyMapping> result = new ArrayList<>(Arrays.asList(this.keyMappings));
        result.addAll(keys);
        this.keyMappings = result.toArray(KeyMapping[]::new);
    }

    @Inject(
            method = {"load"},
            at = @At("HEAD"))
    private void register(CallbackInfo ci) {
        // The flag limits the file check to the first load, so later reloads do not read the file
        // again.
        if (!pixo$graphicsDefaultsSeeded) {
            pixo$graphicsDefaultsSeeded = true;
            pixo$graphicsDefault();
        }
        PixoKeys.loading = true;
        // The array returned by register replaces the key list before vanilla's load reads the key
        // entries.
        this.keyMappings = PixoKeys.register(this.keyMappings);
    }

    @Inject(method = {"load"}, at = @At("RETURN"))
    private void loaded(CallbackInfo ci) {
        pixo$graphicsStartup();
        // Runs after vanilla has read the file and after the backend has been recorded.
        PixoKeys.applyProfile();
    }
}
