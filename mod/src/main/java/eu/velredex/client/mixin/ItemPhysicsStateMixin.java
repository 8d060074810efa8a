/*
 * Adds two per-state fields to ItemEntityRenderState, a grounded flag and a tumble value, and
 * implements ItemPhysicsState with plain getters and setters for them. Both fields start at the
 * Java defaults, false and 0, until set.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.render.ItemPhysicsState;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemEntityRenderState.class)
public class ItemPhysicsStateMixin implements ItemPhysicsState {
	@Unique private boolean pixo$grounded;
	@Unique private float pixo$tumble;

	@Override
	public void pixo$grounded(boolean grounded) {
		pixo$grounded = grounded;
	}

	@Override
	public boolean pixo$grounded() {
		return pixo$grounded;
	}

	@Override
	public void pixo$tumble(float tumble) {
		pixo$tumble = tumble;
	}

	@Override
	public float pixo$tumble() {
		return pixo$tumble;
	}
}
