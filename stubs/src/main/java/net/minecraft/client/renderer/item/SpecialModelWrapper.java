// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.special.SpecialModelRenderer;

/** An item model drawn by a special renderer (shields, banners, ...). */
public class SpecialModelWrapper {
    private final SpecialModelRenderer<?> specialRenderer;

    public SpecialModelWrapper(SpecialModelRenderer<?> specialRenderer) { this.specialRenderer = specialRenderer; }
}
