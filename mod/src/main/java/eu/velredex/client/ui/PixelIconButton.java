/*
 * Draws small square buttons whose look is chosen by an Icon constant and records when hovering
 * began. A screen calls drawTooltips after its widgets, and it shows the message text of the first
 * visible button hovered for more than 0.6 s. A few icons have special drawing: BRAND draws only
 * the logo, and PROFILE, EDIT, NOTIFICATIONS and MAIL draw their own content. Every other icon
 * loads a sprite named after the constant. Some drawing depends on the button text "Friends on
 * servers" and on profile config flags.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Small glyph button with a delayed tooltip. */
public final class PixelIconButton extends Button {
    /**
     * For the generic path, the lowercased constant name is the sprite id, so ADD_FRIEND loads
     * "add_friend".
     */
    public enum Icon {
    CLOSE, IMPORT, EXPORT, HUD, PROFILES, SETTINGS, LANGUAGE, ACCESSIBILITY, FRIENDS, BRAND, PREVIOUS, PLAY, PAUSE, NEXT, MAIL, PROFILE, SCREENSHOT, MINECRAFT_FRIENDS, TRASH, NOTIFICATIONS, LOCKER, COPY, CROP, SAVE, FOLDER, BACK, ADD_FRIEND, REMOVE_FRIEND, ACCEPT, CANCEL, BLOCK, UNBLOCK, REFRESH, EDIT, CLEAR, CONTROLLER, SERVER, SEARCH
}
    private Icon icon;
    public void icon(Icon value) { icon = value; }
    private final Transition hoverMotion = new Transition(120L);
    private final boolean tooltip;
    /**
     * System.nanoTime when the current hover began, or 0 when not hovered; drawTooltips treats 0
     * as no tooltip.
     */
    private long hoveredSince;

    /**
     * "Clear search", in any letter case, picks CLEAR; any other text picks CLOSE.
     */
    public PixelIconButton(int x, int y, int width, int height, String tooltipText, Runnable action) {
        this(x, y, width, height, tooltipText, tooltipText.equalsIgnoreCase("Clear search") ? Icon.CLEAR : Icon.CLOSE, action);
    }

    public PixelIconButton(int x, int y, int width, int height, String tooltipText, Icon icon, Runnable action) {
        super(x, y, width, height, Component.literal(tooltipText), button -> {
            action.run();
            UiSounds.click();
        }, DEFAULT_NARRATION);
        this.icon = icon;
        // Both constructors set this, so every instance can show a tooltip.
        tooltip = true;
    }

