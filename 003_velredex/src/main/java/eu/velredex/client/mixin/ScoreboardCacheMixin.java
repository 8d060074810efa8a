package eu.velredex.client.mixin;

import eu.velredex.client.hud.ScoreboardRevision;

import net.minecraft.class_269;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Exposes a mutation revision for scoreboard caches. */
@Mixin(class_269.class)
public class ScoreboardCacheMixin implements ScoreboardRevision {
    @Unique private long pixo$revision;

    @Override public long pixo$revision() { return pixo$revision; }

    @Inject(method = { "method_1158", "method_1185", "method_1175", "method_1173",
            "method_1176", "method_55337", "method_1152", "method_1190", "method_1160",
            "method_1154", "method_1193", "method_1157(Ljava/lang/String;Lnet/minecraft/class_268;)V" },
            at = @At("TAIL"))
    private void changed(CallbackInfo ci) { pixo$revision++; }

    @Inject(method = "method_1172", at = @At("TAIL"))
    private void joined(CallbackInfoReturnable<Boolean> ci) { pixo$revision++; }
}
