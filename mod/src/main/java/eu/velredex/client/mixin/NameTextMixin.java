/*
 * Passes the content of each GuiMessage.Line through NameEffects.sequence with the "chat" context,
 * so whatever that method does to the sequence applies to every line returned from content.
 */
package eu.velredex.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import eu.velredex.client.render.NameEffects;

import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GuiMessage.Line.class)
public class NameTextMixin {
	@ModifyReturnValue(method = "content", at = @At("RETURN"))
	private FormattedCharSequence chat(FormattedCharSequence text) { return NameEffects.sequence(text, "chat"); }
}
