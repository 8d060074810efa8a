/*
 * Draws one saved account as a clickable row: a themed button background that eases toward its
 * hover look, the account's head, its trimmed name, optionally a coloured status line, and a check
 * icon when the row is the account in use. The selected flag is read through a supplier each time
 * the row is drawn, so the highlight follows the owning screen's selection at draw time.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class AccountEntryButton extends Button {
    private final SharedAccounts.Account account;
    private final BooleanSupplier selected;
    private final boolean details;
    private final Transition hover = new Transition(140L);

    AccountEntryButton(int x, int y, int width, int height, SharedAccounts.Account account, BooleanSupplier selected, boolean details, Runnable action) {
        // The name and status become the button message used for narration; a click runs the
        // supplied action and then plays the UI click sound.
        super(x, y, width, height, Component.literal(account.name() + ", " + account.status()), b -> { action.run(); UiSounds.click(); }, DEFAULT_NARRATION);
        this.account = account;
        this.selected = selected;
        this.details = details;
    }

    /**
     * Left empty so the default button sound does not play on top of the click sound from the
     * press handler.
     */
    public void playDownSound(SoundManager manager) {}

    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        UiTheme.sync();
        boolean chosen = selected.getAsBoolean();
        float amount = hover.update(isHovered(), System.nanoTime(), MenuEffects.hoverAnimated());
        UiTheme.button(g, getX(), getY(), width, height, chosen, isHovered(), active, amount);
        int size = details ? 20 : 16;
        int headX = getX() + 5;
        // Centres the head vertically; for a 28-high detailed row, (28 - 20) / 2 puts it 4 pixels
        // below the top.
        int headY = getY() + (height - size) / 2;
        FriendHeads.draw(g, account.id(), account.name(), false, headX, headY, size);
        Font font = Minecraft.getInstance().font;
        int tx = headX + size + 6;
        // The name area starts at 5 + size + 6 pixels from the left edge and leaves 25 pixels on
        // the right for the check icon drawn at width - 22.
        PixelStyle.text(g, TextCache.trim(font, account.name(), width - (tx - getX()) - 25), tx, getY() + (details ? 5 : 6), UiTheme.buttonText(chosen, active, amount));
        if (details) {
            // Green for valid accounts, red for ones needing login, amber otherwise; the darker
            // shade is used only on an unchosen row in the light theme.
            int color = account.valid() ? (!chosen && !UiTheme.dark() ? 0xFF247A35 : 0xFFA9EE9A) : account.needsLogin() ? (!chosen && !UiTheme.dark() ? 0xFF9B273D : 0xFFFFB3B3) : (!chosen && !UiTheme.dark() ? 0xFF785512 : 0xFFE9CD8F);
            PixelStyle.text(g, account.status(), tx, getY() + 15, color);
        }
        if (account.uuid().equals(SharedAccounts.currentId())) {
            PixelStyle.icon(g, "accept", getX() + width - 22, getY() + (height - 16) / 2, 2, -1);
        }
    }
}
