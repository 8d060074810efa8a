/*
 * Implements a labelled on/off switch button. A click runs the caller's action and then plays a
 * toggle sound for the state read after that action. Drawing reads the live state every frame and
 * eases the switch knob through an AnimatedValue. An optional supplier re-evaluates on each draw
 * whether the button is active.
 */
package eu.velredex.client.ui;

import eu.velredex.client.hud.AnimatedValue;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class PixelToggle extends Button {
    private final BooleanSupplier state;
    private BooleanSupplier available;
    private AnimatedValue animation = new AnimatedValue();
    public PixelToggle(int x, int y, int w, int h, String label, BooleanSupplier state, Runnable action) {
        super(x, y, w, h, Component.literal(label), button -> {
            action.run();
            // The state is read after action.run(), so the sound matches the new value.
            UiSounds.toggle(state.getAsBoolean());
        }, DEFAULT_NARRATION);
        this.state = state;
    }

    public PixelToggle enabledWhen(BooleanSupplier available) {
        this.available = available;
        // Sets active at once, so the widget is right before its first draw.
        this.active = available.getAsBoolean();
        return this;
    }

    /**
     * Lets a caller keep its own AnimatedValue, so the eased position need not restart at zero
     * when the toggle is rebuilt.
     */
    public PixelToggle usingAnimation(AnimatedValue animation) {
        this.animation = animation;
        return this;
    }
    @Override
    public void playDownSound(SoundManager soundManager) {}
    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (available != null) active = available.getAsBoolean();
        // Eases toward 1 when on and 0 when off.
        float enabled = (float)animation.update(state.getAsBoolean() ? 1 : 0, System.nanoTime(), MenuEffects.animated());
        int x = getX(), y = getY();
        if (!getMessage().getString().isEmpty()) PixelStyle.text(g, TextCache.trim(Minecraft
            .getInstance().font, getMessage().getString(), Math.max(0, width - 39)), x + 5, y + (height-8)/2, PixelStyle.WHITE);
        // The switch is 24x10 and sits 3 px from the right edge. Hover counts only inside it, with
        // a 1 px margin above and below.
        UiTheme.toggle(g, x + width - 27, y + (height - 10) / 2, 24, 10, enabled,
            isHovered() && mouseX >= x+width-27 && mouseX < x+width-3
                && mouseY >= y+(height-10)/2-1 && mouseY < y+(height-10)/2+11);
    }
}
