/*
 * Draws up to four action tiles around the captured target's head, and runs the chosen action only
 * after the closing fade ends. The target, the account UUID and the name are captured at
 * construction. While open, render updates hovered from the mouse. finish freezes that choice into
 * selected and starts the fade. method_25393 then waits for progress to reach zero, checks
 * validity and the live choices again, closes the screen and dispatches the operation.
 */
package eu.velredex.client.social;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Transient wheel that re-checks its captured target and account before acting on a selection. */
public final class SocialWheelScreen extends class_437 {
    private final class_1657 target;
    private final UUID account;
    private final String name;
    /**
     * -1 means no tile is under the cursor.
     */
    private int hovered = -1;
    /**
     * Once true, hovered stops tracking the mouse and progress counts down from closing.
     */
    private boolean finished;
    private final long entered = System.nanoTime();
    private long closing;
    private SocialWheelActions.Action selected;
    private float headX;
    private float headY;
    /**
     * One hover transition for each of the four slot indexes used by the render loop.
     */
    private final Transition[] hover = {
            new Transition(110), new Transition(110), new Transition(110), new Transition(110)
    };

    SocialWheelScreen(class_1657 target) {
        super(class_2561.method_43470("Social Wheel"));
        this.target = target;
        // Kept so valid can reject a selection if the signed-in account changes while the wheel is
        // open.
        account = AccountService.state().uuid();
        name = target.method_7334().name();
    }

    /**
     * Moves the cursor to the middle of the window when the screen is initialised.
     */
    @Override protected void method_25426() {
        class_1041 window = field_22787.method_22683();
        GLFW.glfwSetCursorPos(window.method_4490(), window.method_4480() / 2.0,
                window.method_4507() / 2.0);
    }

    @Override public boolean method_25421() {
        return false;
    }

    /**
     * Re-evaluated on every call. Objects.equals also treats two null UUIDs as a match.
     */
    boolean valid() {
        return SocialWheel.valid(target)
                && Objects.equals(account, AccountService.state().uuid());
    }

    /**
     * Rebuilt from live account state on every call, so the list can differ between frames, and
     * between finish and the dispatch tick. Pending requests split into incoming and outgoing by
     * friend.incoming(). Voice entries need both the config toggle and PlayerVoice.available().
     */
    private List<SocialWheelActions.Action> choices() {
        AccountService.State state = AccountService.state();
        UUID id = target.method_5667();
        AccountService.Friend friend = state.friends().stream()
                .filter(f -> f.uuid().equals(id)).findFirst().orElse(null);

        return SocialWheelActions.choices(AccountService.connected(),
                AccountService.mutationPending(), friend != null && friend.accepted(),
                friend != null && !friend.accepted() && friend.incoming(),
                friend != null && !friend.accepted() && !friend.incoming(),
                state.blocked().stream().anyMatch(f -> f.uuid().equals(id)),
                PixoClient.bool("social_wheel", "voice") && PlayerVoice.available(),
                PlayerVoice.muted(id));
    }

    /**
     * Opening eases from 0 to 1 over 180 ms from entered, and closing eases from 1 to 0 over 130
     * ms from closing. Without animation, closing yields 0 at once. Example: 65 ms into closing,
     * the clamped ratio is 0.5 and progress is 1 minus ease(0.5).
     */
    private float progress() {
        long now = System.nanoTime();

        if (!MenuEffects.animated()) {
            return finished ? 0F : 1F;
        }

        if (finished) {
            return 1F - Transition.ease(Math.clamp((now - closing) / 1.3e8F, 0F, 1F));
        }

        return Transition.ease(Math.clamp((now - entered) / 1.8e8F, 0F, 1F));
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        UiTheme.sync();
        float p = progress();

        // The mouse is mapped back through the opening zoom factor, which is 0.88 at p 0 and 1 at
        // p 1. At p 0.5 the factor is 0.94, so a cursor 47 px right of centre is tested as 50 px.
        if (!finished) {
            hovered = SocialWheelActions.hit(field_22789 / 2.0 + (mx - field_22789 / 2.0) / (0.88 + .12 * p),
                    field_22790 / 2.0 + (my - field_22790 / 2.0) / (0.88 + .12 * p), field_22789, field_22790);
        }

        List<SocialWheelActions.Action> actions = choices();
        double scale = SocialWheelActions.scale(field_22789, field_22790);
        float zoom = (float) (scale * (0.88 + .12 * p));
        g.method_51448().pushMatrix();
        g.method_51448().translate(field_22789 / 2F, field_22790 / 2F);
        g.method_51448().scale(zoom, zoom);
        float old = UiOpacity.push(g, p);
        // Hover amounts are advanced for all four slots, even when fewer actions are shown.
        float[] amounts = new float[4];

        for (int i = 0; i < 4; i++) {
            amounts[i] = hover[i].update(i == hovered, System.nanoTime(), MenuEffects.animated());
        }

        for (int i = 0; i < actions.size(); i++) {
            SocialWheelActions.Action action = actions.get(i);
            // Slot 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left, so indexes run
            // clockwise. Each 84 px tile is centred 43 px from the middle on both axes.
            int x = i == 0 || i == 3 ? -43 : 43, y = i < 2 ? -43 : 43;
            // Scales around the tile centre by translating there and back, growing by up to 3.5%
            // when fully hovered.
            g.method_51448().pushMatrix();
            g.method_51448().translate(x, y);
            g.method_51448().scale(1F + amounts[i] * .035F, 1F + amounts[i] * .035F);
            g.method_51448().translate(-x, -y);
            UiTheme.bevel(g, x - 42, y - 42, 84, 84,
                    MenuEffects.mix(PixelStyle.SURFACE, 0xFF7505ED, amounts[i] * .9F),
                    0xFFFFFFFF, 0xFF777777, PixelStyle.LINE);
            PixelStyle.icon(g, action.icon(), x - 8, y - 18, 2, 0xFFFFFFFF);
            // Above 0.35 hover the purple tint is strong, so the text becomes pure white;
            // otherwise disabled actions use the muted colour.
            int ink = amounts[i] > .35 ? 0xFFFFFFFF
                    : action.enabled() ? PixelStyle.WHITE : PixelStyle.MUTED;
            PixelStyle.center(g, TextCache.trim(field_22793, action.label(), 76), x, y + 7, ink);
            g.method_51448().popMatrix();
        }

        UiTheme.bevel(g, -23, -23, 46, 46, PixelStyle.PANEL, 0xFFFFFFFF, 0xFF777777,
                PixelStyle.LINE);
        // The head leans toward the cursor. The offset from centre is divided by 60 and clamped to
        // ±1, then approached by 22% per render call.
        float tx = (float) Math.clamp((mx - field_22789 / 2.0) / 60.0, -1, 1);
        float ty = (float) Math.clamp((my - field_22790 / 2.0) / 60.0, -1, 1);
        headX += (tx - headX) * .22F;
        headY += (ty - headY) * .22F;
        g.method_51448().pushMatrix();
        g.method_51448().translate(headX * 3F, headY * 3F);
        g.method_51448().rotate(headX * .08F);
        g.method_51448().scale(1F - Math.abs(headX) * .1F, 1F - Math.abs(headY) * .06F);
        FriendHeads.draw(g, target.method_5667(), name, false, -18, -18, 36);
        g.method_51448().popMatrix();
        PixelStyle.box(g, -field_22793.method_1727(name) / 2 - 6, -111, field_22793.method_1727(name) + 12, 16,
                PixelStyle.PANEL, PixelStyle.LINE);
        PixelStyle.center(g, name, 0, -107, PixelStyle.WHITE);
        // Offline takes priority over a hovered disabled action, which takes priority over the
        // release hint.
        String hint = !AccountService.connected() ? "Velredex account offline"
                : hovered >= 0 && !actions.get(hovered).enabled() ? "Unavailable"
                : "Release " + PixoKeys.label("social_wheel") + " to select";
        PixelStyle.box(g, -field_22793.method_1727(hint) / 2 - 6, 99, field_22793.method_1727(hint) + 12, 16,
                PixelStyle.PANEL, PixelStyle.LINE);
        PixelStyle.center(g, hint, 0, 103, PixelStyle.MUTED);
        UiOpacity.pop(g, old);
        g.method_51448().popMatrix();
    }

