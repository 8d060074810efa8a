/*
 * Changes first-person hands for the old animations module. With the swing option on, the item
 * swap scale read during tick is forced to 1. After extraction, the hands state records whether
 * the use key is held. With the block option on, the per-hand extra item states are refilled, and
 * only swords get a model. Those extra states and the use flag live in the HandExtras fields that
 * HandStateMixin adds to the render state.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.PixoClient;
import eu.velredex.fabric.HandExtras;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.FirstPersonHandsAndItems;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** First-person hand extras for the old animations module: no cooldown dip on the
 *  swing and extra item states for sword blocking. */
@Mixin(FirstPersonHandsAndItems.class)
public class HandExtractionMixin {

    /** With the legacy swing selected, the equip scale stays constant. */
    @ModifyExpressionValue(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;"
                    + "getItemSwapScale(F)F"))
    private float pixo$noCooldownDip(float scale) {
        // Returns 1 whatever the player's swap scale is, so the swing no longer depends on it;
        // with either option off, vanilla's value passes through.
        return PixoClient.on("old_animations") && PixoClient.bool("old_animations", "swing")
                ? 1f : scale;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void pixo$motion(LocalPlayer player, float partialTickTime,
            FirstPersonHandsAndItemsRenderState handsState, CallbackInfo ci) {
        HandExtras extra = (HandExtras) handsState;
        // Recorded on every extraction, even when the module is off, so readers always see the
        // current key state.
        extra.pixo$use(Minecraft.getInstance().options.keyUse.isDown());
        // Block pose: only swords get an extra item state, every other hand's state is cleared.
        if (PixoClient.on("old_animations") && PixoClient.bool("old_animations", "block")) {
            // Both hands are visited. Each extra state is cleared before it may be refilled, so a
            // hand that switched away from a sword keeps no stale model.
            ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = hand == InteractionHand.MAIN_HAND ? handsState.mainHandItem
                        : handsState.offHandItem;
                ItemStackRenderState itemState = extra.pixo$item(hand);
                itemState.clear();
                if (stack.is(ItemTags.SWORDS)) {
                    // Fills the extra state with the sword's model in the NONE display context for
                    // this player.
                    resolver.updateForLiving(itemState, stack, ItemDisplayContext.NONE, player);
                }
            }
            return;
        }
    }
}
