/*
 * Lets the user assign one emote id to one of the six wheel slots, reusing the wheel's layout, hit
 * test and slot drawing so both screens line up. Left-click stores the emote and returns to the
 * parent screen, and right-click clears the slot and stays open. The back button and closing both
 * return to the parent.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class EmoteSlotsScreen extends class_437 {
    /**
     * One preview per slot, so each slot keeps its own loop clock.
     */
    private final EmotePreview[] previews = {new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview(), new EmotePreview()};
    private final class_437 parent;
    private final String emote;

    public EmoteSlotsScreen(class_437 parent, String emote) { super(class_2561.method_43470("Assign emote")); this.parent = parent; this.emote = emote; }
    @Override protected void method_25426() { method_37063(new PixelButton(field_22789 / 2 - 45, field_22790 - 28, 90, 20, "< Back", false, this::method_25419)); }
    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 graphics, int mx, int my, float delta) {
        UiTheme.sync();
        MenuEffects.blur(graphics, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        // hit returns -1 when the pointer is over no slot, so no slot is highlighted.
        int hovered = EmoteWheelScreen.hit(mx, my, field_22789, field_22790);
        for (int i = 0; i < 6; i++) EmoteWheelScreen.drawSlot(graphics, i, EmoteWheelScreen.position(i, field_22789, field_22790), i == hovered, previews[i]);
        // The title sits 25 px above the top slot but never above y = 8.
        graphics.method_25300(field_22793, "Choose a slot", field_22789 / 2, Math.max(8, EmoteWheelScreen.position(0, field_22789, field_22790)[1] - 25), PixelStyle.WHITE);
        graphics.method_25300(field_22793, "Click to assign · Right-click to clear", field_22789 / 2, field_22790 - 43, PixelStyle.MUTED);
        super.method_25394(graphics, mx, my, delta);
    }

    @Override public boolean method_25402(class_11909 event, boolean doubleClick) {
        int button = event.method_74245(); int slot = EmoteWheelScreen.hit(event.comp_4798(), event.comp_4799(), field_22789, field_22790);
        // Clicks outside every slot, or with buttons other than left (0) and right (1), go to the
        // default handling, which reaches the back button.
        if (slot < 0 || button != 0 && button != 1) return super.method_25402(event, doubleClick);
        // Right-click stores the empty string, which clears the slot.
        Emotes.assign(slot, button == 1 ? "" : emote);
        // Only a left-click closes the screen, so several slots can be cleared in a row.
        if (button == 0) method_25419();
        return true;
    }

    /**
     * Closing reopens the parent screen saved at construction.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
