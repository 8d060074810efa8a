/*
 * Changes how a chat message is wrapped into display lines. The component is first replaced by
 * TwitchImages.display, then, if ChatHeads resolves a sender UUID, three spaces are put in front
 * before wrapping and the UUID is attached to the first wrapped line. Messages with no sender are
 * wrapped as vanilla would.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.chat.TwitchImages;
import eu.velredex.client.render.ChatHeads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GuiMessage.class)
public class ChatLineMixin {
    @Redirect(method = "splitLines", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/ComponentRenderUtils;wrapComponents(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/client/gui/Font;)Ljava/util/List;"))
    private List<FormattedCharSequence> lines(FormattedText text, int width, Font font) {
        if (text instanceof Component original) text = TwitchImages.display(original);
        UUID id = text instanceof Component c && ChatHeads.enabled() ? ChatHeads.resolve(c) : null;
        if (id == null) return ComponentRenderUtils.wrapComponents(text, width, font);
        // The leading spaces keep room at the start of the first line for the face drawn later.
        List<FormattedCharSequence> result = ComponentRenderUtils.wrapComponents(Component.literal("   ").append((Component) text), width, font);
        // Only the first line carries the UUID, so a wrapped message shows one head.
        if (!result.isEmpty()) ChatHeads.attach(result.getFirst(), id);
        return result;
    }
}
