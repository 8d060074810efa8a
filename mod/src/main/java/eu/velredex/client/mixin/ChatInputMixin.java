/*
 * Extends the chat input screen with the custom chat system, an optional tool bar, screenshot
 * preview clicks and an opening animation. init records when the screen opened, and
 * pixoInputProgress turns that time into a 0 to 1 progress that slides the input up by up to 14
 * pixels and fades it in. Rendering and mouse clicks both use that same offset, so hit testing
 * matches what is drawn. Mouse clicks, drags, releases, scrolling and paging are first offered to
 * the tool bar, screenshot previews or ChatSystem, and reach vanilla only when none of them
 * consumes the event.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatInputTools;
import eu.velredex.client.chat.ChatSystem;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatInputMixin extends Screen {
    @Shadow CommandSuggestions commandSuggestions;
    @Shadow protected EditBox input;
    /**
     * System.nanoTime at the last init; start of the input slide animation.
     */
    @Unique private long pixoOpened;
    /**
     * Only set while ChatSystem.custom() is true at init; null means every tool hook is skipped.
     */
    @Unique private ChatInputTools pixoTools;

    /**
     * Exposes the screen's own style click handler so styles found by ChatSystem run vanilla click
     * actions.
     */
    @Invoker("handleComponentClicked")
    public abstract boolean pixoClickStyle(Style style, boolean shiftDown);

    protected ChatInputMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void opened(CallbackInfo ci) {
        pixoOpened = System.nanoTime();
        // Reports the input's left edge, less 2 and clamped at 0, and its distance from the screen
        // bottom plus 2.
        ChatSystem.inputBounds(Math.max(0, input.getX() - 2), height - input.getY() + 2);
        // The callback gives focus back to the input box, both as the screen's focused child and
        // on the box itself.
        pixoTools = ChatSystem.custom() ? new ChatInputTools(input, width, height, () -> { setFocused(input); input.setFocused(true); }) : null;
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void removed(CallbackInfo ci) {
        // Runs when the screen closes, so ChatSystem drops its focus state.
        ChatSystem.unfocus();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void click(net.minecraft.client.input.MouseButtonEvent event, boolean twice, CallbackInfoReturnable<Boolean> ci) {
        // The y is shifted by the current slide offset, so a click lands on the tools where they
        // appear mid-animation.
        if (pixoTools != null && pixoTools.click(event.x(), event.y() - (1 - pixoInputProgress()) * 14, event.button())) {
            ci.setReturnValue(true);
            return;
        }
        if (ScreenshotTools.previewClick(event.x(), event.y(), event.button())) {
            ci.setReturnValue(true);
            return;
        }
        // All checks below apply only when the custom chat replaces vanilla; otherwise vanilla
        // handles the click.
        if (!ChatSystem.replaces()) return;
        if (commandSuggestions.mouseClicked(event)) {
            ci.setReturnValue(true);
            return;
        }
        // Clicks on the input box go to vanilla unless ChatSystem reports a resize handle at that
        // point.
        if (input.isMouseOver(event.x(), event.y()) && !ChatSystem.resizingAt(event.x(), event.y())) return;
        if (ChatSystem.click(this, event.x(), event.y(), event.button())) {
            ci.setReturnValue(true);
            return;
        }
        // Only button 0 follows clickable text styles in the custom chat.
        if (event.button() == 0) {
            Style style = ChatSystem.styleAt(event.x(), event.y());
            if (style != null && pixoClickStyle(style, minecraft.hasShiftDown())) ci.setReturnValue(true);
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void pixoToolsRender(GuiGraphicsExtractor g, int mx, int my, float tick, CallbackInfo ci) {
        if (pixoTools == null) return;
        float progress = pixoInputProgress();
        // The same offset as the input, with the mouse y moved back by it, so hover matches the
        // drawn position.
        float offset = (1 - progress) * 14;
        float old = eu.velredex.client.ui.UiOpacity.push(g, progress);
        g.pose().pushMatrix();
        g.pose().translate(0, offset);
        pixoTools.render(g, mx, (int) (my - offset));
        g.pose().popMatrix();
        eu.velredex.client.ui.UiOpacity.pop(g, old);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void pixoToolsKey(KeyEvent event, CallbackInfoReturnable<Boolean> ci) {
        // For key code 256 the tool bar may close first, then a ChatSystem menu; either one
        // consumes the key.
        if (event.key() == 256 && ((pixoTools != null && pixoTools.close()) || ChatSystem.dismissMenu())) ci.setReturnValue(true);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
        // ChatSystem sees the drag first; the screen's normal drag handling runs only if it
        // declines.
        return ChatSystem.drag(event.x(), event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        // A release can end in a style click, passed back through pixoClickStyle with the current
        // shift state.
        return ChatSystem.release(event.x(), event.y(), s -> pixoClickStyle(s, minecraft.hasShiftDown())) || super.mouseReleased(event);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void scroll(double x, double y, double horizontal, double vertical, CallbackInfoReturnable<Boolean> ci) {
        if (!ChatSystem.replaces()) return;
        if (commandSuggestions.mouseScrolled(vertical) || ChatSystem.scroll(x, y, vertical)) ci.setReturnValue(true);
    }

    /**
     * Vanilla page keys scroll by a line count; with replaced chat only the sign is kept, so
     * ChatSystem moves one page up or down.
     */
    @Redirect(method = "keyPressed", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/ChatComponent;scrollChat(I)V"))
    private void page(ChatComponent chat, int lines) {
        if (ChatSystem.replaces()) ChatSystem.page(Integer.signum(lines));
        else chat.scrollChat(lines);
    }

    @Unique
    private float pixoInputProgress() {
        // Returns 1 (fully shown) unless smooth chat and the input animation option are both on.
        return ChatSystem.smooth() && PixoClient.bool("chat", "input") ? (float) ChatSystem.ease(ChatSystem.progress(pixoOpened, System.nanoTime())) : 1;
    }

    /**
     * Wraps the screen's base rendering so everything it draws fades in and slides up with the
     * animation.
     */
    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void input(ChatScreen screen, GuiGraphicsExtractor g, int x, int y, float delta, Operation<Void> original) {
        float progress = pixoInputProgress();
        float old = eu.velredex.client.ui.UiOpacity.push(g, progress);
        g.pose().pushMatrix();
        g.pose().translate(0, (1 - progress) * 14);
        original.call(screen, g, x, y, delta);
        g.pose().popMatrix();
        eu.velredex.client.ui.UiOpacity.pop(g, old);
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private void inputBackground(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color, Operation<Void> original) {
        float progress = pixoInputProgress();
        float offset = (1 - progress) * 14;
        // Only fills starting in the bottom 24 pixels count as the input background; they are
        // reported to the tools and cut off at 2 pixels past inputRight.
        if (pixoTools != null && y1 >= height - 24) {
            pixoTools.inputBackground(y1, y2);
            x2 = Math.min(x2, pixoTools.inputRight() + 2);
        }
        g.pose().pushMatrix();
        g.pose().translate(0, offset);
        // Scales only the alpha byte by progress, for example 0x80000000 at progress 0.5 becomes
        // 0x40000000.
        original.call(g, x1, y1, x2, y2, ((int) ((color >>> 24) * progress)) << 24 | (color & 0xFFFFFF));
        g.pose().popMatrix();
    }

}
