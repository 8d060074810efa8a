/*
 * Adds a per-instance pixo$nameOnly flag to each EntityRenderState through the OcclusionState
 * interface, which has a getter and a setter; the flag starts false.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.OcclusionState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public class OcclusionStateMixin implements OcclusionState {
	@Unique
	private boolean pixo$nameOnly;

	@Override
	public boolean pixo$nameOnly() {
		return pixo$nameOnly;
	}

	@Override
	public void pixo$nameOnly(boolean nameOnly) {
		pixo$nameOnly = nameOnly;
	}
}
