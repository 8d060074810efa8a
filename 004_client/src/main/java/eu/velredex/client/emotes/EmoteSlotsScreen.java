/*
 * Full-screen picker that puts one emote into one of six wheel slots. The slot layout, hit testing
 * and drawing are the static helpers from EmoteWheelScreen, so slots sit exactly where the wheel
 * shows them. Mouse button 0 on a slot assigns the emote and returns to the parent screen; button
 * 1 clears that slot by assigning an empty string and keeps the picker open.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;
import eu.velredex.fabric.SdlInput;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class EmoteSlotsScreen extends Screen {
    private final Screen parent;
    private final String emote;
    /**
     * One preview per slot, handed to drawSlot each frame; the six entries match the fixed slot
     * loop.
     */
    private final EmotePreview[] previews = { new EmotePreview(), new EmotePreview(), new EmotePreview(),
            new EmotePreview(), new EmotePreview(), new EmotePreview() };

    public EmoteSlotsScreen(Screen parent, String emote) {
        super(Component.literal("Assign emote"));
        this.parent = parent;
        this.emote = emote;
    }

    @Override protected void init() {
        addRenderableWidget(new PixelButton(width / 2 - 45, height - 28, 90, 20, "< Back", false, this::onClose));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The background is blurred and then dimmed with a translucent black fill before the slots
        // are drawn.
        UiTheme.sync(); MenuEffects.blur(g, delta); g.fill(0, 0, width, height, 0xaa000000);
        // The slot under the cursor is highlighted; a negative result means no slot is under it.
        int active = EmoteWheelScreen.hit(mouseX, mouseY, width, height);
        for (int i = 0; i < 6; i++) EmoteWheelScreen.drawSlot(g, i, EmoteWheelScreen.position(i, width, height), i == active, previews[i]);
        // The heading sits 25 pixels above slot 0, but never closer than 8 pixels to the top edge.
        g.centeredText(font, "Choose a slot", width / 2, Math.max(8, EmoteWheelScreen.position(0, width, height)[1] - 25), PixelStyle.WHITE);
        g.centeredText(font, "Click to assign · Right-click to clear", width / 2, height - 43, PixelStyle.MUTED);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        int slot = EmoteWheelScreen.hit(event.x(), event.y(), width, height);
        // Only buttons 0 and 1 on a slot are handled here; other buttons and clicks outside the
        // slots go to the Back widget through super.
        if (slot >= 0 && (SdlInput.legacyMouse(event.button()) == 0 || SdlInput.legacyMouse(event.button()) == 1)) {
            Emotes.assign(slot, SdlInput.legacyMouse(event.button()) == 1 ? "" : emote);
            if (SdlInput.legacyMouse(event.button()) == 0) onClose();
            return true;
        }
        return super.mouseClicked(event, twice);
    }

    /**
     * Returns to the screen that opened the picker instead of closing every menu.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
