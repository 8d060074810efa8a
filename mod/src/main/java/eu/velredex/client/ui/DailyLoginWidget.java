/*
 * Draws a daily-login button near the bottom of the screen, claims the reward through
 * AccountService when it is clicked, and runs a full-screen reveal overlay for special rewards,
 * timed by a DailyRevealMotion instance. render must run every frame. It polls for a newly
 * delivered reward, ignores receipts already handled for the current account, starts sounds, and
 * stores the button geometry that click reuses for hit testing. While modal() is true, overlay
 * draws the reveal on top, and click and key send input to its Skip, Equip and Continue buttons
 * instead of the login button. close stops the four sounds the widget keeps and cancels the
 * reveal.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.cosmetics.CapeCatalog;
import eu.velredex.client.cosmetics.ContentTextures;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.network.AccountService;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/// Daily login button with its reward reveal overlay.
public final class DailyLoginWidget {
    private static final Identifier FULL = id("textures/ui/daily_full.png");
    private static final Identifier EMPTY = id("textures/ui/daily_empty.png");
    public static final double CAPE_SECONDS = DailyRevealMotion.SOURCE_SECONDS;
    /**
     * claimAt and lastHoverSound start at -100, so on the first frame the claim bounce, coin burst
     * and hover-sound cooldown all count as long finished.
     */
    private double last, hover, claimAt = -100, lastHoverSound = -100;
    private boolean hovered, pending;
    private final DailyRevealMotion reveal = new DailyRevealMotion();
    /**
     * Receipt id of the last reward already acted on, with -1 meaning none. It resets whenever the
     * account UUID changes, so another account's reward with the same id is still shown.
     */
    private long handledReceipt = -1;
    private UUID rewardOwner;
    private int cx, cy, size, width, height;
    /**
     * focusedButton is 0 for no focus, 1 for equip and 2 for continue; only key navigation changes
     * it after a reveal starts.
     */
    private int mouseX, mouseY, focusedButton;
    private final PixelButton equipButton = new PixelButton(0, 0, 108, 22,
            "Equip cape", true, () -> dismiss(true));
    private final PixelButton continueButton = new PixelButton(0, 0, 108, 22,
            "Continue", false, () -> dismiss(false));
    private final PixelButton skipButton = new PixelButton(0, 0, 108, 20,
            "Skip", false, this::skip);
    /**
     * Cache so the countdown string is reformatted only when the remaining seconds change.
     */
    private long countdown = -1;
    private String countdownText = "", claimError = "";
    private double errorUntil;
    private AccountService.DailyReward reward;
    private SimpleSoundInstance hoverSound, collectSound, capeSound, completionSound;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("velredex", path);
    }

    private static double now() {
        // Monotonic seconds as a double; every timestamp passed to DailyRevealMotion comes from
        // this clock.
        return System.nanoTime() / 1_000_000_000.0;
    }

    public boolean modal() {
        return reveal.active();
    }

    public void render(GuiGraphicsExtractor g, int w, int h, int available,
                       int mouseX, int mouseY) {
        width = w;
        height = h;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        cx = w / 2;
        // The button size is the available height minus 16, clamped to 26..54; for example, 40
        // gives 26 and 100 gives 54.
        size = Math.min(54, Math.max(26, available - 16));
        cy = h - 12 - size / 2;
        double t = now();
        // The frame delta is clamped to 0..0.1 s, so the first frame (last is 0) or a stall does
        // not make the hover easing jump.
        double dt = Math.min(0.1, Math.max(0, t - last));
        last = t;

        AccountService.DailyReward received = AccountService.takeDailyReward();
        UUID account = AccountService.state().uuid();
        if (!Objects.equals(account, rewardOwner)) {
            handledReceipt = -1;
            rewardOwner = account;
        }
        // A new receipt starts the claim feedback and clears pending, so the error branch below
        // does not fire for a successful claim.
        if (received != null && received.id() != handledReceipt) {
            handledReceipt = received.id();
            reward = received;
            claimAt = t;
            pending = false;
            stop(hoverSound);
            // A special reward starts the reveal with no button focused and restarts the long cape
            // sound; an ordinary reward only plays the collect sound.
            if (received.special()) {
                stop(capeSound);
                stop(completionSound);
                reveal.begin(t);
                focusedButton = 0;
                capeSound = play("cape", 0.75F, 1.2F);
            } else {
                collectSound = play("collect", 0.65F);
            }
        }
        // Once AccountService no longer reports a mutation and no reward has cleared pending, the
        // current status is shown as an error tooltip for 6 seconds.
        if (pending && !AccountService.mutationPending()) {
            pending = false;
            claimError = AccountService.status();
            errorUntil = t + 6;
        }

        AccountService.Daily daily = AccountService.daily();
        boolean online = AccountService.connected() && daily != null;
        boolean ready = online && daily.remainingSeconds() == 0;
        // The hit box reaches 5 px past the icon horizontally and 3 px vertically, and it is
        // disabled while the reveal is modal; click uses the same bounds.
        boolean hit = !modal() && Math.abs(mouseX - cx) <= size / 2 + 5
                && Math.abs(mouseY - cy) <= size / 2 + 3;
        // The hover sound plays only on entering the box, only while a reward is ready, and at
        // most once every 1.4 s.
        if (hit && !hovered && ready && t - lastHoverSound >= 1.4) {
            hoverSound = play("hover", 0.45F);
            lastHoverSound = t;
        }
        hovered = hit;
        // Frame-rate-independent exponential easing toward 1 or 0; at dt 0.016 each frame closes
        // about 17.5% of the gap.
        hover += ((hit ? 1 : 0) - hover) * (1 - Math.exp(-dt * 12));

        boolean animate = MenuEffects.animated();
        double age = t - claimAt;
        float float_ = animate ? (float) (Math.sin(t * 2.5) * 1.3) : 0;
        float breathe = animate ? (float) (Math.sin(t * 3.0) * 0.018) : 0;
        // After a claim, a decaying sine runs for 0.65 s. The icon is scaled by 1+claim
        // horizontally and 1-claim vertically, which gives a squash-and-stretch bounce.
        float claim = animate && age < 0.65
                ? (float) (Math.sin(age * 16) * Math.exp(-age * 7) * 0.2) : 0;
        float grow = 1 + (float) hover * 0.12f + (ready ? breathe : 0);

        g.pose().pushMatrix();
        g.pose().translate(cx, cy + float_);
        if (ready && animate) {
            // Six sparkles 60 degrees apart orbit at just over half the icon size, flattened to
            // 60% vertically.
            for (int i = 0; i < 6; i++) {
                double a = t * 0.7 + i * Math.PI / 3;
                float r = size * 0.52f;
                int x = (int) (Math.cos(a) * r), y = (int) (Math.sin(a) * r * 0.6);
                g.fill(x, y, x + 2, y + 2, 0x99FFD46A);
            }
        }
        g.pose().rotate(animate
                ? (float) (Math.sin(t * 2.4) * 0.025 * (1 + hover * 2)) : 0);
        g.pose().scale(grow * (1 + claim), grow * (1 - claim));
        g.blit(RenderPipelines.GUI_TEXTURED, EMPTY, -size / 2, -size / 2,
                0, 0, size, size, 64, 64, 64, 64);
        // The full icon's alpha is 1 while a reward is ready. Otherwise it drains linearly over
        // 0.55 s after a claim; for example, an age of 0.275 gives alpha 127.
        float full = ready ? 1 : age < 0.55 ? (float) (1 - age / 0.55) : 0;
        if (full > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, FULL, -size / 2, -size / 2,
                    0, 0, size, size, 64, 64, 64, 64, (int) (full * 255) << 24 | 0xFFFFFF);
        }
        g.pose().popMatrix();

        Font font = Minecraft.getInstance().font;
        // While a reward is ready, the label names the day about to be collected, one past the
        // current streak.
        String label = pending ? "Collecting..."
                : online ? "Daily Login · Day " + (ready ? daily.streak() + 1 : daily.streak())
                : "Daily Login";
        g.centeredText(font, label, cx, h - 10, ready ? 0xFFFBF8FF : 0xFFD6C5E6);
        // For 1.6 s after any reward, the coin burst and the "+N Coins" text appear. The text
        // rises 15 px per second and stays opaque until 1.1 s, then fades linearly to zero.
        if (age < 1.6 && reward != null) {
            if (animate) coins(g, t, age);
            int alpha = (int) (255 * Math.min(1, (1.6 - age) * 2));
            g.centeredText(font, "+" + reward.coins() + " Coins", cx, cy - size / 2 - 9
                    - (int) (age * 15), alpha << 24 | 0xFFE496);
        }
        // The tooltip shows on hover or while an error is live. The priority is the error, then
        // the offline status, then collecting, then ready, then the countdown.
        if (hit || t < errorUntil) {
            String tip;
            if (t < errorUntil) tip = claimError;
            else if (!online) tip = AccountService.status();
            else if (pending) tip = "Collecting...";
            else if (ready) tip = "Collect your daily reward";
            else {
                long seconds = daily.remainingSeconds();
                if (seconds != countdown) {
                    countdown = seconds;
                    // For example, 3725 seconds formats as "01:02:05".
                    countdownText = String.format(Locale.ROOT, "%02d:%02d:%02d",
                            seconds / 3600, seconds / 60 % 60, seconds % 60);
                }
                tip = "Refills in " + countdownText;
            }
            // Whenever no claim is pending, a status containing this text replaces any tooltip
            // chosen above.
            if (!pending && AccountService.status().contains("Daily reward is not ready")) {
                tip = AccountService.status();
            }
            PixelIconButton.drawTooltip(g, tip, mouseX, mouseY, w, h);
        }
        if (online && daily.streak() == 14) {
            CosmeticAssetManager.ready("cape:px_v2");
        }
    }

    /**
     * Eighteen coins launch 18 ms apart and each lives 1.3 s on a parabola. The horizontal speed
     * is sin(i*2.4)*48, the upward speed is 48 plus 0..36 depending on i%5, and the 60u² term
     * pulls them back down. Each coin fades over its last third of a second.
     */
    private void coins(GuiGraphicsExtractor g, double t, double age) {
        for (int i = 0; i < 18; i++) {
            double u = age - i * 0.018;
            if (u < 0 || u > 1.3) continue;
            double vx = Math.sin(i * 2.4) * 48, vy = -48 - i % 5 * 9;
            float x = (float) (cx + vx * u);
            float y = (float) (cy - size * 0.25 + vy * u + 60 * u * u);
            float alpha = (float) Math.min(1, (1.3 - u) * 3);
            int color = (int) (255 * alpha) << 24;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().rotate((float) (i + u * 4));
            // A horizontal scale between 0.3 and 1 makes each coin look as if it is turning
            // edge-on.
            float spin = (float) (0.3 + Math.abs(Math.cos(u * 9 + i)) * 0.7);
            g.pose().scale(spin, 1);
            g.fill(-3, -4, 3, 4, color | 0xBD710A);
            g.fill(-2, -3, 2, 3, color | 0xFFD353);
            g.fill(-1, -2, 0, 2, color | 0xFFF2AF);
            g.pose().popMatrix();
        }
    }

    /**
     * The reveal timeline only advances inside this method, because update is called here.
     */
    public void overlay(GuiGraphicsExtractor g) {
        if (!reveal.active()) return;
        double t = now(), age = reveal.age(t);
        Minecraft mc = Minecraft.getInstance();
        // Reward readiness is checked again every frame and fed to update. update records when the
        // reward first became ready, may start the reveal, and may end the exit, which is why
        // active is tested a second time.
        boolean ready = rewardReady(reward.primary());
        reveal.update(t, ready);
        if (!reveal.active()) return;
        double state = reveal.reveal(t), exit = reveal.exit(t);
        double enter = reveal.entrance(t);
        boolean motion = MenuEffects.animated();
        float opacity = (float) reveal.opacity(t);
        // The backdrop reaches alpha 237 at full opacity and follows the entrance fade-in and exit
        // fade-out.
        int dim = (int) (237 * opacity);
        if (dim > 0) g.fill(0, 0, width, height, dim << 24 | 0xA0614);
        // completionCue is true on only one frame per reveal, so the challenge-complete sound
        // plays once, when the reveal finishes opening.
        if (reveal.completionCue(t)
                && PixoClient.config().profile().uiSounds) {
            completionSound = SimpleSoundInstance.forUI(
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.15F, 0.48F);
            mc.getSoundManager().play(completionSound);
        }

        // The card is at most 155 px tall or half the screen height, and its width is 10/16 of
        // that, matching the 10x16 region sampled from a cape below; for example, hh 155 gives ww
        // 96.
        int x = width / 2, y = height / 2, hh = Math.min(155, height / 2);
        int ww = hh * 10 / 16;
        // On exit, the whole overlay drops by a term that grows with exit squared, so it speeds up
        // as it leaves. On entrance, it rises 22 px into place.
        float drop = motion ? (float) ((height * 0.65 + hh) * exit * exit) : 0;
        float entry = motion ? (float) ((1 - enter) * 22) : 0;
        g.pose().pushMatrix();
        g.pose().translate(0, drop + entry);
        float old = UiOpacity.push(g, opacity);
        // progress fills the loading bar and brightens the ring over the REVEAL_START wait.
        float progress = (float) Math.min(1, age / DailyRevealMotion.REVEAL_START);
        // Twenty-four plus-shaped sparks, 15 degrees apart, ring the card and slowly rotate; every
        // third one is gold.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 + (motion ? age * 0.12 : 0);
            double r = hh * (0.64 + (motion ? 0.08 * Math.sin(i * 4 + age * 0.5) : 0));
            int px = x + (int) (Math.cos(a) * r), py = y + (int) (Math.sin(a) * r * 0.8);
            int color = (int) ((0.3 + progress * 0.5) * 255) << 24
                    | (i % 3 == 0 ? 0xFFE3A2 : 0xBB7DFF);
            g.fill(px - 1, py - 3, px + 1, py + 3, color);
            g.fill(px - 3, py - 1, px + 3, py + 1, color);
        }

        double bob = motion ? Math.sin(age * 1.7) * 3 : 0;
        g.pose().pushMatrix();
        g.pose().translate(x, y + (float) bob);
        g.pose().rotate(motion ? (float) (Math.sin(age * 0.9) * 0.03) : 0);
        // The card pulses up to 7% larger at the midpoint of the reveal and returns to normal size
        // at both ends.
        float scale = 1 + (motion ? (float) (Math.sin(Math.PI * state) * 0.07) : 0);
        g.pose().scale(scale, scale);
        // The black cover fades out by 1-state while the content fades in by state, so the two
        // cross-fade.
        if (state < 1) {
            float cover = UiOpacity.push(g, (float) (1 - state));
            g.fill(-ww / 2, -hh / 2, ww / 2, hh / 2, 0xFF000000);
            UiOpacity.pop(g, cover);
        }
        if (state > 0) {
            float shown = UiOpacity.push(g, (float) state);
            // After the five-character "cape:" prefix is dropped, unit is the cape width divided
            // by 64. The blit samples a 10x16-unit region at (outerU*unit, unit); for example, a
            // 128-wide cape gives unit 2 and a 20x32 region.
            if (reward.primary().startsWith("cape:")) {
                CapeCatalog.Cape cape = CapeCatalog.get(reward.primary().substring(5));
                Identifier texture = AnimatedCapes.texture(cape.id(), true);
                int unit = cape.width() / 64;
                if (texture != null) {
                    g.blit(RenderPipelines.GUI_TEXTURED, texture, -ww / 2, -hh / 2,
                            CapeCatalog.outerU(cape.id()) * unit, unit, ww, hh,
                            10 * unit, 16 * unit, cape.width(), cape.height());
                }
            } else {
                LockerView.drawExtra(g, reward.primary(), -ww / 2, -hh / 2, ww, hh);
            }
            UiOpacity.pop(g, shown);
        }
        if (state < 1) {
            float cover = UiOpacity.push(g, (float) (1 - state));
            g.pose().pushMatrix();
            float questionScale = hh / 30f;
            g.pose().scale(questionScale, questionScale);
            g.centeredText(mc.font, "?", 0, -4, 0xFFFFFFFF);
            g.pose().popMatrix();
            UiOpacity.pop(g, cover);
        }
        if (state > 0 && state < 1) {
            // A scan line sweeps from the card's top edge to its bottom edge as state goes from 0
            // to 1, brightest halfway.
            int line = (int) (-hh / 2 + hh * state);
            int alpha = (int) (220 * Math.sin(Math.PI * state));
            if (alpha > 0) {
                g.fill(-ww / 2 - 6, line, ww / 2 + 6, line + 2,
                        alpha << 24 | 0xFFEABD);
            }
        }
        g.pose().popMatrix();

        g.centeredText(mc.font, "DAY " + reward.streak(), x, y - hh / 2 - 34, 0xFFC38AFF);
        // Each pair of captions shares a position and cross-fades by 1-state and state.
        caption(g, "What could it be?", x, y - hh / 2 - 18, 0xFFFFFFFF, 1 - state);
        caption(g, reward.title(), x, y - hh / 2 - 18, 0xFFFFFFFF, state);
        // Once the timed wait is over but the reward still has no texture, the waiting caption
        // changes to a loading message.
        String waiting = !ready && age >= DailyRevealMotion.REVEAL_START
                ? "Loading your reward..."
                : "A surprise is about to be revealed...";
        caption(g, waiting, x, y + hh / 2 + 17, 0xFFD9BCEF, 1 - state);
        caption(g, reward.bonusCoins() > 0 ? "+100,000 Coins · +100 days Pixo+"
                        : reward.items().isEmpty() ? "Added to your account"
                        : reward.newItems().isEmpty() ? "Already in your Locker"
                        : "Unlocked in your Locker",
                x, y + hh / 2 + 17, 0xFFD9BCEF, state);

        if (state < 1) {
            float before = UiOpacity.push(g, (float) (1 - state));
            // The bar is at most 170 px wide and keeps a 20 px margin on each side.
            int bar = Math.min(170, width - 40);
            g.fill(x - bar / 2, y + hh / 2 + 33, x + bar / 2, y + hh / 2 + 35, 0xFF342047);
            g.fill(x - bar / 2, y + hh / 2 + 33,
                    x - bar / 2 + (int) (bar * progress), y + hh / 2 + 35, 0xFFE9BA64);
            UiOpacity.pop(g, before);
        }

        double buttons = reveal.buttons(t);
        equipButton.setPosition(x - 112, height - 38);
        continueButton.setPosition(x + 4, height - 38);
        skipButton.setPosition(x - 54, height - 36);
        equipButton.setMessage(Component.literal(reward.items().isEmpty()
                ? "Pixo+ activated"
                : reward.primary().startsWith("bundle:") ? "Equip outfit"
                : reward.primary().startsWith("icon:") ? "Equip icon" : "Equip cape"));
        // Equip needs the buttons fully faded in, no exit in progress, a reward with items, and a
        // primary item AccountService reports as usable. Skip is enabled only after the entrance
        // finishes and before the reveal begins.
        equipButton.active = buttons >= 1 && !reveal.closing()
                && !reward.items().isEmpty() && AccountService.usable(reward.primary());
        continueButton.active = buttons >= 1 && !reveal.closing();
        skipButton.active = enter >= 1 && !reveal.closing() && state == 0;
        if (buttons > 0) {
            float actions = UiOpacity.push(g, (float) buttons);
            g.pose().pushMatrix();
            g.pose().translate(0, motion ? (float) ((1 - buttons) * 8) : 0);
            equipButton.setFocused(focusedButton == 1);
            continueButton.setFocused(focusedButton == 2);
            renderButton(g, equipButton);
            renderButton(g, continueButton);
            g.pose().popMatrix();
            UiOpacity.pop(g, actions);
        }
        if (state < 1) {
            // After one skip, the same button reads "Continue", and a second press goes through
            // skip() to try a dismiss.
            skipButton.setMessage(Component.literal(reveal.skipped() ? "Continue" : "Skip"));
            float skip = UiOpacity.push(g, (float) (1 - state));
            renderButton(g, skipButton);
            UiOpacity.pop(g, skip);
        }
        // Restores the outer opacity and then the outer pose, in reverse order of pushing.
        UiOpacity.pop(g, old);
        g.pose().popMatrix();
    }

    private void renderButton(GuiGraphicsExtractor g, PixelButton widget) {
        widget.extractRenderState(g, mouseX, mouseY, 0f);
    }

    private static void caption(GuiGraphicsExtractor g, String text, int x, int y,
                                int color, double amount) {
        // A caption at zero weight is not drawn at all; otherwise its weight scales the opacity
        // for this single draw.
        if (amount <= 0) return;
        float old = UiOpacity.push(g, (float) amount);
        g.centeredText(Minecraft.getInstance().font, text, x, y, color);
        UiOpacity.pop(g, old);
    }

    /**
     * Checks recursively whether the reward's textures are loaded. A bundle is never ready if its
     * product is unknown or has no members. Capes need an animated texture, icons a content
     * texture, and any other item an ExtraCosmetics design with a texture. Until this returns
     * true, the reveal keeps waiting past REVEAL_START.
     */
    private static boolean rewardReady(String item) {
        if (item.startsWith("bundle:")) {
            // A bundle is ready once every member is ready.
            AccountService.Product p = AccountService.product(item);
            if (p == null || p.members().isEmpty()) return false;
            boolean all = true;
            for (String member : p.members()) all &= rewardReady(member);
            return all;
        }
        if (item.startsWith("cape:")) {
            return AnimatedCapes.texture(item.substring(5), true) != null;
        }
        if (item.startsWith("icon:")) return ContentTextures.texture(item) != null;
        ExtraCosmetics.Design d = ExtraCosmetics.get(item);
        return d != null && d.texture() != null;
    }

    /**
     * The first press asks the timeline to skip the wait and stops the long cape sound. A later
     * press tries to dismiss, which DailyRevealMotion allows only when the reveal is complete or
     * the reward has still not become ready.
     */
    private void skip() {
        if (reveal.skip()) {
            stop(capeSound);
        } else if (reveal.skipped()) {
            reveal.dismiss(now());
        }
    }

    private void dismiss(boolean equip) {
        // Nothing happens until the buttons are fully shown, and nothing happens again once an
        // exit has started, so double presses are ignored.
        if (reveal.buttons(now()) < 1 || reveal.closing()) return;
        if (equip) {
            if (reward.items().isEmpty() || !AccountService.usable(reward.primary())) return;
            if (reward.primary().startsWith("bundle:")) {
                AccountService.outfit(reward.primary());
                reveal.dismiss(now());
                return;
            }
            ClientConfig config = PixoClient.config();
            // Icons and capes are stored in separate config slots.
            if (reward.primary().startsWith("icon:")) {
                // "icon:" and "cape:" are both five characters long, so substring(5) gives the
                // bare id. Any primary that is not an icon or a bundle is written to the cape
                // slot.
                config.cosmetics().iconId = reward.primary().substring(5);
                config.state("icons").enabled = true;
            } else {
                config.cosmetics().capeId = reward.primary().substring(5);
                config.state("capes").enabled = true;
            }
            // After the config is changed, it is applied, saved asynchronously and the account is
            // refreshed; the reveal then exits.
            PixoClient.apply();
            PixoClient.saveAsync(null);
            AccountService.refresh();
        }
        reveal.dismiss(now());
    }

    public boolean click(double x, double y) {
        // While modal, every click is consumed. Only an active button whose bounds contain the
        // point responds, and no click counts once the exit has begun.
        if (modal()) {
            if (reveal.closing()) return true;
            if (reveal.buttons(now()) >= 1) {
                if (hit(equipButton, x, y)) equipButton.onPress(null);
                else if (hit(continueButton, x, y)) continueButton.onPress(null);
            } else if (reveal.reveal(now()) == 0 && hit(skipButton, x, y)) {
                skipButton.onPress(null);
            }
            return true;
        }
        // Outside the modal, the bounds come from the last render call. A claim starts only when
        // none is pending, and pending keeps claimDaily's result.
        if (Math.abs(x - cx) > size / 2 + 5 || Math.abs(y - cy) > size / 2 + 3) return false;
        if (!pending) {
            errorUntil = 0;
            pending = AccountService.claimDaily();
        }
        return true;
    }

    public boolean key(KeyEvent event) {
        if (!modal()) return false;
        if (event.isEscape()) {
            // Escape closes through Continue once the reveal is complete; before that, it skips.
            if (reveal.complete(now())) dismiss(false);
            else skip();
            return true;
        }
        // Key code 258 switches focus between equip and continue; the first press from no focus
        // selects equip.
        if (event.key() == 258 && reveal.buttons(now()) >= 1) {
            focusedButton = focusedButton == 1 ? 2 : 1;
            return true;
        }
        if (event.isSelection()) {
            // Selection equips only when equip is focused; with no focus or continue focused, it
            // continues.
            if (reveal.buttons(now()) >= 1) dismiss(focusedButton == 1);
            else if (reveal.reveal(now()) == 0) skip();
        }
        return true;
    }

    /**
     * An inactive button never registers a hit, and the right and bottom edges are exclusive.
     */
    private static boolean hit(PixelButton button, double x, double y) {
        return button.active && x >= button.getX() && x < button.getX() + button.getWidth()
                && y >= button.getY() && y < button.getY() + button.getHeight();
    }

    public void close() {
        stop(hoverSound);
        stop(collectSound);
        stop(capeSound);
        stop(completionSound);
        reveal.cancel();
    }

    private static SimpleSoundInstance play(String name, float volume) {
        return play(name, volume, 1f);
    }

    /**
     * Returns null when the config is missing or UI sounds are off; stop accepts that null. The
     * sound id is "daily." plus the name in this mod's namespace, and forUI takes pitch before
     * volume.
     */
    private static SimpleSoundInstance play(String name, float volume, float pitch) {
        if (PixoClient.config() == null || !PixoClient.config().profile().uiSounds) return null;
        SimpleSoundInstance sound = SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(id("daily." + name)),
                pitch, volume);
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    private static void stop(SimpleSoundInstance sound) {
        if (sound != null) Minecraft.getInstance().getSoundManager().stop(sound);
    }

}
