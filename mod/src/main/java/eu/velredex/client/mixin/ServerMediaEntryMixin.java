/*
 * Changes how each online server row in the multiplayer list is drawn and clicked. The row
 * background goes in at the start of extractContent, as a styled frame when ServerRows is enabled
 * or as server media otherwise. Friends and the styled outline go in at the end. In between,
 * vanilla content is shifted down two pixels, MOTD lines are wrapped by a per-row
 * ServerMotdLayout, and the server name is trimmed to leave room for the status. The icon can be
 * replaced by server media, and double clicks only count on an already selected row.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerSelectionList.OnlineServerEntry.class)
public class ServerMediaEntryMixin {
    // A double click only counts when this row is already selected.
    @ModifyVariable(method = "mouseClicked", at = @At("HEAD"), argsOnly = true)
    private boolean sameServer(boolean doubleClick) { return doubleClick && ServerRows.selected(this); }
    /**
     * Supplies the ip used as the key for the media, friends and row-frame lookups below.
     */
    @Shadow @Final private ServerData serverData;

    /**
     * Each row entry holds its own layout, which produces the lines vanilla would have got from
     * Font.split.
     */
    @Unique
    private final ServerMotdLayout pixo$motd = new ServerMotdLayout();

    // MOTD lines are wrapped by Pixo's own layout instead of the vanilla splitter.
    @Redirect(method = "extractContent", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/Font;split(Lnet/minecraft/network/chat/FormattedText;I)Ljava/util/List;"))
    private List<FormattedCharSequence> pixo$motdLines(Font font, FormattedText text, int width) {
        return pixo$motd.split(font, text, width);
    }

    // Shift the row content down by two pixels, for drawing and clicks alike.
    @ModifyExpressionValue(method = {"extractContent", "mouseClicked"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/screens/multiplayer/ServerSelectionList$OnlineServerEntry;getContentY()I"))
    private int pixo$contentY(int rowY) { return rowY + 2; }

    @ModifyExpressionValue(method = "extractContent", at = @At(value = "FIELD",
        target = "Lnet/minecraft/client/multiplayer/ServerData;name:Ljava/lang/String;"))
    private String pixo$name(String name) {
        var entry = (ServerSelectionList.OnlineServerEntry) (Object) this;
        Font font = Minecraft.getInstance().font;
        // The name yields to whatever text fills the status slot: the version text for
        // incompatible servers, otherwise the status.
        Component status = serverData.state() == ServerData.State.INCOMPATIBLE ? serverData.version : serverData.status;
        return TextCache.trim(font, name,
            Math.max(16, entry.getContentWidth() - 55 - font.width(status)));
    }

    // Draw the row background before the vanilla content.
    @Inject(method = "extractContent", at = @At("HEAD"))
    private void banner(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float partialTicks, CallbackInfo ci) {
        var entry = (ServerSelectionList.OnlineServerEntry) (Object) this;
        // The handler's own getContentY calls are not shifted by pixo$contentY, so the background
        // sits at the unshifted row top.
        if (ServerRows.enabled()) ServerRows.frame(graphics, serverData.ip, entry.getContentX(), entry.getContentY(), entry.getContentWidth(), ServerRows.selected(this), hovering);
        else ServerMediaDraw.row(graphics, serverData.ip, entry.getContentX(), entry.getContentY(), entry.getContentWidth(), entry.getContentHeight());
    }

    @WrapWithCondition(method = "extractContent", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private boolean iconHover(GuiGraphicsExtractor graphics, int l, int t, int r, int b, int color) {
        // While styled rows are on, every fill(int,int,int,int,int) call inside extractContent is
        // skipped, not only one call.
        return !ServerRows.enabled();
    }

    // Friends and the row outline are drawn over the vanilla content.
    @Inject(method = "extractContent", at = @At("TAIL"))
    private void outline(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovering, float partialTicks, CallbackInfo ci) {
        var entry = (ServerSelectionList.OnlineServerEntry) (Object) this;
        // The +2 is added by hand to match the shift pixo$contentY applies to vanilla content.
        // Friends are drawn in both row styles.
        ServerFriends.draw(graphics, serverData.ip, entry.getContentX(), entry.getContentY() + 2, entry.getContentWidth(), mouseX, mouseY);
        if (!ServerRows.enabled()) return;
        ServerRows.outline(graphics, entry.getContentX(), entry.getContentY(), entry.getContentWidth(), ServerRows.selected(this), hovering);
    }

    @Inject(method = "extractIcon", at = @At("HEAD"), cancellable = true)
    private void icon(GuiGraphicsExtractor graphics, int x, int y, Identifier texture, CallbackInfo ci) {
        // ServerMediaDraw.icon returns true when it drew a media icon; otherwise the vanilla icon
        // is drawn.
        if (ServerMediaDraw.icon(graphics, serverData.ip, x, y)) ci.cancel();
    }
}
