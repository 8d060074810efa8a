/*
 * Changes first-person item drawing in class_759 while old_animations is on. noCooldownDip forces
 * the swing scale read in method_3220 to 1. block draws tagged items in a blocking pose and
 * cancels the rest of method_3228. useSwing adds offsets to items in use. The swing, block, eat
 * and bow options, plus the "1.7" era checked by classic(), choose which parts apply. swing() is
 * the rotation sequence that both injections share.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import eu.velredex.client.PixoClient;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class AnimationMixin {
    @Shadow
    public abstract void method_3233(
            class_1309 entity,
            class_1799 stack,
            class_811 displayContext,
            class_4587 matrices,
            class_11659 queue,
            int light
    );

    /**
     * Returns true only when the module is on and the era text is exactly "1.7". Any other text
     * gives false.
     */
    private static boolean classic() {
        return PixoClient.on("old_animations") && PixoClient.text("old_animations", "era").equals("1.7");
    }

    /**
     * Four turns driven by progress, each mirrored by side. root and square pass values derived
     * from progress through method_15374. When both come out 0, the two middle turns vanish and
     * the first and last turns about field_40716 (side*45 and -side*45) cancel each other, which
     * is why block passes 0F for a still pose.
     */
    private static void swing(class_4587 pose, float progress, float side) {
        float root = class_3532.method_15374(class_3532.method_15355(progress) * (float) Math.PI);
        float square = class_3532.method_15374(progress * progress * (float) Math.PI);
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * (45.0F - square * 20.0F)));
        pose.method_22907(class_7833.field_40718.rotationDegrees(side * root * -20.0F));
        pose.method_22907(class_7833.field_40714.rotationDegrees(root * -80.0F));
        pose.method_22907(class_7833.field_40716.rotationDegrees(-side * 45.0F));
    }

    /** Removes the attack cooldown's damped swing scale. */
    @ModifyExpressionValue(method = "method_3220",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_75194(F)F"))
    private float noCooldownDip(float value) {
        // Returning 1 discards whatever method_75194 reported, so every swing draws at full scale.
        // This needs both the module and its swing option on.
        return PixoClient.on("old_animations") && PixoClient.bool("old_animations", "swing") ? 1F : value;
    }

    /** Restores the old sword blocking pose while the use key is held. */
    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void block(class_742 player, float tick, float pitch, class_1268 hand, float progress,
                       class_1799 stack, float equip, class_4587 pose, class_11659 queue,
                       int light, CallbackInfo ci) {
        // Falls through to vanilla unless five things hold: the block option is on, the stack has
        // tag field_42611, the options' field_1904 key reports method_1434(), and
        // player.method_31550() is false, besides the module itself.
        if (!PixoClient.on("old_animations") || !PixoClient.bool("old_animations", "block")
                || !stack.method_31573(class_3489.field_42611) || !class_310.method_1551().field_1690.field_1904.method_1434()
                || player.method_31550()) return;
        // field_5808 uses the player's method_6068() arm directly, and the other hand uses its
        // method_5928() counterpart. field_6183 maps to side 1 and anything else to -1. Every
        // offset and angle below is multiplied by side so the pose mirrors.
        boolean right = (hand == class_1268.field_5808 ? player.method_6068() : player.method_6068().method_5928()) == class_1306.field_6183;
        float side = right ? 1F : -1F;
        // This method_22903 pairs with method_22909 before cancel. Both must stay, so pose leaves
        // this method at the depth it entered with.
        pose.method_22903();
        // equip pushes the item down: an equip of 0.5 gives y = -0.52 - 0.3 = -0.82.
        pose.method_22904(side * 0.56D, -0.52D - equip * 0.6D, -0.72D);
        // The swing only animates in the 1.7 era with swing on. Otherwise progress 0F holds the
        // pose still.
        swing(pose, classic() && PixoClient.bool("old_animations", "swing") ? progress : 0F, side);
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * 45F));
        pose.method_22905(0.4F, 0.4F, 0.4F);
        pose.method_22904(side * -0.5D, 0.2D, 0D);
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * 30F));
        pose.method_22907(class_7833.field_40714.rotationDegrees(-80F));
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * 60F));
        pose.method_22904(0D, 0.25D, 0.125D);
        pose.method_22907(class_7833.field_40716.rotationDegrees(side * -135F));
        pose.method_22907(class_7833.field_40718.rotationDegrees(side * 25F));
        pose.method_22905(1.7F, 1.7F, 1.7F);
        // Draws the stack in display context field_4315 with the prepared pose. The cancel below
        // then skips vanilla's own drawing of this hand.
        method_3233(player, stack, class_811.field_4315, pose, queue, light);
        pose.method_22909();
        ci.cancel();
    }

    /** Applies the old eating and bow offsets while an item is in use. */
    @Inject(method = "method_3228",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V", shift = At.Shift.AFTER))
    private void useSwing(class_742 player, float tick, float pitch, class_1268 hand, float progress,
                          class_1799 stack, float equip, class_4587 pose, class_11659 queue,
                          int light, CallbackInfo ci) {
        // Runs just after method_3228 pushes pose, so these transforms sit inside that push and
        // vanilla's later ones build on them. Only the hand reported by method_6058() is touched,
        // and only while method_6115() is true.
        if (!PixoClient.on("old_animations") || !player.method_6115() || player.method_6058() != hand) return;
        float side = (hand == class_1268.field_5808
                ? player.method_6068()
                : player.method_6068().method_5928()) == class_1306.field_6183 ? 1F : -1F;
        // Counts as food only when the eat option is on and method_7976() is field_8950 or
        // field_8946.
        boolean food = PixoClient.bool("old_animations", "eat")
                && (stack.method_7976() == class_1839.field_8950 || stack.method_7976() == class_1839.field_8946);
        if (food) {
            if (classic()) swing(pose, progress, side);
            // Lowers the item by a tenth of equip: an equip of 0.5 gives -0.05.
            pose.method_22904(0D, -equip * 0.1D, 0D);
        }
        if (PixoClient.bool("old_animations", "bow") && stack.method_7909() instanceof class_1753) {
            // For class_1753 items the tilt is side*-5 degrees in the 1.7 era and 0 otherwise.
            // Swing motion is layered on only in that era.
            pose.method_22907(class_7833.field_40716.rotationDegrees(side * (classic() ? -5F : 0F)));
            pose.method_22904(side * -0.1D, 0.1D, 0D);
            if (classic()) swing(pose, progress, side);
        }
    }
}
