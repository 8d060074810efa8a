/*
 * Takes over method_48579 for class_4264 widgets when fancy menus and the "buttons" effect are on.
 * Buttons that draw their own contents, and buttons with an empty label, fall through to vanilla.
 * Classic mode draws a themed button with a trimmed, centred label. Otherwise a box whose fill and
 * border blend toward hover colours is drawn, eased per button through the two unique fields. Both
 * paths cancel the vanilla body.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.chat.ChatChoiceButton;
import eu.velredex.client.chat.ChatToggleButton;
import eu.velredex.client.ui.AccountEntryButton;
import eu.velredex.client.ui.GiftView;
import eu.velredex.client.ui.InboxView;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.MultiplayerNavigation;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixelToggle;
import eu.velredex.client.ui.PixoPlusView;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_347;
import net.minecraft.class_4264;
import net.minecraft.class_4286;
import net.minecraft.class_7077;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4264.class)
public class VanillaButtonMixin {
    /**
     * Eased hover amount, moving toward 1 while hovered and toward 0 otherwise. It is the blend
     * factor given to MenuEffects.mix.
     */
    @Unique private float pixo$hover;
    /**
     * nanoTime of this button's previous animated frame. A value of 0 means it has not been drawn
     * yet.
     */
    @Unique private long pixo$time;

    @Inject(method = "method_48579", at = @At("HEAD"), cancellable = true)
    private void style(class_332 g, int mx, int my, float tick,
                       CallbackInfo ci) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("buttons")) return;
        class_4264 b = (class_4264) (Object) this;
        if (pixo$drawsOwnContents(b) || b.method_25369().getString().isEmpty()) return;
        if (UiTheme.classic()) {
            UiTheme.button(g, b.method_46426(), b.method_46427(), b.method_25368(),
                    b.method_25364(), false, b.method_49606(), b.field_22763);
            class_327 font = class_310.method_1551().field_1772;
            String label = TextCache.trim(font, b.method_25369().getString(),
                    b.method_25368() - (b.method_25364() < 14 ? 0 : 10));
            PixelStyle.text(g, label, b.method_46426() + (b.method_25368()
                            - TextCache.width(font, label)) / 2,
                    b.method_46427() + Math.max(0, (b.method_25364() - 8) / 2 - 1),
                    b.field_22763 && b.method_25369().method_10866().method_10973() != null
                            ? 0xFF000000 | b.method_25369().method_10866().method_10973().method_27716()
                            : UiTheme.buttonText(b.method_49606(), b.field_22763));
            ci.cancel();
            return;
        }
        long now = System.nanoTime();
        // The first frame uses dt = 1, which makes the blend factor about 1, so hover starts at
        // its target. Later gaps are capped at 0.1 seconds.
        double dt = pixo$time == 0 ? 1 : Math.min(.1, (now - pixo$time) / 1_000_000_000d);
        pixo$time = now;
        float target = b.method_49606() ? 1 : 0;
        pixo$hover = MenuEffects.animated()
                ? (float) (pixo$hover + (target - pixo$hover) * (1 - Math.exp(-dt * 22))) : target;
        PixelStyle.box(g, b.method_46426(), b.method_46427(),
                b.method_25368(), b.method_25364(),
                MenuEffects.mix(PixelStyle.SURFACE, 0xFF513363, pixo$hover),
                MenuEffects.mix(PixelStyle.LINE, PixelStyle.GOLD, pixo$hover));
        g.method_27534(class_310.method_1551().field_1772, b.method_25369(),
                b.method_46426() + b.method_25368() / 2,
                b.method_46427() + (b.method_25364() - 8) / 2,
                b.field_22763 ? PixelStyle.WHITE : PixelStyle.MUTED);
        ci.cancel();
    }

    @Unique
    private static boolean pixo$drawsOwnContents(class_4264 b) {
        // Any widget matched here returns from style without cancelling, so its own rendering runs
        // untouched.
        return (Object) b instanceof class_4286 || (Object) b instanceof class_7077
                || (Object) b instanceof MultiplayerNavigation.NavButton
                || (Object) b instanceof AccountEntryButton
                || (Object) b instanceof PixoPlusView.EffectButton
                || (Object) b instanceof GiftView.RecipientButton
                || (Object) b instanceof InboxView.MessageButton
                || (Object) b instanceof PixelButton
                || (Object) b instanceof PixelToggle
                || (Object) b instanceof PixelIconButton
                || (Object) b instanceof ChatChoiceButton
                || (Object) b instanceof ChatToggleButton
                || (Object) b instanceof class_347;
    }
}
