/*
 * Restyles vanilla buttons when fancy menu effects are on for buttons. It skips buttons that draw
 * themselves or have an empty label. Otherwise it tries a sprite drawing, then the classic theme,
 * then an animated pixel box, and each of these cancels vanilla drawing. Hover progress and the
 * last frame time are stored per button, so the fade continues across frames.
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
import net.minecraft.client.gui.Font;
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

@Mixin(value = AbstractButton.class)
public class VanillaButtonMixin {
    /**
     * Hover blend from 0 (resting) to 1 (hovered), used as the mix factor for fill and frame
     * colours.
     */
    @Unique private float pixo$hover;
    /**
     * Nanosecond time of the last animated frame; 0 means this button has not yet drawn on the
     * animated path.
     */
    @Unique private long pixo$time;

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void style(GuiGraphicsExtractor g, int mx, int my, float tick, CallbackInfo ci) {
        AbstractButton b = (AbstractButton) (Object) this;
        // Any of these conditions leaves the button entirely to vanilla rendering.
        if (!MenuEffects.fancy() || !MenuEffects.fancy("buttons") || pixo$drawsOwnContents(b) || b.getMessage().getString().isEmpty()) return;
        // A true result means SpriteButtons has drawn the button, so nothing else is drawn.
        if (SpriteButtons.draw(b, g)) { ci.cancel(); return; }
        if (UiTheme.classic()) {
            UiTheme.button(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), false, b.isHovered(), b.active);
            Font font = Minecraft.getInstance().font;
            // Buttons under 14 pixels tall get the full width for the label when trimming; taller
            // ones lose 10 pixels.
            String label = TextCache.trim(font, b.getMessage().getString(), b.getWidth() - (b.getHeight() < 14 ? 0 : 10));
            // The label is roughly centred vertically but never above the top edge, so height 20
            // puts it 5 pixels down. An active label with a style colour keeps that colour with
            // its top byte forced to 0xff.
            PixelStyle.text(g, label, b.getX() + (b.getWidth() - TextCache.width(font, label)) / 2, b.getY() + Math.max(0, (b.getHeight() - 8) / 2 - 1),
                    b.active && b.getMessage().getStyle().getColor() != null ? 0xff000000 | b.getMessage().getStyle().getColor().getValue() : UiTheme.buttonText(b.isHovered(), b.active));
            ci.cancel(); return;
        }
        // The first frame uses a 1-second step and later steps are capped at 0.1 seconds. A long
        // pause therefore cannot produce one huge easing step.
        long now = System.nanoTime(); double dt = pixo$time == 0 ? 1 : Math.min(.1, (now - pixo$time) / 1e9); pixo$time = now;
        // Eases toward the target by 1 - e^(-22·dt) of the remaining gap each frame: the 1-second
        // first step almost snaps, and dt 1/60 closes about 31%. With animation off the value
        // jumps straight to the target.
        float target = b.isHovered() ? 1 : 0; pixo$hover = MenuEffects.animated() ? (float) (pixo$hover + (target - pixo$hover) * (1 - Math.exp(-dt * 22))) : target;
        // The fill blends from the surface colour toward 0xff513363 and the frame from the line
        // colour toward gold as hover rises.
        PixelStyle.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), MenuEffects.mix(PixelStyle.SURFACE, 0xff513363, pixo$hover), MenuEffects.mix(PixelStyle.LINE, PixelStyle.GOLD, pixo$hover));
        // The label is centred with vanilla text drawing and is muted when the button is inactive.
        g.centeredText(Minecraft.getInstance().font, b.getMessage(), b.getX() + b.getWidth() / 2, b.getY() + (b.getHeight() - 8) / 2, b.active ? PixelStyle.WHITE : PixelStyle.MUTED);
        ci.cancel();
    }

    /**
     * Buttons of these types draw their own contents, so the style hook leaves them to vanilla and
     * to their own rendering.
     */
    @Unique private static boolean pixo$drawsOwnContents(AbstractButton b) {
        return b instanceof Checkbox || b instanceof PlainTextButton
                || b instanceof MultiplayerNavigation.NavButton || b instanceof AccountEntryButton || b instanceof PixoPlusView.EffectButton
                || b instanceof GiftView.RecipientButton || b instanceof InboxView.MessageButton
                || b instanceof PixelButton || b instanceof PixelToggle || b instanceof PixelIconButton || b instanceof ChatChoiceButton
                || b instanceof ChatToggleButton || b instanceof LockIconButton;
    }
}
