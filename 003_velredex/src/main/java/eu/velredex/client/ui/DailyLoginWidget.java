/*
 * Draws a daily-login badge near the bottom of the screen and, for special rewards, a full-screen
 * reveal that opens the reward, then offers equip or continue buttons. The owning screen is
 * expected to call render each frame, overlay after it, and route clicks and key events through
 * click and key; modal tells it when the reveal captures input. Rewards arrive by polling
 * AccountService in render, which starts the reveal and plays sounds; DailyRevealMotion owns the
 * reveal's timing phases, and this class reads them to fade, move and enable elements. Sound
 * handles are kept so close and later rewards can stop them.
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

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

public final class DailyLoginWidget {
    private static final class_2960 FULL = id("textures/ui/daily_full.png");
    private static final class_2960 EMPTY = id("textures/ui/daily_empty.png");
    public static final double CAPE_SECONDS = 22.18220833333333;
    /**
     * Time of the previous render in seconds; it starts at zero, so the first frame's step is
     * clamped to 0.1.
     */
    private double last;
    /**
     * Eased 0..1 hover amount that drives the badge's scale and wobble.
     */
    private double hover;
    /**
     * Starts far in the past so age is large at first and no bounce, stamp fade or coin burst
     * shows before a claim.
     */
    private double claimAt = -100;
    /**
     * Starts far in the past so the first hover can play its sound at once.
     */
    private double lastHoverSound = -100;
    private boolean hovered;
    private boolean pending;
    private final DailyRevealMotion reveal = new DailyRevealMotion();
    /**
     * Id of the last reward receipt acted on; a receipt with the same id is ignored so one reward
     * is never shown twice.
     */
    private long handledReceipt = -1;
    private UUID rewardOwner;
    private int mouseX;
    private int mouseY;
    /**
     * 0 means no button focused, 1 the equip button and 2 the continue button; the reveal's render
     * and key code read it.
     */
    private int focusedButton;
    private final PixelButton equipButton = new PixelButton(0, 0, 108, 22, "Equip cape", true,
            () -> dismiss(true));
    private final PixelButton continueButton = new PixelButton(0, 0, 108, 22, "Continue", false,
            () -> dismiss(false));
    private final PixelButton skipButton = new PixelButton(0, 0, 108, 20, "Skip", false,
            this::skip);
    private int cx;
    private int cy;
    private int size;
    private int width;
    private int height;
    /**
     * Last remaining-seconds value that was formatted, so the countdown string is rebuilt only
     * when the second changes.
     */
    private long countdown = -1;
    private String countdownText = "";
    private String claimError = "";
    /**
     * Time in seconds until which claimError replaces the hover tooltip.
     */
    private double errorUntil;
    private AccountService.DailyReward reward;
    private class_1109 hoverSound;
    private class_1109 collectSound;
    private class_1109 capeSound;
    private class_1109 completionSound;
    private static class_2960 id(String path) {
        return class_2960.method_60655("velredex", path);
    }
    private static double now() {
        // Monotonic seconds as a double, used for every animation time in this class.
        return System.nanoTime() / 1_000_000_000.0;
    }
    public boolean modal() {
        return reveal.active();
    }
    public void render(class_332 g, int width, int height, int available, int mouseX, int mouseY) {
        this.width = width;
        this.height = height;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        cx = width / 2;
        // Badge size is the available space minus 16, kept within 26..54; with 50 available it is
        // 34, and cy puts its centre 12 + 17 pixels above the bottom.
        size = Math.min(54, Math.max(26, available - 16));
        cy = height - 12 - size / 2;
        double t = now();
        // Frame step clamped to 0..0.1 s so a long pause cannot make the hover easing jump in one
        // step.
        double dt = Math.min(0.1, Math.max(0, t - last));
        last = t;
        AccountService.DailyReward earned = AccountService.takeDailyReward();
        UUID activeAccount = AccountService.state().uuid();
        // When the signed-in account changes, the receipt memory is reset so the new account's
        // first reward is not treated as already handled.
        if (!Objects.equals(activeAccount, rewardOwner)) {
            handledReceipt = -1L;
            rewardOwner = activeAccount;
        }
        // A new receipt restarts the claim animation; special rewards stop any older cape and
        // completion sounds and open the reveal with the equip button focused, while others only
        // play the collect sound.
        if (earned != null && earned.id() != handledReceipt) {
            handledReceipt = earned.id();
            reward = earned;
            claimAt = t;
            pending = false;
            stop(hoverSound);
            if (earned.special()) {
                stop(capeSound);
                stop(completionSound);
                reveal.begin(t);
                focusedButton = 0;
                capeSound = play("cape", 0.75f, 1.2f);
            } else collectSound = play("collect", 0.65f);
        }
        // The claim request has ended without a reward being taken this frame, so the service
        // status is shown as the tooltip for six seconds.
        if (pending && !AccountService.mutationPending()) {
            pending = false;
            claimError = AccountService.status();
            errorUntil = t + 6.0;
        }
        var data = AccountService.daily();
        boolean connected = AccountService.connected() && data != null;
        boolean ready = connected && data.remainingSeconds() == 0;
        // Same hit box as click uses: half the size plus 5 pixels across and plus 3 vertically;
        // with size 34 that is ±22 by ±20.
        boolean hit = !modal() && Math.abs(mouseX - cx) <= size / 2 + 5 && Math.abs(mouseY - cy) <= size / 2 + 3;
        // Sound plays only on entering the badge while a reward is ready, and at most once every
        // 1.4 seconds.
        if (hit && !hovered && ready && t - lastHoverSound >= 1.4) {
            hoverSound = play("hover", 0.45f);
            lastHoverSound = t;
        }
        hovered = hit;
        // Exponential ease toward 1 or 0; at a 16 ms frame it closes about 17.5% of the remaining
        // gap.
        hover += ((hit ? 1 : 0) - hover) * (1 - Math.exp(-dt * 12));
        boolean animated = MenuEffects.animated();
        double age = t - claimAt;
        float bob = animated ? (float)(Math.sin(t * 2.5) * 1.3) : 0;
        float idle = animated ? (float)(Math.sin(t * 3.0) * 0.018) : 0;
        // Damped sine squash that runs for 0.65 s after a claim; it stretches one axis and shrinks
        // the other by the same amount.
        float bounce = animated && age < 0.65 ? (float)(Math.sin(age * 16.0) * Math.exp(-age * 7.0) * 0.2) : 0;
        float scale = 1 + (float) hover * 0.12f + (ready ? idle : 0);
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, cy + bob);
        // Six sparkles circle the badge on a flattened ellipse while a reward is ready.
        if (ready && animated) for (int i = 0; i < 6; i++) {
            double base = t * 0.7 + i * Math.PI / 3;
            float radius = size * 0.52f;
            int x = (int)(Math.cos(base) * radius);
            int y = (int)(Math.sin(base) * radius * 0.6);
            g.method_25294(x, y, x + 2, y + 2, 0x99ffd46a);
        }
        g.method_51448().rotate(animated ? (float)(Math.sin(t * 2.4) * 0.025 * (1 + hover * 2)) : 0);
        g.method_51448().scale(scale * (1 + bounce), scale * (1 - bounce));
        g.method_25302(class_10799.field_56883, EMPTY, -size / 2, -size / 2, 0, 0, size, size, 64, 64, 64, 64);
        // The full texture stays opaque while ready, and after a claim fades over 0.55 s; at age
        // 0.275 it is half transparent (alpha 127).
        float stamped = ready ? 1 : age < 0.55 ? (float)(1 - age / 0.55) : 0;
        if (stamped > 0) g.method_25293(class_10799.field_56883, FULL, -size / 2, -size / 2, 0, 0, size, size, 64, 64, 64, 64,
                ((int)(stamped * 255) << 24) | 0xffffff);
        g.method_51448().popMatrix();
        class_327 text = class_310.method_1551().field_1772;
        String label = pending ? "Collecting..."
                : connected ? "Daily Login · Day " + (ready ? data.streak() + 1 : data.streak()) : "Daily Login";
        g.method_25300(text, label, cx, height - 10, ready ? 0xfffbf8ff : 0xffd6c5e6);
        if (age < 1.6 && reward != null) {
            if (animated) coins(g, t, age);
            // The "+coins" text rises 15 pixels per second and fades over its last half second; at
            // age 1.35 its alpha is 127.
            int alpha = (int)(255 * Math.min(1, (1.6 - age) * 2));
            g.method_25300(text, "+" + reward.coins() + " Coins", cx, cy - size / 2 - 9 - (int)(age * 15), alpha << 24 | 0xffe496);
        }
        if (hit || t < errorUntil) {
            String tip;
            // Tooltip priority is the recent error, then the disconnected status, pending, ready,
            // and finally the refill countdown.
            if (t < errorUntil) tip = claimError;
            else if (!connected) tip = AccountService.status();
            else if (pending) tip = "Collecting...";
            else if (ready) tip = "Collect your daily reward";
            else {
                long seconds = data.remainingSeconds();
                if (seconds != countdown) {
                    countdown = seconds;
                    // Seconds split into hours, minutes and seconds; 3725 becomes "01:02:05".
                    countdownText = String.format(Locale.ROOT, "%02d:%02d:%02d",
                            seconds / 3600, seconds / 60 % 60, seconds % 60);
                }
                tip = "Refills in " + countdownText;
            }
            // A not-ready status from the service overrides the chosen tooltip unless a claim is
            // still in flight.
            if (!pending && AccountService.status().contains("Daily reward is not ready")) tip = AccountService.status();
            PixelIconButton.drawTooltip(g, tip, mouseX, mouseY, width, height);
        }
        if (connected && data.streak() == 14) { CosmeticAssetManager.ready("cape:px_v2"); }
    }
    private void coins(class_332 g, double t, double age) {
        // Eighteen coins start 0.018 s apart and each lives for 1.3 s of its own time q, moving
        // out linearly and falling with a 60·q² term.
        for (int i = 0; i < 18; i++) {
            double q = age - i * 0.018;
            if (q < 0 || q > 1.3) continue;
            double x = Math.sin(i * 2.4) * 48;
            double y = -48 - i % 5 * 9;
            float px = (float)(cx + x * q);
            float py = (float)(cy - size * 0.25 + y * q + 60 * q * q);
            float alpha = (float) Math.min(1, (1.3 - q) * 3);
            int color = (int)(alpha * 255) << 24;
            g.method_51448().pushMatrix();
            g.method_51448().translate(px, py);
            g.method_51448().rotate((float)(i + q * 4));
            // Horizontal scale between 0.3 and 1 that varies with q to make each coin look like it
            // is spinning.
            float squash = (float)(0.3 + Math.abs(Math.cos(q * 9 + i)) * 0.7);
            g.method_51448().scale(squash, 1);
            g.method_25294(-3, -4, 3, 4, color | 0xbd710a);
            g.method_25294(-2, -3, 2, 3, color | 0xffd353);
            g.method_25294(-1, -2, 0, 2, color | 0xfff2af);
            g.method_51448().popMatrix();
        }
    }
    public void overlay(class_332 g) {
        if (!reveal.active()) return;
        double t = now();
        double age = reveal.age(t);
        var mc = class_310.method_1551();
        // The reveal needs to know whether the reward's textures are loaded; update may end the
        // reveal, so active is checked again afterwards.
        boolean ready = rewardReady(reward.primary());
        reveal.update(t, ready);
        if (!reveal.active()) return;
        double open = reveal.reveal(t);
        double leave = reveal.exit(t);
        double entrance = reveal.entrance(t);
        boolean animated = MenuEffects.animated();
        float modalAlpha = (float) reveal.opacity(t);
        int veil = (int)(0xed * modalAlpha);
        if (veil > 0) g.method_25294(0, 0, width, height, veil << 24 | 0x0a0614);
        if (reveal.completionCue(t) && PixoClient.config().profile().uiSounds) {
            completionSound = class_1109.method_4757(class_3417.field_15195, 1.15f, 0.48f);
            mc.method_1483().method_4873(completionSound);
        }
        int cx = width / 2;
        int cy = height / 2;
        // The card is at most 155 pixels tall and half the screen height, with a 10:16 width
        // ratio; at height 240 it is 120 by 75.
        int h = Math.min(155, height / 2);
        int w = h * 10 / 16;
        // On exit the card falls on a quadratic curve far enough to leave the screen; on entrance
        // it rises the last 22 pixels.
        float drop = animated ? (float)((height * 0.65 + h) * leave * leave) : 0;
        float rise = animated ? (float)((1 - entrance) * 22) : 0;
        g.method_51448().pushMatrix();
        g.method_51448().translate(0, drop + rise);
        // The previous opacity is kept so it can be restored at the end of the overlay after all
        // nested pushes.
        float previous = UiOpacity.push(g, modalAlpha);
        // Fill of the loading bar, reaching 1 once the reveal's age exceeds about 16 seconds.
        float progress = (float) Math.min(1, age / 15.985172876576335);
        // Twenty-four star markers on an ellipse around the card, growing more opaque as progress
        // rises; every third is gold.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 + (animated ? age * 0.12 : 0);
            double r = h * (0.64 + (animated ? 0.08 * Math.sin(i * 4 + age * 0.5) : 0));
            int x = cx + (int)(Math.cos(a) * r);
            int y = cy + (int)(Math.sin(a) * r * 0.8);
            int color = (int)((0.3 + progress * 0.5) * 255);
            int rgb = i % 3 == 0 ? 0xffe3a2 : 0xbb7dff;
            g.method_25294(x - 1, y - 3, x + 1, y + 3, color << 24 | rgb);
            g.method_25294(x - 3, y - 1, x + 3, y + 1, color << 24 | rgb);
        }
        double float_ = animated ? Math.sin(age * 1.7) * 3 : 0;
        g.method_51448().pushMatrix();
        g.method_51448().translate(cx, cy + (float) float_);
        g.method_51448().rotate(animated ? (float)(Math.sin(age * 0.9) * 0.03) : 0);
        float pulse = 1 + (animated ? (float)(Math.sin(Math.PI * open) * 0.07) : 0);
        g.method_51448().scale(pulse, pulse);
        // A black cover and a "?" fade out as open rises, while the reward content fades in over
        // the same range.
        if (open < 1) {
            float cover = UiOpacity.push(g, (float)(1 - open));
            g.method_25294(-w / 2, -h / 2, w / 2, h / 2, 0xff000000);
            UiOpacity.pop(g, cover);
        }
        if (open > 0) {
            float content = UiOpacity.push(g, (float) open);
            if (reward.primary().startsWith("cape:")) {
                var cape = CapeCatalog.get(reward.primary().substring(5));
                var texture = AnimatedCapes.texture(cape.id(), true);
                // Cape textures are scaled from a 64-pixel-wide layout; a 128-wide cape gives
                // scale 2, so a 20 by 32 texel region is drawn into the card.
                int scale = cape.width() / 64;
                if (texture != null) g.method_25302(class_10799.field_56883, texture,
                        -w / 2, -h / 2, CapeCatalog.outerU(cape.id()) * scale, scale, w, h, 10 * scale, 16 * scale, cape.width(), cape.height());
            } else LockerView.drawExtra(g, reward.primary(), -w / 2, -h / 2, w, h);
            UiOpacity.pop(g, content);
        }
        if (open < 1) {
            float mystery = UiOpacity.push(g, (float)(1 - open));
            g.method_51448().pushMatrix();
            float size = h / 30.0f;
            g.method_51448().scale(size, size);
            g.method_25300(mc.field_1772, "?", 0, -4, 0xffffffff);
            g.method_51448().popMatrix();
            UiOpacity.pop(g, mystery);
        }
        // A bright scan line sweeps down the card while it opens; its alpha peaks at 220 when open
        // is 0.5 and is 0 at both ends.
        if (open > 0 && open < 1) {
            int y = (int)(-h / 2 + h * open);
            int alpha = (int)(220 * Math.sin(Math.PI * open));
            if (alpha > 0) g.method_25294(-w / 2 - 6, y, w / 2 + 6, y + 2, alpha << 24 | 0xffeabd);
        }
        g.method_51448().popMatrix();
        g.method_25300(mc.field_1772, "DAY " + reward.streak(), cx, cy - h / 2 - 34, 0xffc38aff);
        caption(g, "What could it be?", cx, cy - h / 2 - 18, 0xffffffff, 1 - open);
        caption(g, reward.title(), cx, cy - h / 2 - 18, 0xffffffff, open);
        // After the bar has filled, the waiting caption switches to a loading message while the
        // reward's textures are still not ready.
        String secondary = !ready && age >= 15.985172876576335 ? "Loading your reward..."
                : "A surprise is about to be revealed...";
        caption(g, secondary, cx, cy + h / 2 + 17, 0xffd9bcef, 1 - open);
        // The revealed caption depends on the reward: bonus coins, no items, only items already
        // owned, or new items.
        caption(g, reward.bonusCoins() > 0 ? "+100,000 Coins · +100 days Pixo+"
                        : reward.items().isEmpty() ? "Added to your account"
                        : reward.newItems().isEmpty() ? "Already in your Locker" : "Unlocked in your Locker",
                cx, cy + h / 2 + 17, 0xffd9bcef, open);
        if (open < 1) {
            float barAlpha = UiOpacity.push(g, (float)(1 - open));
            int barWidth = Math.min(170, width - 40);
            g.method_25294(cx - barWidth / 2, cy + h / 2 + 33,
                    cx + barWidth / 2, cy + h / 2 + 35, 0xff342047);
            g.method_25294(cx - barWidth / 2, cy + h / 2 + 33,
                    cx - barWidth / 2 + (int)(barWidth * progress), cy + h / 2 + 35, 0xffe9ba64);
            UiOpacity.pop(g, barAlpha);
        }
        double controls = reveal.buttons(t);
        equipButton.method_48229(cx - 112, height - 38);
        continueButton.method_48229(cx + 4, height - 38);
        skipButton.method_48229(cx - 54, height - 36);
        // The equip label follows the reward's prefix; with no items the button reads as already
        // activated.
        equipButton.method_25355(class_2561.method_43470(reward.items().isEmpty() ? "Pixo+ activated"
                : reward.primary().startsWith("bundle:") ? "Equip outfit" : reward.primary().startsWith("icon:") ? "Equip icon" : "Equip cape"));
        // Equip is clickable only once the controls have fully faded in, the reveal is not
        // closing, there are items and the service reports the item usable.
        equipButton.field_22763 = controls >= 1 && !reveal.closing() && !reward.items().isEmpty() && AccountService.usable(reward.primary());
        continueButton.field_22763 = controls >= 1 && !reveal.closing();
        // Skip is clickable only after the entrance is done and before the card starts to open.
        skipButton.field_22763 = entrance >= 1 && !reveal.closing() && open == 0;
        if (controls > 0) {
            float alpha = UiOpacity.push(g, (float) controls);
            g.method_51448().pushMatrix();
            g.method_51448().translate(0, animated ? (float)((1 - controls) * 8) : 0);
            equipButton.method_25365(focusedButton == 1);
            continueButton.method_25365(focusedButton == 2);
            renderButton(g, equipButton);
            renderButton(g, continueButton);
            g.method_51448().popMatrix();
            UiOpacity.pop(g, alpha);
        }
        if (open < 1) {
            // After a first skip the same button reads "Continue", and a second press dismisses
            // the reveal.
            skipButton.method_25355(class_2561.method_43470(reveal.skipped() ? "Continue" : "Skip"));
            float skipAlpha = UiOpacity.push(g, (float)(1 - open));
            renderButton(g, skipButton);
            UiOpacity.pop(g, skipAlpha);
        }
        UiOpacity.pop(g, previous);
        g.method_51448().popMatrix();
    }
    private void renderButton(class_332 g, PixelButton button) {
        button.method_25394(g, mouseX, mouseY, 0);
    }
    private static void caption(class_332 g, String value, int cx, int y, int color, double alpha) {
        // Captions with zero or negative alpha are not drawn, which lets cross-fading pairs share
        // one position.
        if (alpha <= 0) return;
        float current = UiOpacity.push(g, (float) alpha);
        g.method_25300(class_310.method_1551().field_1772, value, cx, y, color);
        UiOpacity.pop(g, current);
    }
    /**
     * Checks whether the textures for a reward id are loaded, choosing the source by its prefix.
     */
    private static boolean rewardReady(String primary) {
        if (primary.startsWith("bundle:")) {
            var outfit = AccountService.product(primary);
            // A missing or empty bundle counts as not ready; otherwise every member must be ready,
            // checked recursively.
            if (outfit == null || outfit.members().isEmpty()) return false;
            boolean ready = true;
            for (String member : outfit.members()) ready &= rewardReady(member);
            return ready;
        }
        if (primary.startsWith("cape:")) return AnimatedCapes.texture(primary.substring(5), true) != null;
        if (primary.startsWith("icon:")) return ContentTextures.texture(primary) != null;
        var design = ExtraCosmetics.get(primary);
        return design != null && design.texture() != null;
    }
    private void skip() {
        // The first skip stops the cape sound when the reveal accepts it; if the reveal was
        // already skipped, the press closes it instead.
        if (reveal.skip()) stop(capeSound);
        else if (reveal.skipped()) reveal.dismiss(now());
    }
    private void dismiss(boolean equip) {
        // Ignored until the buttons are fully shown and while already closing, so repeated clicks
        // or keys cannot dismiss twice.
        if (reveal.buttons(now()) < 1 || reveal.closing()) return;
        if (equip) {
            if (reward.items().isEmpty() || !AccountService.usable(reward.primary())) return;
            // Bundles are equipped through the service as an outfit and skip the local config
            // change.
            if (reward.primary().startsWith("bundle:")) {
                AccountService.outfit(reward.primary());
                reveal.dismiss(now());
                return;
            }
            ClientConfig config = PixoClient.config();
            if (reward.primary().startsWith("icon:")) {
                // Both the "icon:" and "cape:" prefixes are five characters long, so substring(5)
                // yields the bare id.
                config.cosmetics().iconId = reward.primary().substring(5);
                config.state("icons").enabled = true;
            } else {
                config.cosmetics().capeId = reward.primary().substring(5);
                config.state("capes").enabled = true;
            }
            // The changed config is applied, saved asynchronously, and the account is refreshed
            // before the reveal closes.
            PixoClient.apply();
            PixoClient.saveAsync(null);
            AccountService.refresh();
        }
        reveal.dismiss(now());
    }
    public boolean click(double mouseX, double mouseY) {
        // While the reveal is open every click is consumed, even when it misses all buttons.
        if (modal()) {
            if (reveal.closing()) return true;
            if (reveal.buttons(now()) >= 1) {
                if (hit(equipButton, mouseX, mouseY))
                    equipButton.method_25306(null);
                else if (hit(continueButton, mouseX, mouseY))
                    continueButton.method_25306(null);
            } else if (reveal.reveal(now()) == 0 && hit(skipButton, mouseX, mouseY))
                skipButton.method_25306(null);
            return true;
        }
        // Uses the badge hit box from the last render, so clicks before the first render use
        // zeroed position and size.
        if (Math.abs(mouseX - cx) > size / 2 + 5 || Math.abs(mouseY - cy) > size / 2 + 3) return false;
        // Clears any shown error and starts a claim; pending records whether the request was
        // started, and repeated clicks while pending do nothing.
        if (!pending) { errorUntil = 0; pending = AccountService.claimDaily(); }
        return true;
    }

    public boolean key(class_11908 event) {
        // While the reveal is open every key event is consumed, so input never reaches the screen
        // below.
        if (!modal()) return false;
        if (event.method_74231()) {
            // Once the reveal is complete this key continues without equipping; before that it
            // acts like the skip button.
            if (reveal.complete(now())) dismiss(false);
            else skip();
            return true;
        }
        // Key code 258 toggles focus between the two buttons, but only once they are shown.
        if (event.comp_4795() == 258 && reveal.buttons(now()) >= 1) {
            focusedButton = focusedButton == 1 ? 2 : 1; return true;
        }
        if (event.method_74229()) {
            // The confirm key activates the focused button, so with nothing focused (0) it
            // continues without equipping.
            if (reveal.buttons(now()) >= 1) dismiss(focusedButton == 1);
            else if (reveal.reveal(now()) == 0) skip();
        }
        return true;
    }

    private static boolean hit(PixelButton button, double x, double y) {
        // Hit test honours the button's active flag, so disabled buttons never receive clicks.
        return button.field_22763 && x >= button.method_46426() && x < button.method_46426() + button.method_25368()
                && y >= button.method_46427() && y < button.method_46427() + button.method_25364();
    }

    /**
     * Stops every sound this widget may still be playing and cancels the reveal so nothing
     * continues after the screen closes.
     */
    public void close() { stop(hoverSound); stop(collectSound); stop(capeSound); stop(completionSound); reveal.cancel(); }

    private static class_1109 play(String name, float volume) { return play(name, volume, 1f); }

    private static class_1109 play(String name, float volume, float pitch) {
        // Returns null when there is no config or UI sounds are off; stop accepts null, so callers
        // can store the result directly.
        if (PixoClient.config() == null || !PixoClient.config().profile().uiSounds) return null;
        // Sound ids are "daily." plus the name in this mod's namespace, played at the given pitch
        // and volume.
        var sound = class_1109.method_4757(class_3414.method_47908(id("daily." + name)), pitch, volume);
        class_310.method_1551().method_1483().method_4873(sound);
        return sound;
    }

    private static void stop(class_1109 sound) {
        if (sound != null) class_310.method_1551().method_1483().method_4870(sound);
    }
}
