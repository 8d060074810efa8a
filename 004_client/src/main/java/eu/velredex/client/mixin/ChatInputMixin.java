/*
 * Extends the chat screen for the custom chat system. The open time drives a slide-up and fade of
 * the input, and the input's bounds are handed to ChatSystem. Optional ChatInputTools are created
 * when ChatSystem.custom() is true. Mouse clicks go to the tools, then the screenshot preview,
 * then ChatSystem before vanilla, while drag and release go to ChatSystem first. The screen, the
 * input background and the tools share one progress value and a 14-pixel downward offset, so they
 * move together, and tool click coordinates are shifted back by the same offset.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatInputTools;
import eu.velredex.client.chat.ChatSystem;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.fabric.SdlInput;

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
    @Shadow
    CommandSuggestions commandSuggestions;

    @Shadow
    protected EditBox input;

    /**
     * System.nanoTime at init; the start time for the input animation.
     */
    @Unique
    private long pixoOpened;

    /**
     * Null when ChatSystem.custom() is false; every use checks for null first.
     */
    @Unique
    private ChatInputTools pixoTools;

    /**
     * Exposes ChatScreen's handleComponentClicked so styles found by ChatSystem trigger the
     * vanilla click action.
     */
    @Invoker("handleComponentClicked")
    public abstract boolean pixoClickStyle(Style style, boolean copyOnShift);

    /**
     * Exists so the class compiles against Screen's constructor.
     */
    protected ChatInputMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void opened(CallbackInfo ci) {
        pixoOpened = System.nanoTime();
        // Passes the input's left edge minus 2, clamped at 0, and the distance from the screen
        // bottom to the input top plus 2; for example, height 240 and input y 226 give 16.
        ChatSystem.inputBounds(
                Math.max(0, this.input.getX() - 2),
                this.height - this.input.getY() + 2
        );
        // The callback puts focus back on the input box.
        pixoTools = ChatSystem.custom()
                ? new ChatInputTools(input, width, height, () -> {
                    setFocused(input);
                    input.setFocused(true);
                })
                : null;
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void removed(CallbackInfo ci) {
        ChatSystem.unfocus();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void click(final MouseButtonEvent event, final boolean doubleClick, CallbackInfoReturnable<Boolean> ci) {
        // The tools are drawn offset downward, so the click y is shifted up by the same amount; at
        // progress 0.5 that is 7 pixels. Tools and the screenshot preview take clicks even when
        // ChatSystem does not replace vanilla chat.
        if (pixoTools != null && pixoTools.click(
                event.x(),
                event.y() - (1.0F - pixoInputProgress()) * 14.0F,
                SdlInput.legacyMouse(event.button())
        )) {
            ci.setReturnValue(true);
            return;
        }
        if (ScreenshotTools.previewClick(event.x(), event.y(), SdlInput.legacyMouse(event.button()))) {
            ci.setReturnValue(true);
            return;
        }
        if (!ChatSystem.replaces()) {
            return;
        }
        if (this.commandSuggestions.mouseClicked(event)) {
            ci.setReturnValue(true);
            return;
        }
        // Clicks on the input go to vanilla handling unless ChatSystem reports a resize handle at
        // that point.
        if (this.input.isMouseOver(event.x(), event.y()) && !ChatSystem.resizingAt(event.x(), event.y())) {
            return;
        }
        if (ChatSystem.click(this, event.x(), event.y(), SdlInput.legacyMouse(event.button()))) {
            ci.setReturnValue(true);
            return;
        }
        // 0 is the left button
        if (SdlInput.legacyMouse(event.button()) == 0) {
            // The shift state is passed as copyOnShift to the vanilla click handler.
            Style style = ChatSystem.styleAt(event.x(), event.y());
            if (style != null && pixoClickStyle(style, this.minecraft.hasShiftDown())) {
                ci.setReturnValue(true);
            }
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void pixoToolsRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                               float partialTick, CallbackInfo ci) {
        // Drawn at TAIL, over the rest of the screen, with the same opacity and offset; the mouse
        // y is shifted back so hover matches the drawn position.
        if (pixoTools != null) {
            float progress = pixoInputProgress();
            float offset = (1.0F - progress) * 14.0F;
            float old = UiOpacity.push(graphics, progress);
            graphics.pose().pushMatrix();
            graphics.pose().translate(0.0F, offset);
            pixoTools.render(graphics, mouseX, (int) (mouseY - offset));
            graphics.pose().popMatrix();
            UiOpacity.pop(graphics, old);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void pixoToolsKey(final KeyEvent event, CallbackInfoReturnable<Boolean> ci) {
        // 41 is the SDL scancode for Escape
        if (event.key() == 41 && (pixoTools != null && pixoTools.close() || ChatSystem.dismissMenu())) {
            ci.setReturnValue(true);
        }
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        // ChatSystem gets the drag first; release may also resolve a clicked style through the
        // invoker.
        return ChatSystem.drag(event.x(), event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        return ChatSystem.release(event.x(), event.y(), s -> pixoClickStyle(s, this.minecraft.hasShiftDown())) || super.mouseReleased(event);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void scroll(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> ci) {
        // When vanilla chat is not replaced, scrolling is left entirely to vanilla.
        if (!ChatSystem.replaces()) {
            return;
        }
        if (this.commandSuggestions.mouseScrolled(scrollY) || ChatSystem.scroll(mouseX, mouseY, scrollY)) {
            ci.setReturnValue(true);
        }
    }

    /**
     * Page keys pass only the sign of vanilla's scroll amount, so ChatSystem moves one page per
     * press in that direction.
     */
    @Redirect(
            method = "keyPressed",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/ChatComponent;scrollChat(I)V")
    )
    private void page(ChatComponent chat, int amount) {
        if (ChatSystem.replaces()) {
            ChatSystem.page(Integer.signum(amount));
        } else {
            chat.scrollChat(amount);
        }
    }

    @Unique
    private float pixoInputProgress() {
        // Returns 1, meaning no offset and full opacity, unless smoothing and the chat input
        // option are both on; then it eases progress measured from the open time.
        return ChatSystem.smooth() && PixoClient.bool("chat", "input")
                ? (float) ChatSystem.ease(ChatSystem.progress(pixoOpened, System.nanoTime()))
                : 1.0F;
    }

    /**
     * Wraps the Screen render call with the shared opacity and offset.
     */
    @WrapOperation(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V")
    )
    private void input(
            final ChatScreen screen,
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick,
            Operation<Void> original
    ) {
        float progress = pixoInputProgress();
        float old = UiOpacity.push(graphics, progress);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, (1.0F - progress) * 14.0F);
        original.call(screen, graphics, mouseX, mouseY, partialTick);
        graphics.pose().popMatrix();
        UiOpacity.pop(graphics, old);
    }

    /**
     * Wraps every fill in extractRenderState; a fill whose top lies within 24 pixels of the bottom
     * is treated as the input background when tools exist.
     */
    @WrapOperation(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"
            )
    )
    private void inputBackground(
            GuiGraphicsExtractor graphics,
            int x0,
            int y0,
            int x1,
            int y1,
            int color,
            Operation<Void> original
    ) {
        float progress = pixoInputProgress();
        float offset = (1.0F - progress) * 14.0F;
        if (pixoTools != null && y0 >= this.height - 24) {
            pixoTools.inputBackground(y0, y1);
            // Clips the background's right edge to just past the tools' input area.
            x1 = Math.min(x1, pixoTools.inputRight() + 2);
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, offset);
        // Only the alpha byte is scaled by progress; for example, 0x80 at progress 0.5 becomes
        // 0x40, and the RGB bits are kept.
        original.call(graphics, x0, y0, x1, y1,
                (int) ((color >>> 24) * progress) << 24 | (color & 0xffffff));
        graphics.pose().popMatrix();
    }
}
