/*
 * Exposes SpriteIconButton's private sprite size fields and its sprite and loading-state
 * extraction methods under pixo$ names. Client code can then measure a sprite button's parts and
 * draw them itself.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SpriteIconButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SpriteIconButton.class)
public interface SpriteButtonAccess {
    @Accessor("spriteWidth") int pixo$width();
    @Accessor("spriteHeight") int pixo$height();
    @Invoker("extractSprite") void pixo$sprite(GuiGraphicsExtractor graphics, int x, int y);
    @Invoker("extractLoadingStateIfLoading") boolean pixo$loading(GuiGraphicsExtractor graphics);
}
