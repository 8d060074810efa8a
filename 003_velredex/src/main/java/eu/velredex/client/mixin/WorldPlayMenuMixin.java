/*
 * Adds the mod's play-navigation bar to a screen and moves the screen's widgets below it. After
 * init builds the navigation, it runs method_48640 again. That method's head and tail injections
 * size the header from the navigation's position, hide class_7842 children, and place the text
 * field and list in a centred panel. Clicks go to the navigation first and fall back to the
 * screen's normal handling.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PlayNavigation;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_526;
import net.minecraft.class_528;
import net.minecraft.class_7842;
import net.minecraft.class_8132;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_526.class)
public abstract class WorldPlayMenuMixin extends class_437 {
    @Shadow @Final private class_8132 field_62187;
    @Shadow private class_528 field_3218;
    @Shadow protected class_342 field_3220;

    @Unique private PlayNavigation pixo$navigation;

    protected WorldPlayMenuMixin() {
        super(class_2561.method_43473());
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void pixo$init(CallbackInfo ci) {
        // Widgets created by PlayNavigation are added to this screen through method_37063.
        pixo$navigation = new PlayNavigation(this, "worlds", b -> method_37063(b));
        // Calls to method_48640 while pixo$navigation is null use the fixed 104 and 78; this call
        // runs it with the navigation set.
        method_48640();
    }

    @Inject(method = "method_48640", at = @At("HEAD"))
    private void pixo$header(CallbackInfo ci) {
        // The header sits 26 below the navigation's position, or at 104 without one, which is 78 +
        // 26, matching the fallback below.
        field_62187.method_48995(pixo$navigation == null ? 104 : pixo$navigation.position(field_22789) + 26);
    }

    @Inject(method = "method_48640", at = @At("TAIL"))
    private void pixo$place(CallbackInfo ci) {
        for (class_364 child : method_25396()) {
            if ((Object) child instanceof class_7842 title) title.field_22764 = false;
        }
        int navigationBottom = pixo$navigation == null ? 78 : pixo$navigation.position(field_22789);
        int w = PlayNavigation.panelWidth(field_22789);
        // Centres the panel; for example, screen width 400 and panel width 300 give x = 50.
        int x = (field_22789 - w) / 2;
        if (field_3220 != null) {
            field_3220.method_48229(x, navigationBottom);
            field_3220.method_25358(w);
        }
        if (field_3218 != null) {
            // The list starts 26 below the field, and its height is the screen height minus the
            // navigation bottom minus 90, at least 24; for example, height 480 and bottom 100 give
            // 290.
            field_3218.method_73369(w, Math.max(24, field_22790 - navigationBottom - 90), x, navigationBottom + 26);
        }
    }

    @Override
    public boolean method_25402(class_11909 event, boolean captured) {
        // A click the navigation handles returns true without reaching the screen's own handling.
        if (pixo$navigation != null && pixo$navigation.mouseClicked(event, captured)) return true;
        return super.method_25402(event, captured);
    }

}
