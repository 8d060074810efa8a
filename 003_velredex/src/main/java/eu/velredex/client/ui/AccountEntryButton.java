/*
 * Draws one fixed-size row for a saved account: a themed background, a square avatar centred
 * vertically, the name trimmed to fit, an optional coloured status line, and a check icon when the
 * account matches SharedAccounts.currentId(). The selected state is read from the supplier on
 * every frame, and the method_49606 flag feeds a Transition whose value drives the background and
 * text colours.
 */
package eu.velredex.client.ui;

import eu.velredex.client.network.SharedAccounts;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Fixed-size account row. Names are trimmed, avatars stay square, and the active account is clear. */
public final class AccountEntryButton extends class_4185 {
    private final SharedAccounts.Account account;
    private final BooleanSupplier selected;
    private final boolean details;
    private final Transition hover = new Transition(140L);

    AccountEntryButton(int x, int y, int width, int height, SharedAccounts.Account account,
                       BooleanSupplier selected, boolean details, Runnable action) {
        // The label joins name and status; a press runs the caller's action and then plays
        // UiSounds.click().
        super(x, y, width, height, class_2561.method_43470(account.name() + ", " + account.status()),
            button -> { action.run(); UiSounds.click(); }, field_40754);
        this.account = account;
        this.selected = selected;
        this.details = details;
    }

    /**
     * Left empty, so the press handler is where the row's sound is played.
     */
    @Override public void method_25354(class_1144 loader) {}

    @Override
    public void method_75752(class_332 g, int mx, int my, float delta) {
        UiTheme.sync();
        boolean chosen = selected.getAsBoolean();
        float h = hover.update(method_49606(), System.nanoTime(), MenuEffects.hoverAnimated());
        UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759, chosen,
            method_49606(), field_22763, h);

        int iconSize = details ? 20 : 16;
        int ix = method_46426() + 5;
        int iy = method_46427() + (field_22759 - iconSize) / 2;
        FriendHeads.draw(g, account.id(), account.name(), false, ix, iy, iconSize);

        class_327 font = class_310.method_1551().field_1772;
        int tx = ix + iconSize + 6;
        // The text width leaves 25 px on the right for the check icon. With width 226 and a 20 px
        // icon, tx is 31 px in and max is 226 - 31 - 25 = 170.
        int max = field_22758 - (tx - method_46426()) - 25;
        PixelStyle.text(g, TextCache.trim(font, account.name(), max), tx, method_46427() + (details ? 5 : 6),
            UiTheme.buttonText(chosen, field_22763, h));
        if (details) {
            // The colour follows three states: valid, needing login, or anything else. Each state
            // has a second shade, used only when the row is not chosen and the theme is light.
            int status = account.valid() ? (!chosen && !UiTheme.dark() ? 0xFF247A35 : 0xFFA9EE9A)
                : account.needsLogin() ? (!chosen && !UiTheme.dark() ? 0xFF9B273D : 0xFFFFB3B3)
                    : (!chosen && !UiTheme.dark() ? 0xFF785512 : 0xFFE9CD8F);
            PixelStyle.text(g, account.status(), tx, method_46427() + 15, status);
        }
        if (account.uuid().equals(SharedAccounts.currentId()))
            PixelStyle.icon(g, "accept", method_46426() + field_22758 - 22,
                method_46427() + (field_22759 - 16) / 2, 2, 0xFFFFFFFF);
    }
}
