/*
 * Edits a deep copy of the chat layout (windows, tabs and message filters) and writes it back only
 * when Okay passes validation. Each instance shows one page, chosen by a factory method. build()
 * recreates every widget from the draft whenever structure or scroll changes, placing rows 27
 * units apart and hiding body rows that fall outside the clipped body band. A screen opened from
 * another settings screen starts from that parent's draft, and its Okay hands the draft back to
 * the parent instead of saving; only a top-level screen stores it in the profile config and
 * notifies ChatSystem. Mouse input is divided by the modal scale and shifted by the fade's slide
 * offset before it reaches the widgets.
 */
package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatLayout.Filter;
import eu.velredex.client.chat.ChatLayout.Tab;
import eu.velredex.client.chat.ChatLayout.Window;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.ModalMetrics;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelScrollbar;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PixelToggle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ChatSettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Not final because a nested screen's apply() replaces this reference with its own edited
     * copy.
     */
    private ChatLayout draft;
    /**
     * Selects both the builder used in build() and the heading drawn in extractRenderState.
     */
    private final String page;
    /**
     * Stored as ids and resolved on every access by window() and tab(), so lookups follow the
     * current draft even after it has been replaced.
     */
    private final String windowId;
    private final String tabId;
    /**
     * Index into the edited tab's filter list; clamped in filterOptions because deletions can
     * leave it past the end.
     */
    private int selectedFilter;
    /**
     * Pixel offset subtracted from every row's y, kept between 0 and totalRows * 27 minus the body
     * height.
     */
    private int scroll;
    private int totalRows;
    private int left;
    private int top;
    private int bodyTop;
    private int bodyBottom;
    private float scale;
    /**
     * Downward slide of 0 to 8 units while fading, applied to drawing and subtracted from incoming
     * pointer positions.
     */
    private float offset;
    private final Transition transition = new Transition(180L);
    /**
     * Set once by onClose; blocks input and tells the renderer to return to the parent when alpha
     * reaches zero.
     */
    private boolean closing;

    public boolean isClosing() {
        return closing;
    }

    @Override
    public void added() {
        // Resets the fade so the screen animates open each time it becomes current.
        closing = false;
        transition.reset();
        transition.update(true, System.nanoTime(), MenuEffects.animated());
    }

    /**
     * True from a press on the scrollbar strip until the matching release, so drags keep moving
     * the scroll.
     */
    private boolean barDragging;
    private String status = "";
    private final List<Label> labels = new ArrayList<>();
    /**
     * Widgets that scroll and are clipped to the body band; Close, Cancel, Okay and the filter
     * toolbar are excluded so they stay fixed and draw outside the scissor.
     */
    private final Set<AbstractWidget> bodyWidgets = new HashSet<>();
    private final List<Tip> tips = new ArrayList<>();

    private record Label(String text, int x, int y, int color) {}

    private record Tip(String text, int x, int y, int width) {}

    private ChatSettingsScreen(Screen parent, String page, String windowId, String tabId) {
        super(Component.literal("Chat"));
        this.parent = parent;
        this.page = page;
        this.windowId = windowId;
        this.tabId = tabId;
        // A nested page copies its parent's unsaved draft, so edits made in the parent carry over.
        ChatLayout original = parent instanceof ChatSettingsScreen s ? s.draft : ChatSystem.layout();
        // A JSON round trip gives a deep copy, so Cancel leaves the original layout untouched.
        draft = ClientConfig.GSON.fromJson(ClientConfig.GSON.toJson(original), ChatLayout.class);
    }

    public static ChatSettingsScreen windows(Screen parent) {
        return new ChatSettingsScreen(parent, "windows", null, null);
    }

    public static ChatSettingsScreen window(Screen parent, Window w) {
        return new ChatSettingsScreen(parent, "window", w.id, null);
    }

    public static ChatSettingsScreen filters(Screen parent, Window w, Tab t) {
        return new ChatSettingsScreen(parent, "filters", w.id, t.id);
    }

    public static ChatSettingsScreen editTab(Screen parent, Window w, Tab t) {
        return new ChatSettingsScreen(parent, "edit", w.id, t.id);
    }

    public static ChatSettingsScreen ruleFromMessage(Screen parent, Window w, Tab t, String message) {
        ChatSettingsScreen screen = filters(parent, w, t);
        // Keeps the 32-filter cap used by the Add button; when the tab is full, the screen opens
        // without a new rule.
        if (screen.tab().filters.size() < 32) {
            Filter rule = new Filter();
            rule.name = "Message rule";
            // Truncated to 512 characters, the same limit as the Must contain field.
            rule.contains = message.substring(0, Math.min(message.length(), 512));
            rule.ignoreOwn = false;
            rule.keepInMain = true;
            screen.tab().filters.add(rule);
            // Selecting the new rule makes its details appear below the list.
            screen.selectedFilter = screen.tab().filters.size() - 1;
        }
        return screen;
    }

    public static ChatSettingsScreen rename(Screen parent, Window w, Tab t) {
        return new ChatSettingsScreen(parent, "rename", w.id, t.id);
    }

    private Window window() {
        // Falls back to the first window when no window's id matches.
        return draft.windows.stream().filter(w -> w.id.equals(windowId)).findFirst().orElse(draft.windows.getFirst());
    }

    private Tab tab() {
        // Falls back to the window's selected tab when no tab id matches.
        return window().tabs.stream().filter(t -> t.id.equals(tabId)).findFirst().orElse(window().selected());
    }

    @Override
    protected void init() {
        ModalMetrics metrics = ModalMetrics.of(width, height);
        scale = metrics.scale();
        left = metrics.left();
        top = metrics.top();
        // The body band spans 224 units, from 61 to 285 below the panel top, in unscaled modal
        // coordinates.
        bodyTop = top + 61;
        bodyBottom = top + 285;
        build();
    }

    private void build() {
        // Widgets are recreated from scratch so that cycled button captions and added or removed
        // rows reflect the draft.
        clearWidgets();
        labels.clear();
        bodyWidgets.clear();
        tips.clear();
        // Reset so that row() numbers rows from bodyTop again.
        totalRows = 0;
        addRenderableWidget(new PixelIconButton(left + 573, top + 10, 18, 18, "Close", this::onClose));
        addRenderableWidget(new PixelButton(left + 372, top + 302, 100, 22, "Cancel", false, this::onClose));
        addRenderableWidget(new PixelButton(left + 480, top + 302, 100, 22, "Okay", true, this::apply));
        switch (page) {
            case "windows" -> windows();
            case "window" -> windowOptions();
            case "filters" -> filterOptions();
            case "rename" -> textField("Tab name", tab().name, 48, v -> tab().name = v);
            case "edit" -> {
                textField("Tab name", tab().name, 48, v -> tab().name = v);
                int y = row();
                body(new PixelButton(left + 20, y, 544, 22, "Message rules", false, () -> minecraft.setScreen(filters(this, window(), tab()))));
                y = row();
                body(new PixelButton(left + 20, y, 544, 22, "Window appearance and tabs", false, () -> minecraft.setScreen(window(this, window()))));
            }
            default -> {
            }
        }
        // Rebuild with a clamped scroll when the content got shorter
        int max = Math.max(0, totalRows * 27 - (bodyBottom - bodyTop));
        if (scroll > max) {
            scroll = max;
            // The second pass lays out again with the clamped scroll; it finds scroll <= max and
            // does not recurse further.
            build();
            return;
        }
        // Only rows lying wholly inside the band stay visible, so partially clipped rows cannot be
        // clicked outside the scissor area.
        for (AbstractWidget b : bodyWidgets) b.visible = b.getY() >= bodyTop && b.getY() + b.getHeight() <= bodyBottom;
    }

    private int row() {
        // Returns the next row's y and advances the count. Example: the third row (totalRows 2)
        // with scroll 10 lands at bodyTop + 54 - 10.
        return bodyTop + totalRows++ * 27 - scroll;
    }

    /**
     * Registers the widget both for scroll visibility and as a screen child that receives input.
     */
    private <T extends AbstractWidget> T body(T widget) {
        bodyWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    private void label(String name, int y) {
        labels.add(new Label(name, left + 20, y + 6, PixelStyle.WHITE));
    }

    /**
     * Takes a full row of its own but adds no widget, only gold text.
     */
    private void section(String name) {
        int y = row();
        labels.add(new Label(name, left + 20, y + 6, PixelStyle.GOLD));
    }

    private void textField(String name, String value, int max, Consumer<String> setter) {
        int y = row();
        label(name, y);
        EditBox box = new EditBox(font, left + 286, y, 278, 20, Component.literal(name));
        box.setMaxLength(max);
        box.setValue(value);
        // The responder writes every keystroke straight into the draft.
        box.setResponder(setter);
        body(box);
    }

    private void toggle(String name, BooleanSupplier get, Runnable change, String hint) {
        int y = row();
        label(name, y);
        body(new PixelToggle(left + 530, y, 34, 20, "", get, change));
        // The hint's hover area covers the 490-unit label region to the left of the toggle.
        if (hint != null) tips.add(new Tip(hint, left + 20, y, 490));
    }

    private void slider(String name, double value, double min, double max, int step, DoubleConsumer setter) {
        int y = row();
        label(name, y);
        // The initial position is normalised to 0..1. Example: a background of 128 on 0..255
        // starts at about 0.502.
        body(new AbstractSliderButton(left + 286, y, 278, 20, Component.empty(), (value - min) / (max - min)) {
            { updateMessage(); }

            @Override
            protected void updateMessage() {
                // Maps the 0..1 position back to the range and rounds to a multiple of step.
                // Example: 0.5 on 0..16 with step 1 shows 8.
                setMessage(Component.literal(Integer.toString((int) Math.round((min + this.value * (max - min)) / step) * step)));
            }

            @Override
            protected void applyValue() {
                // Passes the same rounded value to the setter, which casts it to int.
                setter.accept(Math.round((min + this.value * (max - min)) / step) * step);
            }

            @Override
            public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
                PixelStyle.box(g, getX(), getY(), getWidth(), getHeight(), PixelStyle.SURFACE, isHoveredOrFocused() ? PixelStyle.GOLD : PixelStyle.LINE);
                // The handle x sits 4 units inside each edge of the slider box.
                int handle = getX() + 4 + (int) (this.value * (getWidth() - 8));
                g.fill(getX() + 3, getY() + getHeight() - 4, handle, getY() + getHeight() - 2, PixelStyle.PURPLE);
                g.fill(handle - 2, getY() + getHeight() - 7, handle + 2, getY() + getHeight() - 2, PixelStyle.GOLD);
                PixelStyle.center(g, getMessage().getString(), getX() + getWidth() / 2, getY() + 4, PixelStyle.WHITE);
            }
        });
    }

    private void windows() {
        section("CHAT WINDOWS");
        for (Window w : draft.windows) {
            int y = row();
            // Opens the window page on a nested screen, which starts from this draft.
            body(new PixelButton(left + 20, y, 432, 21, w.name, false, () -> minecraft.setScreen(window(this, w))));
            body(new PixelToggle(left + 464, y, 100, 21, "Show", () -> w.show, () -> w.show = !w.show));
        }
        section("Open chat with T to move windows, detach tabs and resize edges.");
        section("Drag a detached tab onto another header to join its window.");
        section("Scroll over a crowded header to switch tabs.");
        section("Middle-click closes a tab. Hold Alt to move without snapping.");
    }

    private void windowOptions() {
        Window w = window();
        textField("Window name", w.name, 48, v -> w.name = v);
        slider("Background", w.background, 0, 255, 1, v -> w.background = (int) v);
        slider("Rounded corners", w.rounded, 0, 16, 1, v -> w.rounded = (int) v);
        toggle("Show window", () -> w.show, () -> w.show = !w.show, "Hidden windows can be shown again in Mods > Chat > Chat windows.");
        section("TABS");
        for (Tab t : List.copyOf(w.tabs)) {
            int y = row();
            EditBox name = new EditBox(font, left + 20, y, 298, 20, Component.literal("Tab name"));
            name.setMaxLength(48);
            name.setValue(t.name);
            name.setResponder(v -> t.name = v);
            body(name);
            body(new PixelButton(left + 329, y, 187, 20, t.main ? "Filters (main chat)" : "Filters", false,
                    () -> minecraft.setScreen(filters(this, w, t))));
            PixelIconButton close = body(new PixelIconButton(left + 534, y, 30, 20, "Delete tab", () -> {
                draft.closeTab(w, t);
                build();
            }));
            // Deleting is disabled for the only tab of the only window, so the layout keeps at
            // least one tab.
            close.active = draft.windows.size() > 1 || w.tabs.size() > 1;
        }
        int y = row();
        PixelButton add = body(new PixelButton(left + 20, y, 544, 21, "+ New Tab", false, () -> {
            draft.addTab(w);
            build();
        }));
        // New tabs are capped at 32 per window.
        add.active = w.tabs.size() < 32;
    }

    private void filterOptions() {
        Tab t = tab();
        // The toolbar uses addRenderableWidget rather than body(), so it stays fixed above the
        // scrolling rows.
        PixelButton add = addRenderableWidget(new PixelButton(left + 20, top + 34, 130, 20, "+ Add filter", false, () -> {
            if (t.filters.size() < 32) {
                t.filters.add(new Filter());
                selectedFilter = t.filters.size() - 1;
                scroll = 0;
                build();
            }
        }));
        add.active = t.filters.size() < 32;
        addRenderableWidget(new PixelButton(left + 158, top + 34, 100, 20, "Import", false, () -> FilterDialogs.choose(null, result -> {
            // An import is rejected as a whole if it would exceed the cap. Example: 30 existing
            // plus 3 imported is 33, so nothing is added.
            if (t.filters.size() + result.size() > 32) {
                status = "At most 32 filters per tab; remove a filter first";
                return;
            }
            // The old size is the index of the first imported filter, which becomes the selection.
            selectedFilter = t.filters.size();
            t.filters.addAll(result);
            // Normalisation runs on the merged list.
            ChatLayout.normalizeFilters(t);
            scroll = 0;
            build();
        }, v -> status = v)));
        addRenderableWidget(new PixelButton(left + 266, top + 34, 130, 20, "Export filters", false,
            () -> FilterDialogs.choose(t.filters, null, v -> status = v)));
        // Without filters, only hints are shown and no detail editor is built.
        if (t.filters.isEmpty()) {
            section("No filters: this tab displays the whole chat.");
            section("Add a filter to route matching messages here.");
            return;
        }
        // Example: with 3 filters and the third selected, deleting one leaves size 2, so the
        // selection clamps to 1.
        selectedFilter = Math.max(0, Math.min(selectedFilter, t.filters.size() - 1));
        for (int index = 0; index < t.filters.size(); index++) {
            int n = index;
            Filter f = t.filters.get(index);
            int y = row();
            // The selected row gets a "> " prefix and the highlighted button style.
            body(new PixelButton(left + 20, y, 442, 21, (index == selectedFilter ? "> " : "") + f.name, index == selectedFilter, () -> {
                selectedFilter = n;
                build();
            }));
            body(new PixelToggle(left + 472, y, 34, 21, "", () -> f.enabled, () -> f.enabled = !f.enabled));
            body(new PixelIconButton(left + 534, y, 30, 21, "Delete filter", () -> {
                // Removes by object, not index, so the captured index n is not involved.
                t.filters.remove(f);
                build();
            }));
        }
        // The selected filter's details follow the list in the same scrolling area.
        Filter f = t.filters.get(selectedFilter);
        section("FILTER");
        textField("Filter name", f.name, 48, v -> f.name = v);
        section("WHICH MESSAGES?");
        int sourceY = row();
        label("Message source", sourceY);
        body(new PixelButton(left + 286, sourceY, 278, 20, f.source, false, () -> {
            List<String> sources = List.of("All", "Players", "Friends", "Server");
            // Cycles through the sources; an unknown value has indexOf -1, which yields index 0,
            // "All".
            f.source = sources.get((sources.indexOf(f.source) + 1) % sources.size());
            build();
        }));
        textField("Player UUID (optional)", f.player, 36, v -> f.player = v);
        // The field is re-split into a list on every keystroke.
        textField("Player UUIDs (comma separated)", String.join(", ", f.players), 600, v -> f.players = splitValues(v));
        textField("Channel tags (comma separated)", String.join(", ", f.prefixes), 512, v -> f.prefixes = splitValues(v));
        textField("Excluded words (comma separated)", String.join(", ", f.exclusions), 512, v -> f.exclusions = splitValues(v));
        textField("Must contain", f.contains, 512, v -> f.contains = v);
        textField("Must not contain", f.excludes, 512, v -> f.excludes = v);
        toggle("Also mentions of me", () -> f.alsoMentions, () -> f.alsoMentions = !f.alsoMentions,
            "Include messages mentioning your current account name. Excluded words still apply.");
        toggle("Also Velredex friends", () -> f.alsoFriends, () -> f.alsoFriends = !f.alsoFriends,
            "Include messages from accepted friends with a known sender. Excluded words still apply.");
        toggle("Case sensitive", () -> f.caseSensitive, () -> f.caseSensitive = !f.caseSensitive,
            "Match upper- and lowercase exactly. Empty 'Must contain' accepts every message.");
        toggle("Whole message", () -> f.wholeMessage, () -> f.wholeMessage = !f.wholeMessage,
            "The entire message must equal 'Must contain', instead of containing that text.");
        toggle("Starts with text", () -> f.startsWith, () -> f.startsWith = !f.startsWith,
            "Match a channel tag or prefix at the start of a message. Whole message takes precedence.");
        toggle("Ignore my messages", () -> f.ignoreOwn, () -> f.ignoreOwn = !f.ignoreOwn,
            "Messages identified as yours do not match this filter. Other filters may still match them.");
        section("WHAT HAPPENS TO THEM?");
        toggle("Keep whole chat", () -> f.keepWholeChat, () -> f.keepWholeChat = !f.keepWholeChat,
            "Also show messages that do not match. Color and sound apply only to matches.");
        toggle("Also keep in main chat", () -> f.keepInMain, () -> f.keepInMain = !f.keepInMain,
            "Matching messages also stay in the main tab. Otherwise they move to the filtered tab.");
        toggle("Colour the background", () -> f.colorBackground, () -> f.colorBackground = !f.colorBackground, null);
        // Seven characters fit "#RRGGBB"; the format is checked only on Okay.
        textField("Background colour (#RRGGBB)", f.color, 7, v -> f.color = v);
        toggle("Play a sound", () -> f.playSound, () -> f.playSound = !f.playSound,
            "Play once when a new matching message arrives, including while this tab is not selected.");
        int y = row();
        label("Sound", y);
        List<String> sounds = List.of("Note Pling", "Bell", "Experience", "Click");
        body(new PixelButton(left + 286, y, 210, 20, f.sound, false, () -> {
            // Cycles the sound the same way as the source button.
            f.sound = sounds.get((sounds.indexOf(f.sound) + 1) % sounds.size());
            build();
        }));
        body(new PixelButton(left + 504, y, 60, 20, "Play", false, () -> ChatSystem.play(f.sound)));
    }

    private void apply() {
        // Validation runs only on the filters page and checks every filter of the tab, not just
        // the selected one; the first failure sets status and returns without saving or closing.
        if (page.equals("filters")) for (Filter f : tab().filters) {
            ArrayList<String> ids = new ArrayList<>(f.players);
            if (!f.player.isBlank()) ids.add(f.player);
            // UUID.fromString throws IllegalArgumentException for malformed text, which aborts the
            // apply.
            for (String id : ids) try { UUID.fromString(id); } catch (IllegalArgumentException e) { status = "Enter valid player UUIDs, or leave the field empty."; return; }
        }
        // Example: "#FBAA00" passes, while "FBAA00" or "#FBA" fails.
        if (page.equals("filters")) for (Filter f : tab().filters) if (!f.color.matches("#[0-9A-Fa-f]{6}")) {
            status = "Use a colour such as #FBAA00";
            return;
        }
        draft.normalize();
        // A nested screen hands the draft back to its parent, which keeps it until its own Okay.
        if (parent instanceof ChatSettingsScreen s) s.draft = draft;
        else {
            // A top-level screen stores the draft in the profile and lets ChatSystem know it was
            // saved.
            PixoClient.config().profile().chat = draft;
            ChatSystem.saved();
        }
        onClose();
    }

    private static List<String> splitValues(String value) {
        // Splits on commas, trims, drops blanks and keeps at most 16 entries in a mutable list.
        // Example: " a, ,b " becomes [a, b].
        return new ArrayList<>(Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).limit(16).toList());
    }

    @Override
    public void onClose() {
        // Repeated calls during the fade are ignored.
        if (closing) {
            return;
        }
        closing = true;
        barDragging = false;
        UiSounds.close();
        transition.update(false, System.nanoTime(), MenuEffects.animated());
        // Without animation the parent is shown at once; otherwise extractRenderState does it when
        // alpha reaches zero.
        if (!MenuEffects.animated()) minecraft.setScreen(parent);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.nextStratum();
        // Alpha moves toward 1 while open and toward 0 once closing.
        float alpha = transition.update(!closing, System.nanoTime(), MenuEffects.animated());
        if (closing && alpha == 0.0F) {
            minecraft.setScreen(parent);
            return;
        }
        // A dimming overlay whose alpha rises to 85 with the fade, over a fixed RGB.
        g.fill(0, 0, width, height, (int) (85.0F * alpha) << 24 | 0xB0710);
        offset = (1.0F - alpha) * 8.0F;
        // While closing, the pointer is moved to -1 so nothing shows hover.
        int x = closing ? -1 : (int) (mx / scale);
        int y = closing ? -1 : (int) (my / scale - offset);
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.pose().translate(0.0F, offset);
        float old = UiOpacity.push(g, alpha);
        UiTheme.window(g, left, top, 600, 340);
        String s = switch (page) {
            case "window" -> window().name + " / Settings";
            case "filters" -> tab().name + " / Filters";
            case "rename" -> "Rename tab";
            default -> "Chat windows";
        };
        String heading = s;
        PixelStyle.text(g, TextCache.trim(font, heading, 540), left + 20, top + 15, UiTheme.heading());
        // Clips labels and body widgets to the body band.
        g.enableScissor(left + 12, bodyTop, left + 580, bodyBottom);
        for (Label label : labels) PixelStyle.text(g, label.text, label.x, label.y, label.color);
        for (AbstractWidget widget : bodyWidgets) widget.extractRenderState(g, x, y, delta);
        g.disableScissor();
        // Non-body widgets are drawn after the scissor is lifted, so they are never clipped.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget w && !bodyWidgets.contains(w)) w.extractRenderState(g, x, y, delta);
        }
        int range = Math.max(0, totalRows * 27 - (bodyBottom - bodyTop));
        if (range > 0) {
            int h = bodyBottom - bodyTop;
            // The thumb is proportional to the visible fraction, at least 20 units. Example: a
            // body of 224 with content of 324 gives 224 * 224 / 324 = 154.
            int thumb = Math.max(20, h * h / (totalRows * 27));
            // Maps scroll onto the free track. Example: scroll 50 of range 100 with a thumb of 154
            // places it 35 units below bodyTop.
            int sy = bodyTop + scroll * (h - thumb) / range;
            PixelScrollbar.draw(g, left + 582, bodyTop, h, sy, thumb, false, x >= left + 579 && x < left + 591 && y >= sy && y < sy + thumb);
        }
        PixelStyle.text(g, TextCache.trim(font, status, 340), left + 20, top + 310, PixelStyle.GOLD);
        PixelIconButton.drawTooltips(g, children(), x, y, (int) (width / scale), (int) (height / scale));
        for (Tip tip : tips) {
            // Shows only when the pointer is inside the body and on the tip's 20-unit row; the
            // first match wins.
            if (y >= bodyTop && y < bodyBottom && x >= tip.x && x < tip.x + tip.width && y >= tip.y && y < tip.y() + 20) {
                PixelIconButton.drawTooltip(g, tip.text(), x, y, (int) (width / scale), (int) (height / scale));
                break;
            }
        }
        UiOpacity.pop(g, old);
        g.pose().popMatrix();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys and typed characters are swallowed while the screen fades out.
        return closing || super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return closing || super.charTyped(event);
    }

    private MouseButtonEvent local(MouseButtonEvent e) {
        // Undoes the render transform: divides by scale, then subtracts the slide offset.
        return new MouseButtonEvent(e.x() / scale, e.y() / scale - offset, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        if (closing) return true;
        MouseButtonEvent p = local(e);
        // The narrow strip right of the body catches scrollbar presses before the widgets do.
        if (p.x() >= left + 578 && p.x() < left + 590 && p.y() >= bodyTop && p.y() < bodyBottom) {
            barDragging = true;
            bar(p.y());
            return true;
        }
        return super.mouseClicked(p, twice);
    }

    private void bar(double y) {
        // Maps the pointer's fraction of the body height onto the scroll range. Example: halfway
        // down with a range of 100 gives scroll 50.
        scroll = (int) (ChatLayout.clamp((y - bodyTop) / (bodyBottom - bodyTop), 0, 1) * Math.max(0, totalRows * 27 - (bodyBottom - bodyTop)));
        build();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (closing) return true;
        MouseButtonEvent p = local(e);
        if (barDragging) {
            bar(p.y());
            return true;
        }
        // Only the deltas need scaling; the offset cancels out in a difference.
        return super.mouseDragged(p, dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // A release that ends a scrollbar drag is consumed here, even while closing.
        if (barDragging) {
            barDragging = false;
            return true;
        }
        return super.mouseReleased(local(e));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (closing) return true;
        if (y / scale - offset >= bodyTop && y / scale - offset < bodyBottom) {
            // Each wheel notch moves one 27-unit row, clamped to the valid range, then the rows
            // are rebuilt.
            scroll = (int) ChatLayout.clamp(scroll - dy * 27, 0, Math.max(0, totalRows * 27 - (bodyBottom - bodyTop)));
            build();
            return true;
        }
        // Outside the body band the scroll goes to the widgets in modal coordinates.
        return super.mouseScrolled(x / scale, y / scale - offset, dx, dy);
    }
}
