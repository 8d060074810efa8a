/*
 * Exposes RenderType's create factory as a static Mixin invoker, so client code can build a named
 * render type from a RenderSetup.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface AuraRenderTypeAccess {
    @Invoker("create")
    static RenderType pixo$create(String name, RenderSetup setup) {
        // Mixin replaces this body with the call to create, so it only runs if the mixin was not
        // applied.
        throw new AssertionError();
    }
}
