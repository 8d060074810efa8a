/*
 * Accessor mixin exposing OptionsSubScreen's lastScreen as pixo$parent(); MinecraftMixin uses it
 * to reuse an options screen's parent.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OptionsSubScreen.class)
public interface OptionsScreenAccess {
	@Accessor("lastScreen")
	Screen pixo$parent();
}
