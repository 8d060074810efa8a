package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.cosmetics.ShieldCosmetics;
import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_10455;
import net.minecraft.class_10509;
import net.minecraft.class_10515;
import net.minecraft.class_11566;
import net.minecraft.class_1799;
import net.minecraft.class_638;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10455.class)
public class ShieldArgumentMixin {
    @Shadow @Final private class_10515<?> field_55366;

    @ModifyExpressionValue(method = "method_65584",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10515;method_65695(Lnet/minecraft/class_1799;)Ljava/lang/Object;"))
    private Object shield(Object original, class_10444 state,
                          class_1799 stack, class_10442 resolver, class_811 context,
                          class_638 level, class_11566 owner, int seed) {
        Object result = ShieldCosmetics.argument(field_55366, original, owner, context);
        if ((Object) field_55366 instanceof class_10509) result = ShieldStatus.argument(result, owner, context);
        if (result != original) state.method_70947();
        return result;
    }
}
