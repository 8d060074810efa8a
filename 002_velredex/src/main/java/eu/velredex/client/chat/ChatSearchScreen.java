/*
 * A search panel over one chat tab's messages. It takes the tab's message list once on
 * construction and filters it case-insensitively as the user types. Matches are shown eight per
 * page as buttons; clicking one focuses that message and closes the panel. Layout uses a fixed
 * 440x330 panel space: init computes a scale and a centred origin, rendering draws under that
 * scale plus a slide offset, and mouse events are mapped back into the same space. Closing only
 * sets a flag, and the render call that sees the fade reach zero switches to the parent screen.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

public final class ChatSearchScreen extends Screen {
    private final Screen parent;
    private final ChatLayout.Window window;
    private final ChatLayout.Tab tab;
    private final String tabName;
    private final List<GuiMessage> messages;
    private List<GuiMessage> matches;
    private String query = "";
    private int page;
    private int left;
    private int top;
    private float scale;
    private float offset;
    private boolean closing;
    private final Transition motion = new Transition(160L);

    public ChatSearchScreen(Screen parent, ChatLayout.Window window, ChatLayout.Tab tab) {
        super(Component.literal("Search chat"));
        this.parent = parent;
        this.window = window;
        this.tab = tab;
        this.tabName = tab.name;
        this.messages = ChatSystem.messages(window, tab);
        this.matches = messages;
    }

    @Override
    public void added() {
        // Clears any earlier close and restarts the transition, so the panel fades in again each
        // time it is shown.
        closing = false;
        motion.reset();
    }

    @Override
    protected void init() {
        // Shrink the fixed 440x330 panel to fit small windows, never enlarge it
        scale = Math.min(1f, Math.min((width - 20) / 440f, (height - 20) / 330f));
        // The origin is in unscaled panel units. For a 480x300 window, scale is min(1, 460/440,
        // 280/330) = 0.8485, so left = (int)(565.7 - 440) / 2 = 62 and top = (int)(353.6 - 330) /
        // 2 = 11.
        left = (int) (width / scale - 440f) / 2;
        top = (int) (height / scale - 330f) / 2;
        build();
    }

    private void build() {
        clearWidgets();
        addRenderableWidget(new PixelIconButton(left + 410, top + 12, 18, 18, "Close", this::onClose));
        EditBox input = addRenderableWidget(new EditBox(font, left + 18, top + 46, 404, 22, Component.literal("Search messages")));
        input.setMaxLength(128);
        input.setValue(query);
        input.setHint(Component.literal("Search messages..."));
        // Each edit filters the full message list rather than the previous matches, so deleting
        // characters widens the results again. It also jumps back to the first page.
        input.setResponder(value -> {
            query = value;
            matches = messages.stream()
                    .filter(message -> message.content().getString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)))
                    .toList();
            page = 0;
            rebuildResults();
        });
        setInitialFocus(input);
        rebuildResults();
    }

    /**
     * Holds every widget that rebuildResults adds, including the Previous and Next buttons. This
     * lets each rebuild remove all of them before adding the new ones.
     */
    private final List<PixelButton> results = new ArrayList<>();

    private void rebuildResults() {
        for (PixelButton button : results) removeWidget(button);
        results.clear();
        int perPage = 8;
        // Clamps the page to the last existing page. With 17 matches the last page is 16 / 8 = 2;
        // with no matches it stays 0.
        page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / perPage)));
        // With 17 matches, page 2 covers indices 16 up to min(17, 24), so it shows one row.
        for (int index = page * perPage; index < Math.min(matches.size(), page * perPage + perPage); index++) {
            int row = index - page * perPage;
            GuiMessage message = matches.get(index);
            PixelButton button = new PixelButton(left + 18, top + 91 + row * 23, 404, 21,
                    TextCache.trim(font, message.content().getString(), 386), false, () -> {
                ChatSystem.focusMessage(window, tab, message);
                onClose();
            });
            results.add(addRenderableWidget(button));
        }
        PixelButton previous = addResult(new PixelButton(left + 18, top + 294, 86, 22, "Previous", false, () -> {
            page--;
            rebuildResults();
        }));
        previous.active = page > 0;
        PixelButton next = addResult(new PixelButton(left + 336, top + 294, 86, 22, "Next", false, () -> {
            page++;
            rebuildResults();
        }));
        // Next is enabled while the following page would start before the end. On page 1 with 17
        // matches, 16 < 17, so it is enabled.
        next.active = (page + 1) * perPage < matches.size();
    }

    private PixelButton addResult(PixelButton button) {
        results.add(addRenderableWidget(button));
        return button;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // a runs toward 1 while open and toward 0 once closing, and it drives the backdrop alpha,
        // the slide offset and the widget opacity.
        float a = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        // The screen changes here rather than in onClose, so the fade-out finishes first.
        if (closing && a == 0f) {
            minecraft.gui.setScreen(parent);
            return;
        }
        offset = (1f - a) * 6f;
        g.fill(0, 0, width, height, ((int) (a * 64f) << 24) | 0x0B0710);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.pose().translate(0f, offset);
        float old = UiOpacity.push(g, a);
        UiTheme.window(g, left, top, 440, 330);
        PixelStyle.text(g, "Search: " + TextCache.trim(font, tabName, 330), left + 18, top + 17, PixelStyle.WHITE);
        PixelStyle.text(g, matches.size() + (matches.size() == 1 ? " matching message" : " matching messages"), left + 18, top + 77, PixelStyle.MUTED);
        if (matches.isEmpty()) PixelStyle.center(g, "No messages match this search.", left + 220, top + 172, PixelStyle.MUTED);
        // Mouse coordinates are passed in panel space so hover matches the mapping used for
        // clicks.
        super.extractRenderState(g, (int) (mx / scale), (int) (my / scale - offset), delta);
        UiOpacity.pop(g, old);
        g.pose().popMatrix();
    }

    // Mouse events are mapped into the scaled, offset panel space; input is swallowed while closing
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        return closing || super.mouseClicked(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()), twice);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return closing || super.mouseDragged(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()),
                dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Unlike clicks and drags, releases are still forwarded while closing.
        return super.mouseReleased(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()));
    }

    @Override
    public void onClose() {
        // The actual return to the parent screen happens in extractRenderState.
        closing = true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so no default background is drawn; the dimming fill in extractRenderState
     * replaces it.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }
}
