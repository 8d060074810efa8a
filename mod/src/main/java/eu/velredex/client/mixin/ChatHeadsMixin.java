/*
 * Draws player faces and Twitch images beside chat lines when the custom chat system is not
 * replacing vanilla chat. Each incoming message is first passed to ChatHeads.remember at the start
 * of addMessage. After vanilla has extracted the chat render state, the visible page of
 * trimmedMessages is walked again with the same scroll offset, fade and line spacing, so the
 * extras line up with the text vanilla just drew. The face for a line comes from ChatHeads.head
 * and is drawn only when the connection has a PlayerInfo for that UUID.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatSystem;
import eu.velredex.client.chat.TwitchImages;
import eu.velredex.client.render.ChatHeads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatHeadsMixin {
    /**
     * Wrapped display lines, read with chatScrollbarPos as the offset of the first visible line.
     */
    @Shadow @Final private List<GuiMessage.Line> trimmedMessages;

    @Shadow private int chatScrollbarPos;

    @Shadow
    public abstract int getLinesPerPage();

    @Shadow
    public abstract double getScale();

    @Inject(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V", at = @At("HEAD"))
    private void sender(Component c, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // Runs before vanilla adds the message, so ChatHeads sees the component before it is
        // wrapped into lines.
        ChatHeads.remember(c);
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V", at = @At("RETURN"))
    private void heads(GuiGraphicsExtractor g, Font font, int ticks, int mouseX, int mouseY, ChatComponent.DisplayMode mode, boolean cursor, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn if the custom chat replaces vanilla, if neither heads nor Twitch images
        // are active, if the HUD is hidden for debug, with no connection, or if chat is hidden.
        if (ChatSystem.replaces() || (!ChatHeads.enabled() && !TwitchImages.present()) || PixoClient.hideHudForDebug() || mc.getConnection() == null || mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN) return;
        float scale = (float) getScale();
        // Bottom edge of chat in scaled units; for example a GUI height of 240 at scale 1 gives
        // 200.
        int base = (int) Math.floor((g.guiHeight() - 40) / scale);
        double spacing = mc.options.chatLineSpacing().get();
        // Row height and text baseline offset follow the line spacing option: spacing 0 gives step
        // 9 and offset 8, spacing 0.5 gives step 13 and offset round(12 - 2) = 10.
        int step = (int) (9.0 * (spacing + 1.0));
        int textOffset = (int) Math.round(8.0 * (spacing + 1.0) - 4.0 * spacing);
        // Maps the opacity option onto 0.1 to 1.0, so even zero opacity leaves some alpha.
        float opacity = mc.options.chatOpacity().get().floatValue() * 0.9F + 0.1F;
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // Shifts by 4 to the right so x 0 below falls where the chat text column starts.
        g.pose().translate(4.0F, 0.0F);
        for (int i = 0; i < getLinesPerPage() && i + chatScrollbarPos < trimmedMessages.size(); i++) {
            GuiMessage.Line line = trimmedMessages.get(i + chatScrollbarPos);
            // In the foreground fade stays 1; otherwise it falls off in the last 20 of 200 ticks,
            // for example 190 ticks old gives (1 - 0.95) * 10 = 0.5.
            double fade = mode.foreground ? 1.0 : Math.clamp((1.0 - (ticks - line.addedTime()) / 200.0) * 10.0, 0.0, 1.0);
            // Fade is squared, so at opacity 1 and fade 0.5 alpha is (int) (255 * 0.25) = 63.
            int alpha = (int) (255.0F * opacity * fade * fade);
            // Lines that have almost faded out are skipped, as vanilla also does not draw them.
            if (alpha < 4) continue;
            // Counts upward from the bottom, one step per line, so i = 0 is the newest visible
            // line.
            int y = base - i * step - textOffset;
            g.pose().pushMatrix();
            g.pose().translate(0.0F, (float) y);
            TwitchImages.draw(g, font, line.content(), alpha);
            g.pose().popMatrix();
            // Images are drawn even with heads off; the head lookup runs only when heads are
            // enabled.
            UUID id = ChatHeads.enabled() ? ChatHeads.head(line.content()) : null;
            if (id == null) continue;
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            // The alpha goes into the top byte over white, so the face fades together with the
            // line.
            if (info != null) PlayerFaceExtractor.extractRenderState(g, info.getSkin(), 0, y, 8, alpha << 24 | 0xFFFFFF);
        }
        g.pose().popMatrix();
    }
}
