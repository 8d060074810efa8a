/*
 * Shows a modal panel that filters one chat tab's messages by case-insensitive substring, lists
 * eight matches per page as buttons, and focuses the chosen message when one is clicked. All
 * widget positions are laid out in a fixed 440x330 panel space. Rendering scales and slides that
 * space, and mouse events are converted back into it. Closing only raises a flag: rendering fades
 * the panel out and then switches to the parent screen.
 */
package eu.velredex.client.chat;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ChatSearchScreen extends class_437 {
    private final class_437 parent;
    private final ChatLayout.Window window;
    private final ChatLayout.Tab tab;
    private final String tabName;
    private final List<class_303> messages;
    private List<class_303> matches;
    private String query = "";
    private int page;
    private int left;
    private int top;
    private float scale;
    private float offset;
    private boolean closing;
    private final Transition motion = new Transition(160L);

    public ChatSearchScreen(class_437 parent, ChatLayout.Window window, ChatLayout.Tab tab) {
        super(class_2561.method_43470("Search chat"));
        this.parent = parent;
        this.window = window;
        this.tab = tab;
        tabName = tab.name;
        messages = ChatSystem.messages(window, tab);
        // Starting with the full list means an empty query shows every message.
        matches = messages;
    }

    @Override
    public void method_49589() {
        // Clears the closing flag and restarts the transition, so the panel fades in again each
        // time it is displayed.
        closing = false;
        motion.reset();
    }

    @Override
    protected void method_25426() {
        // Shrinks the panel so it fits with a 10-pixel margin on each side, and never enlarges it.
        // For a width of 300, (300-20)/440 gives about 0.636.
        scale = Math.min(1f, Math.min((field_22789 - 20) / 440f, (field_22790 - 20) / 330f));
        // Centres the panel in scaled coordinates. With width 300 and scale 0.636, 300/0.636 is
        // about 471, minus 440 is 31, so left is 15.
        left = (int)(field_22789 / scale - 440) / 2;
        top = (int)(field_22790 / scale - 330) / 2;
        build();
    }

    private void build() {
        // Removes the existing widgets first, so running init again on a resize does not stack
        // duplicate buttons.
        method_37067();
        method_37063(new PixelIconButton(left + 410, top + 12, 18, 18, "Close", this::method_25419));
        class_342 input = method_37063(new class_342(field_22793, left + 18, top + 46, 404, 22, class_2561.method_43470("Search messages")));
        input.method_1880(128);
        input.method_1852(query);
        input.method_47404(class_2561.method_43470("Search messages..."));
        input.method_1863(text -> {
            query = text;
            // Both sides are lowercased with the root locale. An empty query matches everything,
            // because contains("") is true.
            matches = messages.stream()
                .filter(message -> message.comp_893().getString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                .toList();
            page = 0;
            rebuildResults();
        });
        method_48265(input);
        rebuildResults();
    }

    private final List<PixelButton> results = new ArrayList<>();

    private void rebuildResults() {
        for (PixelButton button : results) method_37066(button);
        results.clear();
        // Clamps page to the last existing page. With 17 matches, (17-1)/8 = 2. With none, (0-1)/8
        // truncates to 0.
        page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / 8)));
        for (int i = page * 8; i < Math.min(matches.size(), page * 8 + 8); i++) {
            class_303 message = matches.get(i);
            // Each row sits 23 pixels below the previous one, starting 91 pixels under the panel
            // top.
            PixelButton button = new PixelButton(left + 18, top + 91 + (i - page * 8) * 23, 404, 21,
                TextCache.trim(field_22793, message.comp_893().getString(), 386), false, () -> {
                    ChatSystem.focusMessage(window, tab, message);
                    method_25419();
                });
            results.add(method_37063(button));
        }
        // The paging buttons are also tracked in results, so the next rebuild removes them along
        // with the rows.
        PixelButton previous = addResult(new PixelButton(left + 18, top + 294, 86, 22, "Previous", false, () -> { page--; rebuildResults(); }));
        previous.field_22763 = page > 0;
        PixelButton next = addResult(new PixelButton(left + 336, top + 294, 86, 22, "Next", false, () -> { page++; rebuildResults(); }));
        // Next is enabled only when a further page exists. On page 1 with 17 matches, 16 < 17, so
        // it stays active.
        next.field_22763 = (page + 1) * 8 < matches.size();
    }

    private PixelButton addResult(PixelButton button) {
        results.add(method_37063(button));
        return button;
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        // Alpha rises toward 1 while the panel is open and falls toward 0 once closing is set.
        float alpha = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        if (closing && alpha == 0f) {
            field_22787.method_1507(parent);
            return;
        }
        // The panel drops by up to 6 pixels as it fades. The same offset is subtracted from mouse
        // Y so hits still line up.
        offset = (1f - alpha) * 6f;
        // Packs the faded alpha, at most 64, into the top byte of the dark overlay colour.
        graphics.method_25294(0, 0, field_22789, field_22790, ((int)(alpha * 64) << 24) | 0x0b0710);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(scale, scale);
        graphics.method_51448().translate(0f, offset);
        float old = UiOpacity.push(graphics, alpha);
        UiTheme.window(graphics, left, top, 440, 330);
        PixelStyle.text(graphics, "Search: " + TextCache.trim(field_22793, tabName, 330), left + 18, top + 17, PixelStyle.WHITE);
        PixelStyle.text(graphics, matches.size() + (matches.size() == 1 ? " matching message" : " matching messages"), left + 18, top + 77, PixelStyle.MUTED);
        if (matches.isEmpty()) PixelStyle.center(graphics, "No messages match this search.", left + 220, top + 172, PixelStyle.MUTED);
        // The mouse position is mapped into panel space in the same way as the event handlers
        // below.
        super.method_25394(graphics, (int)(mx / scale), (int)(my / scale - offset), delta);
        UiOpacity.pop(graphics, old);
        graphics.method_51448().popMatrix();
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    // Mouse events are mapped into the scaled, slid panel space before dispatch.
    @Override
    public boolean method_25402(class_11909 event, boolean twice) {
        // While the panel fades out, clicks are swallowed so no result or button fires twice.
        return closing || super.method_25402(new class_11909(event.comp_4798() / scale, event.comp_4799() / scale - offset, event.comp_4800()), twice);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        return closing || super.method_25403(new class_11909(event.comp_4798() / scale, event.comp_4799() / scale - offset, event.comp_4800()), dx / scale, dy / scale);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Release is not blocked during closing, so a press begun earlier still ends normally.
        return super.method_25406(new class_11909(event.comp_4798() / scale, event.comp_4799() / scale - offset, event.comp_4800()));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The parent screen is restored by the render loop only after the fade reaches zero.
        closing = true;
    }
}
