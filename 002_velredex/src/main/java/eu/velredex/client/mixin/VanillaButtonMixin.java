/*
 * Redraws buttons in the client's style when fancy button effects are on. Buttons with empty
 * labels, and the types listed in pixo$drawsOwnContents, fall through to vanilla rendering. Every
 * other button tries SpriteButtons first, then the classic theme. The default style comes last and
 * uses a hover highlight eased over time. The two unique fields hold per-button animation state
 * between frames.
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
import eu.velredex.fabric.SpriteButtons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.components.PlainTextButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractButton.class)
public class VanillaButtonMixin {
    /**
     * Hover blend from 0 (idle) to 1 (hovered). It moves toward the current target on each styled
     * draw.
     */
    @Unique private float pixo$hover;
    /**
     * nanoTime of this button's previous styled draw. A value of 0 means it has not been drawn in
     * the default style yet.
     */
    @Unique private long pixo$time;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void style(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks,
                       CallbackInfo info) {
        if (!MenuEffects.fancy() || !MenuEffects.fancy("buttons")) return;
        AbstractButton button = (AbstractButton) (Object) this;
        // These buttons are left to their own or vanilla rendering.
        if (pixo$drawsOwnContents(button) || button.getMessage().getString().isEmpty()) return;
        // When SpriteButtons reports that it drew the button, nothing else is drawn.
        if (SpriteButtons.draw(button, graphics)) {
            info.cancel();
            return;
        }
        if (UiTheme.classic()) {
            UiTheme.button(graphics, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                    false, button.isHovered(), button.active);
            var font = Minecraft.getInstance().font;
            // Text is trimmed to the button width minus 10 pixels of padding, with no padding when
            // the button is under 14 tall. A 200x20 button allows 190 pixels of text.
            String text = TextCache.trim(font, button.getMessage().getString(),
                    button.getWidth() - (button.getHeight() < 14 ? 0 : 10));
            // The text is centred horizontally. An active button whose label carries its own color
            // keeps that color, forced opaque by ORing in full alpha. Otherwise the theme's text
            // color for the hover and active state is used.
            PixelStyle.text(graphics, text,
                    button.getX() + (button.getWidth() - TextCache.width(font, text)) / 2,
                    button.getY() + Math.max(0, (button.getHeight() - 8) / 2 - 1),
                    button.active && button.getMessage().getStyle().getColor() != null
                            ? 0xFF000000 | button.getMessage().getStyle().getColor().getValue()
                            : UiTheme.buttonText(button.isHovered(), button.active));
            info.cancel();
            return;
        }
        long now = System.nanoTime();
        // The elapsed time is capped at 0.1 s so that a long pause between draws does not jump the
        // animation. The first draw uses 1 s, which is not capped.
        double delta = pixo$time == 0 ? 1 : Math.min(.1, (now - pixo$time) / 1e9);
        pixo$time = now;
        float target = button.isHovered() ? 1 : 0;
        // Exponential easing closes 1-e^(-22·delta) of the gap on each draw. At 60 fps (delta ≈
        // 0.0167) that is about 31%; with delta 1 it is almost 100%. With animation off, the value
        // snaps straight to the target.
        pixo$hover = MenuEffects.animated()
                ? (float) (pixo$hover + (target - pixo$hover) * (1 - Math.exp(-delta * 22)))
                : target;
        // Fill and border are each blended between their idle color and their hover color by
        // pixo$hover.
        PixelStyle.box(graphics, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                MenuEffects.mix(PixelStyle.SURFACE, 0xFF513363, pixo$hover),
                MenuEffects.mix(PixelStyle.LINE, PixelStyle.GOLD, pixo$hover));
        graphics.centeredText(Minecraft.getInstance().font, button.getMessage(),
                button.getX() + button.getWidth() / 2, button.getY() + (button.getHeight() - 8) / 2,
                button.active ? PixelStyle.WHITE : PixelStyle.MUTED);
        info.cancel();
    }

    @Unique
    private static boolean pixo$drawsOwnContents(AbstractButton button) {
        return button instanceof Checkbox
                || button instanceof PlainTextButton
                || button instanceof MultiplayerNavigation.NavButton
                || button instanceof AccountEntryButton
                || button instanceof PixoPlusView.EffectButton
                || button instanceof GiftView.RecipientButton
                || button instanceof InboxView.MessageButton
                || button instanceof PixelButton
                || button instanceof PixelToggle
                || button instanceof PixelIconButton
                || button instanceof ChatChoiceButton
                || button instanceof ChatToggleButton
                || button instanceof LockIconButton;
    }
}
