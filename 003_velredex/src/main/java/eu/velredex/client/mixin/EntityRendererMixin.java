/*
 * Adds three behaviours to class_897 rendering. It records on each render state whether the state
 * was built from the entity in class_310.method_1551().field_1724, and uses that flag to scale the
 * shadow radius. After method_3936 it draws subtitles and, for class_10075 states, a countdown
 * label above the entity. The self flag is written in method_62354 and read later through
 * PixoEntityState, so shadow scaling relies on that hook having run for the same state.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.PixoEntityState;
import eu.velredex.client.render.SubtitleRenderer;

import java.util.Locale;

import net.minecraft.class_10017;
import net.minecraft.class_10075;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_897.class)
public class EntityRendererMixin {
    /**
     * The flag is written on every call, false as well as true, so a state never keeps a stale
     * value from an earlier entity.
     */
    @Inject(method = "method_62354", at = @At("HEAD"))
    private void localPlayer(class_1297 entity, class_10017 state, float tick, CallbackInfo callback) {
        ((PixoEntityState) state).pixo$self(entity == class_310.method_1551().field_1724);
    }

    @ModifyReturnValue(method = "method_65247", at = @At("RETURN"))
    private float freelookShadow(float radius, class_10017 state) {
        // Only the flagged state has its radius scaled; a radius of 0.5 with a factor of 0.4
        // yields 0.2.
        return ((PixoEntityState) state).pixo$self() ? radius * PixoClient.freelookDetailsOpacity() : radius;
    }

    @Inject(method = "method_3926", at = @At("TAIL"))
    private void voice(class_10017 state, class_4587 stack, class_11659 queue, class_12075 camera, CallbackInfo callback) {
    }

    @Inject(method = "method_3936", at = @At("TAIL"))
    private void tnt(class_10017 state, class_4587 stack, class_11659 queue, class_12075 camera, CallbackInfo callback) {
        SubtitleRenderer.draw(state, stack, queue, camera);
        class_310 client = class_310.method_1551();
        // Subtitles are drawn before this check, so hiding for debug or a non-class_10075 state
        // skips only the countdown label.
        if (PixoClient.hideHudForDebug() || !(((Object) state) instanceof class_10075 tnt)) {
            return;
        }
        // The setting is squared before being compared with field_53332, so a setting of 16 admits
        // values up to 256.
        if (!PixoClient.on("tnt") || client.field_1690.field_1842 || state.field_53332 > Math.pow(PixoClient.number("tnt", "distance"), 2)) {
            return;
        }
        // field_53596 is read as ticks and shown as seconds with one decimal, so 50 becomes
        // "2.5s". Negative values clamp to 0 and show "0.0s".
        class_5250 text = class_2561.method_43470(String.format(Locale.ROOT, "%.1fs", Math.max(0, tnt.field_53596) / 20.0));
        // This push and the pop at the end keep the translate, rotate and scale local to this
        // label.
        stack.method_22903();
        stack.method_22904(0.0D, state.field_53330 + 0.5D, 0.0D);
        stack.method_22907(camera.field_63081);
        // Shrinks font units by 0.025 and inverts Y, since font coordinates grow downward.
        stack.method_22905(0.025F, -0.025F, 0.025F);
        // Shifting x by minus half the text width centres the label. The colour switches once 20
        // ticks, one second, or fewer remain.
        queue.method_73478(stack, -client.field_1772.method_27525(text) / 2F, 0, text.method_30937(), false, class_327.class_6415.field_33993, 15728880, tnt.field_53596 <= 20F ? 0xFFFF6666 : 0xFFFDE00A, 0xB00B0710, 0);
        stack.method_22909();
    }
}
