/*
 * Draws a square icon button, picked from the Icon enum, that runs its action and then
 * UiSounds.click. Most icons are looked up by the lowercased enum name. BRAND, NOTIFICATIONS,
 * EDIT, PROFILE and MAIL have their own drawing, and some read PixoClient config or the unread
 * inbox count each frame. render records when field_22762 became true. drawTooltips, called with a
 * screen's children, shows the label of the first button that has stayed that way for more than
 * 600 ms.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_8002;

public final class PixelIconButton extends class_4185 {
    /**
     * In the default render branch, names are lowercased into PixelStyle icon ids, so ADD_FRIEND
     * looks up add_friend.
     */
    public enum Icon {
        CLOSE, IMPORT, EXPORT, HUD, PROFILES, SETTINGS, LANGUAGE,
        ACCESSIBILITY, FRIENDS, BRAND, PREVIOUS, PLAY, PAUSE, NEXT, MAIL, PROFILE, SCREENSHOT,
        MINECRAFT_FRIENDS, TRASH, NOTIFICATIONS, LOCKER, COPY, CROP, SAVE, FOLDER, BACK, ADD_FRIEND, REMOVE_FRIEND, ACCEPT, CANCEL, BLOCK, UNBLOCK, REFRESH, EDIT,
        CLEAR, CONTROLLER, SERVER, SEARCH
    }

    private Icon icon;
    public void icon(Icon value) { icon = value; }
    private final Transition hoverMotion = new Transition(120L);
    /**
     * Both constructors set this to true; drawTooltips skips buttons where it is false.
     */
    private final boolean tooltip;
    /**
     * The nanoTime when field_22762 last turned true; 0 means it is not currently true.
     */
    private long hoveredSince;

    public PixelIconButton(int x, int y, int width, int height, String label, Runnable action) {
        // "Clear search", in any letter case, gets the CLEAR icon; every other label gets CLOSE.
        this(x, y, width, height, label, label.equalsIgnoreCase("Clear search") ? Icon.CLEAR : Icon.CLOSE, action);
    }

    public PixelIconButton(int x, int y, int width, int height, String label, Icon icon, Runnable action) {
        // Runs the action first and then UiSounds.click; if the action throws, no sound plays.
        super(x, y, width, height, class_2561.method_43470(label), b -> {
            action.run();
            UiSounds.click();
        }, class_4185.field_40754);
        this.icon = icon;
        this.tooltip = true;
    }

    /**
     * Left empty; the press lambda plays UiSounds.click instead.
     */
    @Override
    public void method_25354(class_1144 manager) {}

    @Override
    public void method_75752(class_332 g, int mx, int my, float delta) {
        // Starts the timer only on the first frame field_22762 is true, so the tooltip delay
        // counts from then. Any frame where it is false resets the timer to 0.
        if (field_22762) {
            if (hoveredSince == 0L) hoveredSince = System.nanoTime();
        } else hoveredSince = 0L;
        float hover = hoverMotion.update(field_22763 && method_49606(), System.nanoTime(), MenuEffects.hoverAnimated());
        // The logo replaces the whole button, background included, at scale 3.
        if (icon == Icon.BRAND) {
            PixelStyle.logo(g, method_46426(), method_46427(), 3);
            return;
        }
        // The background's accent flag is true only for the "Friends on servers" button while
        // serverFriendHeads is on, so the frame shows the toggle state.
        UiTheme.button(g, method_46426(), method_46427(), field_22758, field_22759,
                method_25369().getString().equals("Friends on servers")
                        && PixoClient.config().profile().serverFriendHeads,
                method_49606(), field_22763, hover);
        if (icon == Icon.NOTIFICATIONS) {
            int px = method_46426() + (field_22758 - 16) / 2, py = method_46427() + (field_22759 - 16) / 2;
            PixelStyle.icon(g, "notifications", px, py, 2, -1);
            // When inbox notifications are off, 12 steps draw a diagonal stroke across the icon.
            // Step 0 covers px+2..px+5 by py+12..py+15, and step 11 covers px+13..px+16 by
            // py+1..py+4. Each step is a dark 3x3 square with a lighter 1x2 core.
            if (!PixoClient.config().profile().inboxNotifications)
                for (int i = 0; i < 12; i++) {
                    g.method_25294(px + 2 + i, py + 12 - i, px + 5 + i, py + 15 - i, 0xFF29212C);
                    g.method_25294(px + 3 + i, py + 12 - i, px + 4 + i, py + 14 - i, 0xFFDE8890);
                }
            return;
        }
        if (icon == Icon.EDIT) {
            // The pencil is 12 px and centered on the button.
            PixelStyle.pencil(g, method_46426() + (field_22758 - 12) / 2, method_46427() + (field_22759 - 12) / 2, PixelStyle.WHITE);
            return;
        }
        if (icon == Icon.PROFILE) {
            // The face is inset 4 px and sized to the shorter side minus 8, so a 20x24 button gets
            // a 12 px face.
            MenuProfile.face(g, method_46426() + 4, method_46427() + 4, Math.min(field_22758, field_22759) - 8);
            return;
        }
        if (icon == Icon.MAIL) {
            PixelStyle.icon(g, "mail", method_46426() + (field_22758 - 16) / 2,
                    method_46427() + (field_22759 - 16) / 2, 2, -1);
            // Any unread message adds a 6x8 red marker over the top-right corner, sticking out 1
            // px to the right and 2 px up. It holds a white 2x3 bar above a 2x1 dot.
            if (AccountService.unreadInbox() > 0) {
                int x = method_46426() + field_22758 - 5, y = method_46427() - 2;
                g.method_25294(x, y, x + 6, y + 8, 0xFFB83242);
                g.method_25294(x + 2, y + 1, x + 4, y + 4, -1);
                g.method_25294(x + 2, y + 5, x + 4, y + 6, -1);
            }
            return;
        }
        // Every other icon is a 16 px white icon centered on the button.
        PixelStyle.icon(g, icon.name().toLowerCase(Locale.ROOT), method_46426() + (field_22758 - 16) / 2,
                method_46427() + (field_22759 - 16) / 2, 2, PixelStyle.WHITE);
        // Marks the "Friends on servers" button with a slash in its lower-left corner while
        // serverFriendHeads is off.
        if (method_25369().getString().equals("Friends on servers")
                && !PixoClient.config().profile().serverFriendHeads) {
            int sx = method_46426() + 4, sy = method_46427() + field_22759 - 5;
            PixelIcons.disabledSlash(g, sx, sy);
        }
    }

    /**
     * Returns after the first match, so at most one tooltip is drawn per call, for the earliest
     * qualifying child in iteration order.
     */
    public static void drawTooltips(class_332 g, Iterable<? extends class_364> children, int mx, int my, int width, int height) {
        for (class_364 child : children) {
            // 600_000_000 ns is 600 ms of continuous field_22762 on a button whose field_22764 is
            // set.
            if (child instanceof PixelIconButton b && b.field_22764 && b.tooltip
                    && b.hoveredSince != 0L && System.nanoTime() - b.hoveredSince > 600_000_000L) {
                // PLAY and PAUSE always show "Play" or "Pause"; other icons show the message
                // string.
                drawTooltip(g, b.icon == Icon.PLAY ? "Play" : b.icon == Icon.PAUSE ? "Pause" : b.method_25369().getString(),
                        mx, my, width, height);
                return;
            }
        }
    }

    public static void tooltipFrame(class_332 g, int x, int y, int w, int h) {
        // When fancy tooltips are off, class_8002.method_47946 draws the frame on the rectangle
        // shrunk by 4 px on each side; otherwise a PixelStyle box fills the full rectangle.
        if (!MenuEffects.fancy("tooltips")) {
            class_8002.method_47946(g, x + 4, y + 4, w - 8, h - 8, null);
            return;
        }
        PixelStyle.box(g, x, y, w, h, PixelStyle.SURFACE, PixelStyle.LINE);
    }

    public static void drawTooltip(class_332 g, String label, int mx, int my, int width, int height) {
        class_327 font = class_310.method_1551().field_1772;
        // The wrap width is width - 24, clamped to 40..210. A 300 px screen gives 210, and a 50 px
        // screen gives 40.
        List<class_5481> lines = font.method_1728(class_2561.method_43470(label), Math.min(210, Math.max(40, width - 24)));
        // The box is the widest line plus 10 px, and 11 px per line plus 6 px tall; with no lines,
        // it is 10 by 6.
        int w = lines.stream().mapToInt(font::method_30880).max().orElse(0) + 10, h = lines.size() * 11 + 6;
        // Placed 10 px right and 14 px below the pointer, kept 4 px inside the screen. With
        // mx=290, width=320 and w=100, x becomes min(216, 300) = 216.
        int x = Math.max(4, Math.min(width - w - 4, mx + 10)), y = Math.max(4, Math.min(height - h - 4, my + 14));
        g.method_71048();
        tooltipFrame(g, x, y, w, h);
        for (int i = 0; i < lines.size(); i++)
            g.method_51430(font, lines.get(i), x + 5, y + 3 + i * 11, PixelStyle.WHITE, false);
    }
}