    /**
     * The first call records closing and keeps the hovered action only if select is true, the
     * wheel still validates, method_1569 holds and the action is enabled. Later calls, such as
     * Escape during the fade, can clear selected but never set it.
     */
    public void finish(boolean select) {
        if (finished) {
            if (!select) {
                selected = null;
            }
            return;
        }

        finished = true;
        closing = System.nanoTime();
        List<SocialWheelActions.Action> actions = choices();
        // hovered indexes a freshly rebuilt list, not the one last rendered.
        SocialWheelActions.Action action = hovered >= 0 ? actions.get(hovered) : null;
        selected = select && valid() && field_22787.method_1569() && action != null
                && action.enabled() ? action : null;
    }

    /**
     * Acts only once the fade reaches 0. The selection is matched against current choices by
     * operation string, not by position, because state may change during the fade.
     */
    @Override public void method_25393() {
        if (!finished || progress() > 0F) {
            return;
        }

        SocialWheelActions.Action action = selected;
        boolean allowed = valid() && field_22787.method_1569() && action != null
                && choices().stream().anyMatch(a -> a.operation()
                .equals(action.operation()) && a.enabled());
        // The screen is closed before dispatch whether or not the action is allowed.
        field_22787.method_1507(null);

        if (!allowed) {
            return;
        }

        switch (action.operation()) {
            case "request" -> AccountService.addFriend(name);
            case "accept", "block", "unblock" -> AccountService.friend(
                    target.method_5667(), action.operation());
            case "mute", "unmute" -> PlayerVoice.setMuted(target.method_5667(), name,
                    action.operation().equals("mute"));
            // Puts the name on field_1774 via method_1455.
            case "copy" -> field_22787.field_1774.method_1455(name);
            default -> {
            }
        }

        // The click sound plays only after an allowed action is dispatched.
        UiSounds.click();
    }

    /**
     * Only starts the cancelled fade; the screen itself is closed later in method_25393.
     */
    @Override public void method_25419() {
        finish(false);
    }

    /**
     * Every key event is consumed, and only Escape cancels.
     */
    @Override public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            finish(false);
        }

        return true;
    }

    /**
     * An event matching the binding finishes with a selection; any other event is still consumed.
     */
    @Override public boolean method_16803(class_11908 event) {
        if (PixoKeys.matches("social_wheel", event.comp_4795(), event.comp_4796())) {
            finish(true);
        }

        return true;
    }

    /**
     * Hit-tests the raw click position. Button 0 then selects and button 1 cancels, while other
     * buttons only update hovered.
     */
    @Override public boolean method_25402(class_11909 event, boolean twice) {
        hovered = SocialWheelActions.hit(event.comp_4798(), event.comp_4799(), field_22789, field_22790);
        if (event.method_74245() == 0) {
            finish(true);
        } else if (event.method_74245() == 1) {
            finish(false);
        }
        return true;
    }

    /**
     * Finishes with a selection when the event's button is the wheel's mouse binding.
     */
    @Override public boolean method_25406(class_11909 event) {
        if (PixoKeys.mouse("social_wheel", event.method_74245())) {
            finish(true);
        }

        return true;
    }
}
