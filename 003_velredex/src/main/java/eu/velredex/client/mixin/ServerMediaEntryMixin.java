/*
 * Modifies class_4267.class_4270 entries. A double click only counts if the entry is already
 * selected, and MOTD wrapping goes through a per-entry ServerMotdLayout. Content is shifted 2
 * pixels down, and the server name is trimmed to leave room for the count text. At HEAD of the
 * render method a row frame or media row is drawn beneath the entry. At TAIL, friend heads are
 * drawn on top, plus an outline when ServerRows is on. ServerMediaDraw can also replace the icon.
 * Every hook reads the shadowed field_19120.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.WrapWithCondition;

import eu.velredex.client.servermedia.ServerFriends;
import eu.velredex.client.servermedia.ServerMediaDraw;
import eu.velredex.client.servermedia.ServerMotdLayout;
import eu.velredex.client.servermedia.ServerRows;
import eu.velredex.client.ui.TextCache;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4267.class_4270.class)
public class ServerMediaEntryMixin {
    /**
     * This entry's server data; its field_3761 is what gets passed to ServerRows, ServerMediaDraw
     * and ServerFriends.
     */
    @Shadow
    @Final
    private class_642 field_19120;

    // A double click only counts when this entry is already the selected one.
    @ModifyVariable(method = "method_25402", at = @At("HEAD"), argsOnly = true)
    private boolean sameServer(boolean twice) {
        return twice && ServerRows.selected(this);
    }

    /**
     * A separate layout instance per entry rather than one shared by all rows.
     */
    @Unique
    private final ServerMotdLayout pixo$motd = new ServerMotdLayout();

    @Redirect(method = "method_25343",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;" +
                    "method_1728(Lnet/minecraft/class_5348;I)Ljava/util/List;"))
    private List<class_5481> pixo$motdLines(
            class_327 font, class_5348 text, int width) {
        // Replaces the font's line split with the layout's split of the same text and width.
        return pixo$motd.split(font, text, width);
    }

    @ModifyExpressionValue(method = {"method_25343", "method_25402"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4267$class_4270;" +
                    "method_73382()I"))
    private int pixo$contentY(int original) {
        // Render and click both read method_73382 shifted by 2, so drawn content and click
        // handling stay aligned; changing only one would offset clicks from what is shown.
        return original + 2;
    }

    @ModifyExpressionValue(method = {"method_25343"}, at = @At(value = "FIELD",
            target = "Lnet/minecraft/class_642;field_3752:Ljava/lang/String;"))
    private String pixo$name(String name) {
        class_4267.class_4270 entry =
                (class_4267.class_4270) (Object) this;
        class_327 font = class_310.method_1551().field_1772;
        // If method_55825 equals field_47883 the count text is field_3760, otherwise field_3753;
        // its width is reserved on the right of the name.
        class_2561 count = field_19120.method_55825()
                == class_642.class_9083.field_47883
                ? field_19120.field_3760 : field_19120.field_3753;
        // The name width is the entry width minus 55 minus the count width, with a floor of 16. A
        // width of 300 and a count of 30 give 215 pixels, and a count wider than the row still
        // leaves 16.
        return TextCache.trim(font, name, Math.max(16,
                entry.method_73387() - 55 - font.method_27525(count)));
    }

    @Inject(method = "method_25343", at = @At("HEAD"))
    private void banner(class_332 g, int mouseX, int mouseY, boolean hovered,
                        float tick, CallbackInfo ci) {
        class_4267.class_4270 entry =
                (class_4267.class_4270) (Object) this;
        // This is a HEAD injection, so the frame or media row is drawn before any of the entry's
        // own content.
        if (ServerRows.enabled()) {
            ServerRows.frame(g, field_19120.field_3761,
                    entry.method_73380(), entry.method_73382(), entry.method_73387(),
                    ServerRows.selected(this), hovered);
        } else {
            ServerMediaDraw.row(g, field_19120.field_3761, entry.method_73380(),
                    entry.method_73382(), entry.method_73387(), entry.method_73384());
        }
    }

    // With styled rows the row outline shows the hover state instead of the icon fill.
    @WrapWithCondition(method = "method_25343",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;" +
                    "method_25294(IIIII)V"))
    private boolean iconHover(class_332 g, int x, int y, int right, int bottom, int color) {
        // Every method_25294 fill in the render method is skipped while ServerRows is enabled, not
        // only the hover fill.
        return !ServerRows.enabled();
    }

    @Inject(method = "method_25343", at = @At("TAIL"))
    private void outline(class_332 g, int mouseX, int mouseY, boolean hovered,
                         float tick, CallbackInfo ci) {
        class_4267.class_4270 entry =
                (class_4267.class_4270) (Object) this;
        // Friend heads are drawn for every entry, at the same +2 offset as the content, even when
        // ServerRows is off.
        ServerFriends.draw(g, field_19120.field_3761, entry.method_73380(),
                entry.method_73382() + 2, entry.method_73387(), mouseX, mouseY);
        if (!ServerRows.enabled()) return;
        // The outline comes after friend heads and all entry content, so it overlays them.
        ServerRows.outline(g, entry.method_73380(), entry.method_73382(),
                entry.method_73387(), ServerRows.selected(this), hovered);
    }

    @Inject(method = "method_20134", at = @At("HEAD"), cancellable = true)
    private void icon(class_332 g, int x, int y, class_2960 original, CallbackInfo ci) {
        // The original icon is drawn only when ServerMediaDraw.icon returns false.
        if (ServerMediaDraw.icon(g, field_19120.field_3761, x, y)) ci.cancel();
    }

}
