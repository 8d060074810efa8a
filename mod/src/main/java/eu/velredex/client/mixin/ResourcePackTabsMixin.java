/*
 * Adds two tab buttons to the top of the pack selection screen when it lists the "resourcepacks"
 * folder. The second tab opens a Modrinth pack screen for the same folder. That screen's callback
 * comes back here and reloads the list.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.packs.ModrinthPackScreen;
import eu.velredex.client.ui.PixelButton;

import java.nio.file.Path;

import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackSelectionScreen.class)
public abstract class ResourcePackTabsMixin extends Screen {
    @Shadow @Final
    private Path packDir;

    @Shadow
    private void reload() {}

    protected ResourcePackTabsMixin() { super(Component.empty()); }

    @Inject(method = "init", at = @At("TAIL"))
    private void pixo$tabs(CallbackInfo ci) {
        // The same screen class can be opened on other folders; those screens, and a root path
        // with no file name, keep the vanilla layout.
        if (packDir.getFileName() == null || !packDir.getFileName().toString().equals("resourcepacks")) return;

        for (GuiEventListener child : children()) {
            // Title text in the top 30 pixels is hidden so the tabs at y = 4 take its place.
            if (child instanceof StringWidget title && title.getY() < 30) title.visible = false;
        }

        // For a 300-wide screen: width = min(244, 284) = 244 and x = 28. Each tab is 120 wide, and
        // the second starts at 28 + 124 = 152.
        int width = Math.min(244, this.width - 16);
        int x = (this.width - width) / 2;
        // The first tab stands for the screen already shown, so its action does nothing.
        addRenderableWidget(new PixelButton(x, 4, (width - 4) / 2, 20, "Resource packs", true, () -> {}));
        addRenderableWidget(new PixelButton(x + (width + 4) / 2, 4, (width - 4) / 2, 20, "Modrinth", false, () ->
            minecraft.setScreen(new ModrinthPackScreen(packDir, () -> {
                // Returning reopens this same screen instance and calls its reload, so the list is
                // rebuilt after the Modrinth screen closes.
                minecraft.setScreen(this);
                reload();
            }))));
    }
}
