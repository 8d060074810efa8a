package eu.velredex.client.performance;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_4587;

/** Implemented by entity renderers that support occlusion culling. */
public interface OcclusionRenderer {
	/**
	 * Returning true means the entity is treated as occluded for this frame's camera position.
	 */
	boolean pixo$hidden(class_1297 entity, class_243 camera, float partialTick);
	/** Submits the entity's name label for deferred rendering. */
	void pixo$submitName(class_10017 state, class_4587 matrices, class_11659 queue, class_12075 camera);
}
