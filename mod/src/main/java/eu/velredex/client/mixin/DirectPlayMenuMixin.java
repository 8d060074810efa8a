/*
 * Restyles the direct-connect screen. After init it adds the PlayNavigation bar and lays out the
 * address box and the screen's buttons inside a centred panel. The screen's render is replaced
 * with a themed window and title, followed by the widgets. Clicks reach the navigation bar first.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PlayNavigation;
import eu.velredex.client.ui.UiTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DirectJoinServerScreen.class)
public abstract class DirectPlayMenuMixin extends Screen {
	@Shadow private EditBox ipEdit;
	@Unique private PlayNavigation pixo$navigation;
	@Unique private int pixo$panelY;
	@Unique private int pixo$panelX;
	@Unique private int pixo$panelW;

	protected DirectPlayMenuMixin() {
		super(Component.empty());
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void pixo$init(CallbackInfo ci) {
		// Buttons are gathered before the navigation adds its own, so only the screen's original
		// buttons are repositioned below.
		List<Button> buttons = children().stream()
				.filter(c -> c instanceof Button)
				.map(c -> (Button) c)
				.toList();
		// Adding the edit box as renderable lets super.extractRenderState draw it over the panel.
		addRenderableOnly(ipEdit);
		pixo$navigation = new PlayNavigation(this, "direct", b -> addRenderableWidget(b));
		int top = pixo$navigation.position(width);
		pixo$panelW = Math.min(320, PlayNavigation.panelWidth(width));
		pixo$panelX = (width - pixo$panelW) / 2;
		// The panel is centred below the navigation for a 148-pixel block, but sits at least 4
		// pixels below it; height 300 and top 40 give panelY 96.
		pixo$panelY = top + Math.max(4, (height - top - 148) / 2);
		ipEdit.setRectangle(pixo$panelW - 24, 22, pixo$panelX + 12, pixo$panelY + 43);
		for (int i = 0; i < buttons.size(); i++) {
			Button button = buttons.get(i);
			// Buttons sit side by side, each (panelW - 30) / 2 wide; with panelW 320 each is 145
			// wide, at panelX + 12 and panelX + 163.
			button.setRectangle((pixo$panelW - 30) / 2, 22, pixo$panelX + 12 + i * (pixo$panelW - 18) / 2, pixo$panelY + 80);
		}
	}

	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void pixo$render(GuiGraphicsExtractor g, int x, int y, float tick, CallbackInfo ci) {
		UiTheme.sync();
		UiTheme.window(g, pixo$panelX, pixo$panelY, pixo$panelW, 116);
		g.text(font, "Direct connect", pixo$panelX + 12, pixo$panelY + 13,
				UiTheme.dark() ? PixelStyle.WHITE : 0xFF242424, UiTheme.dark());
		super.extractRenderState(g, x, y, tick);
		// Cancelling after super has drawn the widgets keeps vanilla's own render body from
		// running.
		ci.cancel();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
		// The navigation gets the click first, and a consumed click never reaches the screen's
		// widgets.
		if (pixo$navigation != null && pixo$navigation.mouseClicked(event, twice)) return true;
		return super.mouseClicked(event, twice);
	}
}
