/*
 * A modal screen that searches one tab's messages by case-insensitive substring and lists the
 * matches eight per page as buttons; clicking one asks ChatSystem to focus that message and then
 * closes. Everything is laid out in a fixed 440×330 space and drawn scaled to fit. init computes
 * scale and the origin in scaled units, and every mouse event is divided by scale and shifted by
 * the slide offset before it reaches widgets. Closing runs the transition backwards, and the
 * parent screen returns once opacity reaches zero.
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
    private final Screen parent; private final ChatLayout.Window window; private final ChatLayout.Tab tab; private final List<GuiMessage> messages;
    private final String tabName;
    private List<GuiMessage> matches; private String query = ""; private int page, left, top; private float scale, offset; private boolean closing; private final Transition motion = new Transition(160);
    /**
     * The tab name is captured once, and matches starts as every message.
     */
    public ChatSearchScreen(Screen parent, ChatLayout.Window window, ChatLayout.Tab tab) { super(Component.literal("Search chat")); this.parent = parent; this.window = window; this.tab = tab; tabName = tab.name; messages = ChatSystem.messages(window, tab); matches = messages; }
    /**
     * Resetting the transition makes each reopening play the fade-in again.
     */
    @Override public void added() { closing = false; motion.reset(); }
    /**
     * Scale never exceeds 1. Width 300 gives scale 280/440 ≈ 0.636 and 300/0.636 − 440 ≈ 31.4; the
     * int cast happens before halving, so left = 31/2 = 15.
     */
    @Override protected void init() { scale = Math.min(1, Math.min((width - 20) / 440f, (height - 20) / 330f)); left = (int) (width / scale - 440) / 2; top = (int) (height / scale - 330) / 2; build(); }
    private void build() {
        // Widgets are cleared first because init runs again on resize; query is restored so typed
        // text survives.
        clearWidgets(); addRenderableWidget(new PixelIconButton(left + 410, top + 12, 18, 18, "Close", this::onClose));
        var input = (EditBox) addRenderableWidget(new EditBox(font, left + 18, top + 46, 404, 22, Component.literal("Search messages")));
        input.setMaxLength(128); input.setValue(query); input.setHint(Component.literal("Search messages..."));
        // Each edit filters the full message list again and jumps back to the first page.
        input.setResponder(v -> { query = v; matches = messages.stream().filter(m -> m.content().getString().toLowerCase(Locale.ROOT).contains(v.toLowerCase(Locale.ROOT))).toList(); page = 0; rebuildResults(); });
        setInitialFocus(input); rebuildResults();
    }
    private final List<PixelButton> results = new ArrayList<>();
    /**
     * Page is clamped to the last page index (size − 1) / 8, so 17 matches allow pages 0 to 2 and
     * an empty list stays on page 0. Rows are spaced 23 units apart.
     */
    private void rebuildResults() { for (var b : results) removeWidget(b); results.clear(); page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / 8))); for (int i = page * 8; i < Math.min(matches.size(), page * 8 + 8); i++) { GuiMessage m = matches.get(i); results.add((PixelButton) addRenderableWidget(new PixelButton(left + 18, top + 91 + (i - page * 8) * 23, 404, 21, TextCache.trim(font, m.content().getString(), 386), false, () -> { ChatSystem.focusMessage(window, tab, m); onClose(); }))); }
        // Previous is active after the first page; Next is active while matches remain beyond this
        // page.
        addResult(new PixelButton(left + 18, top + 294, 86, 22, "Previous", false, () -> { page--; rebuildResults(); })).active = page > 0; addResult(new PixelButton(left + 336, top + 294, 86, 22, "Next", false, () -> { page++; rebuildResults(); })).active = (page + 1) * 8 < matches.size(); }
    private PixelButton addResult(PixelButton b) { results.add((PixelButton) addRenderableWidget(b)); return b; }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // a rises toward 1 while open and falls toward 0 while closing.
        float a = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        if (closing && a == 0) { minecraft.setScreen(parent); return; }
        // The backdrop alpha reaches 64 at full opacity, and the panel slides down by up to 6
        // units while faded.
        offset = (1 - a) * 6; g.fill(0, 0, width, height, ((int) (a * 64)) << 24 | 0xB0710); g.pose().pushMatrix(); g.pose().scale(scale, scale); g.pose().translate(0, offset);
        float old = UiOpacity.push(g, a); UiTheme.window(g, left, top, 440, 330); PixelStyle.text(g, "Search: " + TextCache.trim(font, tabName, 330), left + 18, top + 17, PixelStyle.WHITE);
        PixelStyle.text(g, matches.size() + (matches.size() == 1 ? " matching message" : " matching messages"), left + 18, top + 77, PixelStyle.MUTED);
        if (matches.isEmpty()) PixelStyle.center(g, "No messages match this search.", left + 220, top + 172, PixelStyle.MUTED);
        // Mouse coordinates get the same scale and offset as the pose, so widget hover lines up
        // with what is drawn.
        super.extractRenderState(g, (int) (mx / scale), (int) (my / scale - offset), delta); UiOpacity.pop(g, old); g.pose().popMatrix();
    }
    /**
     * While closing, clicks are swallowed by returning true.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean twice) { return closing || super.mouseClicked(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo()), twice); }
    @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return closing || super.mouseDragged(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo()), dx / scale, dy / scale); }
    /**
     * Releases are forwarded even while closing, unlike clicks and drags.
     */
    @Override public boolean mouseReleased(MouseButtonEvent e) { return super.mouseReleased(new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo())); }
    /**
     * Only starts the fade-out; extractRenderState switches screens once it finishes.
     */
    @Override public void onClose() { closing = true; }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The default background is suppressed; the backdrop is drawn in extractRenderState instead.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {}
}
