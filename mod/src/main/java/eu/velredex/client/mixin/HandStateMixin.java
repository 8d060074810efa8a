/*
 * Adds two extra item render states, one per hand, and a use flag to the first-person hands render
 * state, and exposes them through HandExtras. HandExtractionMixin writes these on each extraction,
 * so their values always describe the most recent frame.
 */
package eu.velredex.client.mixin;

import eu.velredex.fabric.HandExtras;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(FirstPersonHandsAndItemsRenderState.class)
public class HandStateMixin implements HandExtras {
    /**
     * Created once per render state object and reused every frame; callers clear and refill it
     * rather than replacing it.
     */
    @Unique private final ItemStackRenderState pixo$main = new ItemStackRenderState();
    @Unique private final ItemStackRenderState pixo$off = new ItemStackRenderState();
    @Unique private boolean pixo$using;

    @Override public boolean pixo$use() { return pixo$using; }
    @Override public void pixo$use(boolean value) { pixo$using = value; }
    /**
     * Any hand other than the main hand maps to the off-hand state.
     */
    @Override public ItemStackRenderState pixo$item(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? pixo$main : pixo$off;
    }
}
