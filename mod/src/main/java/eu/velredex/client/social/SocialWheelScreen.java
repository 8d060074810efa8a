/*
 * Radial menu for one target player, held open while the wheel binding is down. Each frame maps
 * the cursor onto a tile to set hovered, then draws the tiles, a head that leans toward the
 * cursor, and a hint. finish freezes the choice and starts the closing fade. tick waits for the
 * fade to end, closes the screen, then rebuilds the actions and runs the chosen one only if it is
 * still enabled and the target is still valid. The account UUID taken at creation makes the wheel
 * invalid if the signed-in account changes.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

public final class SocialWheelScreen extends Screen {
    private final Player target;
    private final UUID account;
    private final String name;
    /**
     * -1 means no tile; the value stops changing once finish has run.
     */
    private int hovered = -1;
    private boolean finished;
    private final long entered = System.nanoTime();
    /**
     * nanoTime of the first finish call; it starts the fade-out, and stays zero while the wheel is
     * open.
     */
    private long closing;
    private SocialWheelActions.Action selected;
    private float headX;
    private float headY;
    /**
     * One hover easing per tile, each taking 110 ms.
     */
    private final Transition[] hover = {new Transition(110L), new Transition(110L), new Transition(110L),
            new Transition(110L)};

    SocialWheelScreen(Player target) {
        super(Component.literal("Social Wheel"));
        this.target = target;
        account = AccountService.state().uuid();
        name = target.getGameProfile().name();
    }

    @Override
    protected void init() {
        var window = minecraft.getWindow();
        // Centring the OS cursor puts it in the dead zone, so nothing is hovered until the mouse
        // moves.
        GLFW.glfwSetCursorPos(window.handle(), window.getScreenWidth() / 2D, window.getScreenHeight() / 2D);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    boolean valid() {
        return SocialWheel.valid(target) && Objects.equals(account, AccountService.state().uuid());
    }

    private List<SocialWheelActions.Action> choices() {
        var state = AccountService.state();
        var id = target.getUUID();
        // An accepted entry means friends; otherwise the incoming flag tells a received request
        // from a sent one.
        var friend = state.friends().stream().filter(f -> f.uuid().equals(id)).findFirst().orElse(null);
        return SocialWheelActions.choices(AccountService.connected(), AccountService.mutationPending(),
                friend != null && friend.accepted(), friend != null && !friend.accepted() && friend.incoming(),
                friend != null && !friend.accepted() && !friend.incoming(),
                state.blocked().stream().anyMatch(f -> f.uuid().equals(id)),
                PixoClient.bool("social_wheel", "voice") && PlayerVoice.available(), PlayerVoice.muted(id));
    }

    private float progress() {
        var now = System.nanoTime();
        // Without animations this is 1 while open and 0 once finished. Otherwise it eases in over
        // 180 ms after opening and out over 130 ms after finish.
        return !MenuEffects.animated() ? finished ? 0F : 1F
                : finished ? 1F - Transition.ease(Math.clamp((now - closing) / 130_000_000F, 0F, 1F))
                        : Transition.ease(Math.clamp((now - entered) / 180_000_000F, 0F, 1F));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        UiTheme.sync();
        var p = progress();
        // Hover stops updating after finish, so the selection is whatever was hovered at that
        // moment. Dividing the cursor offset by the 0.88–1.0 open zoom matches the drawn tiles; at
        // p = 0, a cursor 44 px right of centre is tested at 50.
        if (!finished) {
            hovered = SocialWheelActions.hit(width / 2D + (mx - width / 2D) / (0.88D + 0.12D * p),
                    height / 2D + (my - height / 2D) / (0.88D + 0.12D * p), width, height);
        }
        var actions = choices();
        var scale = SocialWheelActions.scale(width, height);
        var zoom = (float) (scale * (0.88D + 0.12D * p));
        g.pose().pushMatrix();
        g.pose().translate(width / 2F, height / 2F);
        g.pose().scale(zoom, zoom);
        var old = UiOpacity.push(g, p);
        var amounts = new float[4];
        for (var i = 0; i < 4; i++) {
            amounts[i] = hover[i].update(i == hovered, System.nanoTime(), MenuEffects.animated());
        }
        // Tile positions repeat position() in unscaled units, because the pose already carries
        // scale and zoom.
        for (var i = 0; i < actions.size(); i++) {
            var action = actions.get(i);
            var x = i == 0 || i == 3 ? -43 : 43;
            var y = i < 2 ? -43 : 43;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // Grows the tile around its own centre, by up to 3.5% at full hover.
            g.pose().scale(1F + amounts[i] * 0.035F, 1F + amounts[i] * 0.035F);
            g.pose().translate(-x, -y);
            UiTheme.bevel(g, x - 42, y - 42, 84, 84,
                    MenuEffects.mix(PixelStyle.SURFACE, 0xFF7505ED, amounts[i] * 0.9F), -1, 0xFF777777,
                    PixelStyle.LINE);
            PixelStyle.icon(g, action.icon(), x - 8, y - 18, 2, -1);
            // Tiles past 35% hover use -1, which is opaque white in ARGB, whatever their enabled
            // state.
            var ink = amounts[i] > 0.35D ? -1 : action.enabled() ? PixelStyle.WHITE : PixelStyle.MUTED;
            PixelStyle.center(g, TextCache.trim(font, action.label(), 76), x, y + 7, ink);
            g.pose().popMatrix();
        }
        UiTheme.bevel(g, -23, -23, 46, 46, PixelStyle.PANEL, -1, 0xFF777777, PixelStyle.LINE);
        var tx = (float) Math.clamp((mx - width / 2D) / 60D, -1D, 1D);
        var ty = (float) Math.clamp((my - height / 2D) / 60D, -1D, 1D);
        // The head moves 22% of the remaining way toward the cursor on each frame, so its lag
        // depends on frame rate.
        headX += (tx - headX) * 0.22F;
        headY += (ty - headY) * 0.22F;
        g.pose().pushMatrix();
        g.pose().translate(headX * 3F, headY * 3F);
        g.pose().rotate(headX * 0.08F);
        g.pose().scale(1F - Math.abs(headX) * 0.1F, 1F - Math.abs(headY) * 0.06F);
        FriendHeads.draw(g, target.getUUID(), name, false, -18, -18, 36);
        g.pose().popMatrix();
        PixelStyle.box(g, -font.width(name) / 2 - 6, -111, font.width(name) + 12, 16, PixelStyle.PANEL, PixelStyle.LINE);
        PixelStyle.center(g, name, 0, -107, PixelStyle.WHITE);
        // Hint priority: an offline account first, then a disabled hovered tile, then the release
        // prompt.
        var hint = !AccountService.connected() ? "Velredex account offline"
                : hovered >= 0 && !actions.get(hovered).enabled() ? "Unavailable"
                        : "Release " + PixoKeys.label("social_wheel") + " to select";
        PixelStyle.box(g, -font.width(hint) / 2 - 6, 99, font.width(hint) + 12, 16, PixelStyle.PANEL, PixelStyle.LINE);
        PixelStyle.center(g, hint, 0, 103, PixelStyle.MUTED);
        UiOpacity.pop(g, old);
        g.pose().popMatrix();
    }

    public void finish(boolean select) {
        // Later calls can only cancel a pending selection, never choose a new one; for example,
        // pressing Escape during the fade after a release cancels it.
        if (finished) {
            if (!select) {
                selected = null;
            }
            return;
        }
        finished = true;
        closing = System.nanoTime();
        var actions = choices();
        var action = hovered >= 0 ? actions.get(hovered) : null;
        // A selection is kept only for a hovered, enabled action while the target is valid and the
        // window is focused; otherwise it is null.
        selected = select && valid() && minecraft.isWindowActive() && action != null && action.enabled() ? action
                : null;
    }

    @Override
    public void tick() {
        // Runs once the fade reaches zero. Friend or voice state may have changed during the fade,
        // so the operation is matched again against freshly built actions and must still be
        // enabled.
        if (finished && !(progress() > 0F)) {
            var action = selected;
            var allowed = valid() && minecraft.isWindowActive() && action != null && choices().stream().anyMatch(
                    a -> a.operation().equals(action.operation()) && a.enabled());
            // The screen closes before any action runs, whether or not one is allowed.
            minecraft.setScreen(null);
            if (!allowed) {
                return;
            }
            switch (action.operation()) {
                case "request" -> AccountService.addFriend(name);
                case "accept", "block", "unblock" -> AccountService.friend(target.getUUID(), action.operation());
                case "mute", "unmute" ->
                    PlayerVoice.setMuted(target.getUUID(), name, action.operation().equals("mute"));
                case "copy" -> minecraft.keyboardHandler.setClipboard(name);
                default -> {
                }
            }
            // The click sound plays only after an allowed action.
            UiSounds.click();
        }
    }

    @Override
    public void onClose() {
        finish(false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            finish(false);
        }
        // Every key is consumed; only Escape acts, and it cancels.
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (PixoKeys.matches("social_wheel", event.key(), event.scancode())) {
            finish(true);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // A left click selects the tile under the click, and a right click cancels.
        hovered = SocialWheelActions.hit(event.x(), event.y(), width, height);
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            finish(true);
        } else if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            finish(false);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (PixoKeys.mouse("social_wheel", event.button())) {
            finish(true);
        }
        return true;
    }
}
