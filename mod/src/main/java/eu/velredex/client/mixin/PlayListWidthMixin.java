/*
 * Overrides the row width of the server and world selection lists, so rows fill the list width
 * less 20 pixels but are never narrower than 62. For example, a 300-wide list gives 280-wide rows,
 * and a 70-wide list gives 62.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Server and world list rows span the list width minus 20 px, at least 62 px. */
@Mixin({ServerSelectionList.class, WorldSelectionList.class})
public class PlayListWidthMixin {

    @Inject(method = "getRowWidth", at = @At("RETURN"), cancellable = true)
    private void pixo$width(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object reaches getWidth, since both target classes extend
        // AbstractSelectionList.
        cir.setReturnValue(Math.max(62, ((AbstractSelectionList<?>) (Object) this).getWidth() - 20));
    }
}
