/*
 * Extends class_500 to change the int constant 36 in its init to 52, add a PlayNavigation bar and
 * a friends toggle, and lay out the list beneath the navigation. At the TAIL of init the widgets
 * are created and method_48640 is called again. Its HEAD hook sets the header height. Its TAIL
 * hook hides class_7842 children, sizes and centres the list, and moves the toggle. Mouse clicks
 * reach the navigation before the screen's own handling.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.servermedia.ServerMedia;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PlayNavigation;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4267;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_7842;
import net.minecraft.class_8132;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_500.class)
public abstract class ServerMediaScreenMixin extends class_437 {
    @Shadow
    @Final
    private class_8132 field_62178;
    @Shadow
    protected class_4267 field_3043;
    @Shadow
    private class_4185 field_3041;
    @Unique
    private PlayNavigation pixo$navigation;
    @Unique
    private PixelIconButton pixo$friends;

    /**
     * Only satisfies class_437's constructor; mixin classes are not instantiated themselves.
     */
    protected ServerMediaScreenMixin() {
        super(class_2561.method_43473());
    }

    @ModifyConstant(method = "method_25426",
            constant = @Constant(intValue = 36))
    private int pixo$rowHeight(int original) {
        // Every int constant 36 in method_25426 becomes 52, not just the first.
        return 52;
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void pixo$refreshMedia(CallbackInfo ci) {
        ServerMedia.requestRefresh();
        // Navigation adds its buttons through method_37063, so they become children of this
        // screen.
        pixo$navigation = new PlayNavigation(this, "servers",
                b -> method_37063(b));
        // The button is 20 pixels wide and sits 24 pixels left of field_3041, leaving a 4-pixel
        // gap; pixo$position moves it again after each layout.
        pixo$friends = method_37063(new PixelIconButton(field_3041.method_46426() - 24, field_3041.method_46427(),
                20, 20, "Friends on servers", PixelIconButton.Icon.FRIENDS, () -> {
            // Dereferences PixoClient.config() at click time, so a config must be loaded by then.
            ClientConfig.Profile p = PixoClient.config().profile();
            p.serverFriendHeads = !p.serverFriendHeads;
            PixoClient.saveAsync(null);
        }));
        // Re-runs the layout now that pixo$navigation exists, so the header and list use its
        // position instead of the fallback 78.
        method_48640();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean twice) {
        // Navigation gets the click first; returning true keeps the screen and its children from
        // seeing it.
        if (pixo$navigation != null && pixo$navigation.mouseClicked(event, twice)) {
            return true;
        }
        return super.method_25402(event, twice);
    }

    @Inject(method = "method_48640", at = @At("HEAD"))
    private void pixo$header(CallbackInfo ci) {
        // The header height is 78 until the navigation exists, and after that the navigation's
        // position for the current width.
        field_62178.method_48995(pixo$navigation == null ? 78
                : pixo$navigation.position(field_22789));
    }

    @Inject(method = "method_48640", at = @At("TAIL"))
    private void pixo$position(CallbackInfo ci) {
        for (class_364 child : method_25396()) {
            // Every class_7842 child is hidden, not only the first one found.
            if (child instanceof class_7842 title) title.field_22764 = false;
        }
        if (field_3043 != null) {
            int w = PlayNavigation.panelWidth(field_22789);
            int top = pixo$navigation == null ? 78 : pixo$navigation.position(field_22789);
            // List height is the screen height minus the top minus 64, at least 24, and the list
            // is centred horizontally. A height of 480 with a top of 78 gives 338.
            field_3043.method_73369(w, Math.max(24, field_22790 - top - 64),
                    (field_22789 - w) / 2, top);
        }
        if (pixo$friends != null) {
            pixo$friends.method_48229(
                    field_3041.method_46426() - 24, field_3041.method_46427());
        }
    }
}
