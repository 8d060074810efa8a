/*
 * Alters the value a SpecialModelWrapper extracts for its special renderer during update.
 * ShieldCosmetics may replace the extracted value for any renderer. For shield renderers,
 * ShieldStatus then gets its turn, and ShieldStatusTintMixin reads any ShieldStatus.Argument it
 * finds in the data.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.cosmetics.ShieldCosmetics;
import eu.velredex.client.shield.ShieldStatus;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SpecialModelWrapper.class)
public class ShieldArgumentMixin {
    @Shadow @Final private SpecialModelRenderer<?> specialRenderer;

    @ModifyExpressionValue(method = "update",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/special/SpecialModelRenderer;extractArgument(Lnet/minecraft/world/item/ItemStack;)Ljava/lang/Object;"))
    private Object shield(Object original, ItemStackRenderState state,
                          ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
                          ClientLevel level, ItemOwner owner, int seed) {
        Object result = ShieldCosmetics.argument(specialRenderer, original, owner, context);
        // ShieldStatus runs second and gets the cosmetics result, so it can act on a value that
        // has already been replaced.
        if ((Object) specialRenderer instanceof ShieldSpecialRenderer) result = ShieldStatus.argument(result, owner, context);
        // The check compares references, so an equal but new object still counts as a change and
        // marks the state animated.
        if (result != original) state.setAnimated();
        return result;
    }
}
