package eu.velredex.client.mixin;

import eu.velredex.client.ui.ConfirmDisconnect;
import eu.velredex.client.ui.PixelIconButton;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a Servers button to the pause menu in multiplayer and registers the disconnect button with
 * ConfirmDisconnect. If small icon buttons exist, the first row of them is spread apart and the
 * new button goes into the middle gap. Otherwise it looks for the Client Settings and Screenshots
 * buttons on one row, narrows them and places the new button between them.
 */
@Mixin(PauseScreen.class)
public abstract class ConfirmDisconnectPauseMixin extends Screen {
    @Shadow private Button disconnectButton;

    protected ConfirmDisconnectPauseMixin() {
        super(Component.empty());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void pixo$serverBrowser(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Only in a multiplayer world; with no level or an integrated server, no button is added.
        if (mc.level == null || mc.hasSingleplayerServer()) return;
        List<AbstractWidget> icons = children().stream()
            .filter(AbstractWidget.class::isInstance)
            .map(AbstractWidget.class::cast)
            .filter(b -> b.getWidth() <= 24 && b.getHeight() <= 24 && b.visible)
            .sorted(Comparator.comparingInt(AbstractWidget::getX)).toList();
        if (icons.isEmpty()) {
            List<Button> actions = children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> Set.of("Client Settings", "Screenshots").contains(b.getMessage().getString()))
                .sorted(Comparator.comparingInt(AbstractWidget::getX)).toList();
            // Needs exactly those two labelled buttons on the same row, or nothing is changed.
            if (actions.size() != 2 || actions.get(0).getY() != actions.get(1).getY()) return;
            int y = actions.get(0).getY();
            actions.get(0).setWidth(84);
            // With width 320 the Servers button covers 150 to 170 and the second button starts at
            // 178.
            actions.get(1).setX(width / 2 + 18);
            actions.get(1).setWidth(84);
            addRenderableWidget(new PixelIconButton(width / 2 - 10, y, 20, 20, "Servers", PixelIconButton.Icon.SERVER, () -> mc.setScreen(new JoinMultiplayerScreen(this))));
            return;
        }
        int y = icons.get(0).getY();
        int size = icons.get(0).getHeight();
        // Only icons on the first icon's row are moved.
        List<AbstractWidget> row = icons.stream().filter(b -> b.getY() == y).toList();
        // Left edge that centres the row plus one extra slot, each slot size + 4 wide; for width
        // 320, four icons and size 20 this is (320 - 120 + 4) / 2 = 102.
        int x = (width - (row.size() + 1) * (size + 4) + 4) / 2;
        int middle = row.size() / 2;
        // Icons at or after the middle move one slot right, giving 102, 126, 174 and 198 in that
        // example, leaving 150 free.
        for (int i = 0; i < row.size(); i++) row.get(i).setX(x + (i >= middle ? i + 1 : i) * (size + 4));
        addRenderableWidget(new PixelIconButton(x + middle * (size + 4), y, size, size, "Servers", PixelIconButton.Icon.SERVER, () -> mc.setScreen(new JoinMultiplayerScreen(this))));
    }

    @Inject(method = "createPauseMenu", at = @At("TAIL"))
    private void markDisconnect(CallbackInfo ci) {
        // Runs after the menu is built, once disconnectButton has been assigned.
        ConfirmDisconnect.register((Screen) (Object) this, disconnectButton);
    }
}
