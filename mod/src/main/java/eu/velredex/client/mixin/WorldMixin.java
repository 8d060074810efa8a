/*
 * Overrides the time, rain and thunder the client sees for its current level while the matching
 * features are on. The time comes from the "time" setting. Rain and thunder levels come from the
 * weather mode: "Clear" gives no rain, "Thunder" gives full rain and thunder, and any other mode
 * gives rain only. Every other level keeps its own values.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public class WorldMixin {
    /**
     * For the client's current level this returns the configured time when the time feature is on.
     * Otherwise it returns getOverworldClockTime, which for that level also passes through the
     * hook below.
     */
    public long dayTime() {
        Level level = (Level) (Object) this;
        return PixoClient.on("time") && level == Minecraft.getInstance().level
                ? (long) PixoClient.number("time", "time") : level.getOverworldClockTime();
    }

    @Inject(method = "getOverworldClockTime", at = @At("RETURN"), cancellable = true)
    private void time(CallbackInfoReturnable<Long> cir) {
        if (PixoClient.on("time") && (Object) this == Minecraft.getInstance().level) {
            // The setting is cast to long, so any fraction is dropped.
            cir.setReturnValue((long) PixoClient.number("time", "time"));
        }
    }

    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void rain(float delta, CallbackInfoReturnable<Float> cir) {
        if (PixoClient.on("weather") && (Object) this == Minecraft.getInstance().level) {
            // Every mode other than "Clear" reports full rain, including "Thunder".
            cir.setReturnValue(PixoClient.text("weather", "mode").equals("Clear") ? 0.0F : 1.0F);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void thunder(float delta, CallbackInfoReturnable<Float> cir) {
        if (PixoClient.on("weather") && (Object) this == Minecraft.getInstance().level) {
            cir.setReturnValue(PixoClient.text("weather", "mode").equals("Thunder") ? 1.0F : 0.0F);
        }
    }
}
