/*
 * Restyles the vanilla multiplayer server screen with taller rows, a play navigation bar in the
 * header, and an extra icon button beside the edit button. During init it requests a ServerMedia
 * refresh, builds the navigation and the icon button, then calls repositionElements again. Each
 * reposition first sets the header height from the navigation at HEAD. At TAIL it hides title text
 * widgets and refits the server list and the icon button. Both layout hooks fall back to 78 pixels
 * while the navigation is still null.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.servermedia.ServerMedia;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PlayNavigation;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JoinMultiplayerScreen.class)
public abstract class ServerMediaScreenMixin extends Screen {
    @Shadow @Final private HeaderAndFooterLayout layout;
    @Shadow protected ServerSelectionList serverSelectionList;
    @Shadow private Button editButton;
    @Unique private PlayNavigation pixo$navigation;
    @Unique private PixelIconButton pixo$friends;

    protected ServerMediaScreenMixin() { super(Component.empty()); }

    /**
     * Rewrites every int constant 36 inside init to 52, the value the name treats as the row
     * height, so rows are taller than vanilla's.
     */
    @ModifyConstant(method = "init", constant = @Constant(intValue = 36))
    private int pixo$rowHeight(int original) { return 52; }

    @Inject(method = "init", at = @At("TAIL"))
    private void pixo$refreshMedia(CallbackInfo ci) {
        ServerMedia.requestRefresh();
        // The navigation registers its buttons through the supplied callback, so they become
        // renderable widgets of this screen.
        pixo$navigation = new PlayNavigation(this, "servers", b -> addRenderableWidget(b));
        // Placed 24 pixels left of the edit button at the same y, so the 20-wide button leaves a
        // 4-pixel gap. Clicking flips serverFriendHeads in the current profile and saves
        // asynchronously.
        pixo$friends = addRenderableWidget(new PixelIconButton(editButton.getX() - 24, editButton.getY(), 20, 20, "Friends on servers", PixelIconButton.Icon.FRIENDS, () -> {
            ClientConfig.Profile p = PixoClient.config().profile(); p.serverFriendHeads = !p.serverFriendHeads; PixoClient.saveAsync(null);
        }));
        // Lays the screen out again now that the navigation exists, so the header and list use its
        // height rather than the 78-pixel fallback.
        repositionElements();
    }

    /**
     * The navigation sees clicks first, and any click it consumes never reaches the vanilla
     * handlers.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean twice) { if (pixo$navigation != null && pixo$navigation.mouseClicked(event, twice)) return true; return super.mouseClicked(event, twice); }

    @Inject(method = "repositionElements", at = @At("HEAD"))
    private void pixo$header(CallbackInfo ci) { layout.setHeaderHeight(pixo$navigation == null ? 78 : pixo$navigation.position(width)); }

    @Inject(method = "repositionElements", at = @At("TAIL"))
    private void pixo$position(CallbackInfo ci) {
        // Hides every StringWidget child, such as the screen title.
        for (GuiEventListener child : children()) if (child instanceof StringWidget title) title.visible = false;
        if (serverSelectionList != null) {
            // The list takes its width from panelWidth and is centred horizontally. Its height
            // keeps 64 pixels free below and never drops under 24. For example, height 240 with
            // top 78 gives a 98-pixel list.
            int w = PlayNavigation.panelWidth(width); int top = pixo$navigation == null ? 78 : pixo$navigation.position(width);
            serverSelectionList.updateSizeAndPosition(w, Math.max(24, height - top - 64), (width - w) / 2, top);
        }
        // Re-anchors the icon button to the edit button's current position after vanilla has laid
        // it out.
        if (pixo$friends != null) pixo$friends.setPosition(editButton.getX() - 24, editButton.getY());
    }
}
