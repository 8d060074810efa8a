/*
 * Mixin-generated accessors on class_1132. There are setters for field_5522, field_5519 and
 * field_28075, and a getter for field_5519, so other code can read or replace those private
 * fields.
 */
package eu.velredex.client.mixin;

import net.minecraft.class_1132;
import net.minecraft.class_1133;
import net.minecraft.class_1934;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1132.class)
public interface HostingServerAccess {
	@Accessor("field_5522")
	void pixo$publishedPort(int port);

	@Accessor("field_5519")
	class_1133 pixo$lanPinger();

	@Accessor("field_5519")
	void pixo$lanPinger(class_1133 pinger);

	@Accessor("field_28075")
	void pixo$publishedGameType(class_1934 gameType);
}
