package eu.velredex.fabric;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;

/** Extra first-person hand state carried by the hands render state (HandStateMixin). */
public interface HandExtras {
    /**
     * This pair shares one name: with no argument it reads the flag, and with one it sets it.
     */
    boolean pixo$use();
    void pixo$use(boolean using);
    ItemStackRenderState pixo$item(InteractionHand hand);
}
