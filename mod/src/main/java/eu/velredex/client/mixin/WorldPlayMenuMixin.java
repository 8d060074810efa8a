/*
 * Adds the shared play navigation to the world selection screen and lays the page out around it.
 * init creates the navigation and lays the screen out again. Each layout pass sets the header
 * height before vanilla positioning, then hides title text and places the search box and world
 * list below the navigation. Clicks go to the navigation before the screen.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PlayNavigation;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectWorldScreen.class)
public abstract class WorldPlayMenuMixin extends Screen {
    @Shadow @Final private HeaderAndFooterLayout layout;
    @Shadow private WorldSelectionList list;
    @Shadow protected EditBox searchBox;
    /**
     * This is null until init's tail runs, so layout passes before then use the fixed fallbacks
     * 104 and 78.
     */
    @Unique private PlayNavigation pixo$navigation;

    protected WorldPlayMenuMixin() {
        super(Component.empty());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void pixo$init(CallbackInfo ci) {
        this.pixo$navigation = new PlayNavigation(this, "worlds", this::addRenderableWidget);
        // Lays the screen out again now that the navigation exists, replacing the fallback header
        // height.
        this.repositionElements();
    }

    @Inject(method = "repositionElements", at = @At("HEAD"))
    private void pixo$header(CallbackInfo ci) {
        // The header ends 26 below the navigation's position, leaving room for the search row. The
        // fallback 104 is 78 + 26.
        this.layout.setHeaderHeight(this.pixo$navigation == null ? 104 : this.pixo$navigation.position(this.width) + 26);
    }

    @Inject(method = "repositionElements", at = @At("TAIL"))
    private void pixo$place(CallbackInfo ci) {
        for (GuiEventListener child : this.children()) {
            // Vanilla title text is hidden on each layout pass.
            if (child instanceof StringWidget title) title.visible = false;
        }
        int top = this.pixo$navigation == null ? 78 : this.pixo$navigation.position(this.width);
        int width = PlayNavigation.panelWidth(this.width);
        int x = (this.width - width) / 2;
        if (this.searchBox != null) {
            this.searchBox.setPosition(x, top);
            this.searchBox.setWidth(width);
        }
        // The list starts one row below the search box and fills the height minus 90, but never
        // less than 24. With height 300 and top 78, it sits at 104 and is 132 tall.
        if (this.list != null) this.list.updateSizeAndPosition(width, Math.max(24, this.height - top - 90), x, top + 26);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // The navigation gets the click first, and a click it consumes never reaches the screen.
        if (this.pixo$navigation != null && this.pixo$navigation.mouseClicked(event, twice)) return true;
        return super.mouseClicked(event, twice);
    }
}
