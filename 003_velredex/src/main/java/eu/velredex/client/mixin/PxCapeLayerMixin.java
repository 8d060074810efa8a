/*
 * Rewrites the model argument of the method_73489 call in class_972.method_4177 for textures in
 * the velredex namespace. The cloth model is tried first when the capes physics setting is on.
 * Failing that, a texture accepted by CapeCatalog.alternateAtlas gets the PxCapeModel, and every
 * other texture keeps the original model.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.cosmetics.CapeCatalog;
import eu.velredex.client.cosmetics.ClothCapeModel;
import eu.velredex.client.cosmetics.PxCapeModel;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_972;
import net.minecraft.class_9950;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Swaps Velredex capes onto the cloth-physics model or the alternate-atlas model. */
@Mixin(class_972.class)
public class PxCapeLayerMixin {
    /**
     * Both models are built on first use and then reused for every later call on this layer
     * instance.
     */
    @Unique private class_9950 pixo$pxModel;
    @Unique private ClothCapeModel pixo$clothModel;

    @ModifyArgs(method = "method_4177",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_11659;method_73489(Lnet/minecraft/class_3879;"
                            + "Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;"
                            + "IIILnet/minecraft/class_11683$class_11792;)V"))
    private void pxAtlas(Args args) {
        class_10055 state = args.get(1);
        class_2960 texture = state.field_53520.comp_1627().comp_3627();
        if (texture.method_12836().equals("velredex")
                && PixoClient.bool("capes", "physics")) {
            if (pixo$clothModel == null) pixo$clothModel = new ClothCapeModel();
            // A false from prepare falls through to the alternate-atlas check, so that state can
            // still get the PxCapeModel or keep the original model.
            if (pixo$clothModel.prepare(state)) {
                args.set(0, pixo$clothModel);
                return;
            }
        }
        if (texture.method_12836().equals("velredex")
                && CapeCatalog.alternateAtlas(texture)) {
            if (pixo$pxModel == null) pixo$pxModel = PxCapeModel.create();
            args.set(0, pixo$pxModel);
        }
    }
}
