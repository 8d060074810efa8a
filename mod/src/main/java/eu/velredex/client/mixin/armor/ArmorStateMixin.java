/*
 * Adds a UUID slot to AvatarRenderState for an armor owner, which is read and written through the
 * two ArmorRenderState accessor methods.
 */
package eu.velredex.client.mixin.armor;

import eu.velredex.client.armor.ArmorRenderState;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public class ArmorStateMixin implements ArmorRenderState {
	@Unique
	private UUID pixo$armorOwner;

	@Override
	public UUID pixo$armorOwner() {
		return pixo$armorOwner;
	}

	@Override
	public void pixo$armorOwner(UUID owner) {
		pixo$armorOwner = owner;
	}
}
