package eu.velredex.client.mixin;

import net.minecraft.class_11603;
import net.minecraft.class_11719;
import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_327.class)
public interface FontGlyphAccess {
    @Invoker("method_72732")
    class_11603 pixo$source(class_11719 glyph);
}