    @Override
    public void playDownSound(SoundManager manager) {
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (isHovered) {
            if (hoveredSince == 0L) {
                hoveredSince = System.nanoTime();
            }
        } else {
            hoveredSince = 0L;
        }
        float hover = hoverMotion.update(active && isHovered(), System.nanoTime(), MenuEffects.hoverAnimated());
        // The logo is drawn with no button frame behind it.
        if (icon == Icon.BRAND) {
            PixelStyle.logo(graphics, getX(), getY(), 3);
            return;
        }
        // The accent look is used only by the "Friends on servers" button while server friend
        // heads are enabled.
        UiTheme.button(graphics, getX(), getY(), width, height, getMessage().getString().equals("Friends on servers") && PixoClient.config().profile().serverFriendHeads, isHovered(), active, hover);
        if (icon == Icon.NOTIFICATIONS) {
            int px = getX() + (width - 16) / 2, py = getY() + (height - 16) / 2;
            PixelStyle.icon(graphics, "notifications", px, py, 2, -1);
            if (!PixoClient.config().profile().inboxNotifications) {
                // With inbox notifications off, twelve steps draw a diagonal strike rising right
                // from (px + 2, py + 12). Each dark 3x3 block carries a lighter 1x2 core.
                for (int i = 0; i < 12; i++) {
                    graphics.fill(px + 2 + i, py + 12 - i, px + 5 + i, py + 15 - i, 0xFF29212C);
                    graphics.fill(px + 3 + i, py + 12 - i, px + 4 + i, py + 14 - i, 0xFFDE8890);
                }
            }
            return;
        } if (icon == Icon.EDIT) {
            PixelStyle.pencil(graphics, getX() + (width - 12) / 2, getY() + (height - 12) / 2, PixelStyle.WHITE);
            return;
        } if (icon == Icon.PROFILE) {
            MenuProfile.face(graphics, getX() + 4, getY() + 4, Math.min(width, height) - 8);
            return;
        } if (icon == Icon.MAIL) {
            PixelStyle.icon(graphics, "mail", getX() + (width - 16) / 2, getY() + (height - 16) / 2, 2, -1);
            // With unread mail, a 6x8 marker overhangs the top-right corner by 2 pixels, and two
            // white fills are drawn inside it.
            if (AccountService.unreadInbox() > 0) {
                int x = getX() + width - 5, y = getY() - 2;
                graphics.fill(x, y, x + 6, y + 8, 0xFFB83242);
                graphics.fill(x + 2, y + 1, x + 4, y + 4, -1);
                graphics.fill(x + 2, y + 5, x + 4, y + 6, -1);
            }
            return;
        } PixelStyle.icon(graphics, icon.name().toLowerCase(Locale.ROOT), getX() + (width - 16) / 2, getY() + (height - 16) / 2, 2, PixelStyle.WHITE);
        // When server friend heads are off, this button also gets a disabled slash near its
        // bottom-left.
        if (getMessage().getString().equals("Friends on servers") && !PixoClient.config().profile().serverFriendHeads) {
            int sx = getX() + 4, sy = getY() + height - 5;
            PixelIcons.disabledSlash(graphics, sx, sy);
        }
    }

    public static void drawTooltips(GuiGraphicsExtractor graphics, Iterable<? extends GuiEventListener> children, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        for (GuiEventListener child : children) {
            // 600,000,000 ns is 0.6 s of continuous hover. Only the first qualifying child in
            // iteration order shows a tooltip.
            if (child instanceof PixelIconButton button
                    && button.visible
                    && button.tooltip
                    && button.hoveredSince != 0L
                    && System.nanoTime() - button.hoveredSince > 600_000_000L) {
                // PLAY and PAUSE use fixed words instead of the button's message text.
                drawTooltip(graphics, button.icon == Icon.PLAY ? "Play" : button.icon == Icon.PAUSE ? "Pause" : button.getMessage().getString(), mouseX, mouseY, screenWidth, screenHeight);
                return;
            }
        }
    }

    public static void tooltipFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!MenuEffects.fancy("tooltips")) {
            // Without fancy tooltips, the standard tooltip background is drawn 4 pixels inside the
            // requested frame on each side.
            TooltipRenderUtil.extractTooltipBackground(graphics, x + 4, y + 4, width - 8, height - 8, null);
            return;
        }
        PixelStyle.box(graphics, x, y, width, height, PixelStyle.SURFACE, PixelStyle.LINE);
    }

    public static void drawTooltip(GuiGraphicsExtractor graphics, String text, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        // The wrap width is screenWidth - 24 clamped to 40..210: a 200-pixel screen wraps at 176,
        // and a 50-pixel screen at 40.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.min(210, Math.max(40, screenWidth - 24)));
        int width = lines.stream().mapToInt(font::width).max().orElse(0) + 10, height = lines.size() * 11 + 6;
        // The box sits 10 pixels right of and 14 below the cursor, but stays 4 pixels inside the
        // screen. With width 100 on a 300-pixel screen, mouseX 250 gives tx 196.
        int tx = Math.max(4, Math.min(screenWidth - width - 4, mouseX + 10)), ty = Math.max(4, Math.min(screenHeight - height - 4, mouseY + 14));
        // Starting a new stratum puts the frame and text in a later layer than everything drawn
        // before.
        graphics.nextStratum();
        tooltipFrame(graphics, tx, ty, width, height);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), tx + 5, ty + 3 + i * 11, PixelStyle.WHITE, false);
        }
    }
}
