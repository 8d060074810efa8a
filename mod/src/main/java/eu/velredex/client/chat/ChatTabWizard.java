/*
 * Walks the user through three steps (choose, adjust, name and place) that fill one
 * ChatLayout.Filter, then adds a tab to the chat window whose id was stored at construction. The
 * step value decides which widgets build() creates, and every change rebuilds the whole widget
 * list. The comma-separated strings and the rule therefore carry the state across rebuilds. next()
 * validates those strings and copies them into the rule before step 2. create() writes the tab
 * into the layout and saves it. Drawing and mouse input are scaled and shifted by an open/close
 * transition.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** Step-by-step assistant for creating a chat tab from simple rules. */
public final class ChatTabWizard extends Screen {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 450;
    private final Screen parent;
    private final String windowId;
    private final String seed;
    /**
     * Starts with ignoreOwn off and keepInMain on, set in the constructor; choose() later
     * overwrites the source, text and flag fields.
     */
    private final ChatLayout.Filter rule = new ChatLayout.Filter();
    private final Transition motion = new Transition(180L);
    private List<ChatSuggestions.Suggestion> suggestions = List.of();
    private final List<TokenEditor> tokenEditors = new ArrayList<>();
    /**
     * Index of the first chip shown for each token field, keyed by the field's hint text, so
     * paging survives rebuilds.
     */
    private final Map<String, Integer> tokenOffsets = new HashMap<>();
    private int step, left, top;
    private float scale, offset;
    /**
     * When whole is true the tab is created with no filter at all; closing marks that the fade-out
     * has started.
     */
    private boolean whole, newWindow, closing;

    private record TokenEditor(EditBox input, Supplier<String> get, Consumer<String> set) {
        void commit() {
            String added = input.getValue();
            // Merges the typed text into the stored list through values(), which drops duplicates
            // and caps the list at 16; for example, stored "a, b" plus typed "b,c" becomes "a, b,
            // c".
            if (!added.isBlank()) set.accept(String.join(", ", values(get.get() + "," + added)));
            input.setValue("");
        }
    }

    private String playerNames = "";
    private String prefixes = "";
    private String exclusions = "";
    private String name = "Chat";
    private String status = "";

    public ChatTabWizard(Screen parent, ChatLayout.Window window, String seed) {
        this(parent, window, seed, false);
    }

    public ChatTabWizard(Screen parent, ChatLayout.Window window, String seed, boolean newWindow) {
        super(Component.literal("New chat tab"));
        this.parent = parent;
        windowId = window.id;
        // The seed must be non-null, and only its first 512 characters are kept.
        this.seed = seed.substring(0, Math.min(seed.length(), 512));
        this.newWindow = newWindow;
        rule.ignoreOwn = false;
        rule.keepInMain = true;
    }

    public void added() {
        closing = false;
        motion.reset();
        // Recomputed each time the screen is shown, and cut to two cards so the fixed grid below
        // still fits.
        suggestions = ChatSuggestions.from(ChatSystem.recentText(), Minecraft.getInstance().getUser().getName()).stream().limit(2).toList();
    }

    @Override protected void init() {
        // Fits the 420x450 panel into the window minus a 10 px margin on each side, never
        // enlarging it; for a 400 px high window the result is (400-20)/450 ≈ 0.84.
        scale = Math.min(1f, Math.min((width - 20) / (float)WIDTH, (height - 20) / (float)HEIGHT));
        // left and top are in scaled coordinates, which centres the panel within width/scale.
        left = (int)(width / scale - WIDTH) / 2;
        top = (int)(height / scale - HEIGHT) / 2;
        build();
    }

    private void button(int x, int y, int w, int h, String label, boolean selected, Runnable action) {
        addRenderableWidget(new PixelButton(x, y, w, h, label, selected, action));
    }

    private EditBox field(int y, String hint, String value, int max, java.util.function.Consumer<String> change) {
        EditBox box = addRenderableWidget(new EditBox(font, left + 20, y, 380, 22, Component.literal(hint)));
        box.setMaxLength(max);
        box.setValue(value);
        box.setHint(Component.literal(hint));
        box.setResponder(change);
        return box;
    }

    /** Typed text becomes tokens when committed; chips remove only their exact value. */
    private void tokens(int y, String hint, Supplier<String> get, Consumer<String> set) {
        // The responder does nothing, because the box text is only read when commit() runs.
        EditBox box = field(y, hint, "", 512, value -> {});
        box.setWidth(350);
        TokenEditor editor = new TokenEditor(box, get, set);
        tokenEditors.add(editor);
        button(left + 376, y, 24, 22, "+", false, () -> { editor.commit(); build(); });
        int x = left + 20;
        List<String> all = values(get.get());
        // Clamps a stored page start that passed the end after removals, so at least the last chip
        // stays visible.
        int offset = Math.min(tokenOffsets.getOrDefault(hint, 0), Math.max(0, all.size() - 1));
        int shown = 0;
        for (String value : all.subList(offset, all.size())) {
            int w = Math.min(155, font.width(value) + 24);
            // Chips are laid out left to right, each at most 155 wide, until the next one would
            // cross left + 350.
            if (x + w > left + 350) break;
            // Removing a chip rereads the stored list at click time and removes only that exact
            // value.
            button(x, y + 25, w, 14, value + " ×", false, () -> { ArrayList<String> next = new ArrayList<>(values(get.get())); next.remove(value); set.accept(String.join(", ", next)); build(); });
            x += w + 4;
            shown++;
        }
        int end = offset + shown;
        // "+N" jumps to the first hidden chip; when a later page shows all the remaining chips,
        // "<" returns to the start instead.
        if (end < all.size()) button(x, y + 25, 40, 14, "+" + (all.size() - end), false, () -> { tokenOffsets.put(hint, end); build(); });
        else if (offset > 0) button(x, y + 25, 40, 14, "<", false, () -> { tokenOffsets.put(hint, 0); build(); });
    }
    private void commitTokens() {
        for (TokenEditor editor : List.copyOf(tokenEditors)) editor.commit();
    }
    private void toggle(int x, int y, int w, int h, String label, boolean selected, Runnable action) {
        addRenderableWidget(new ChatToggleButton(x, y, w, h, label, selected, action));
    }

    private void choose(String title, String text, String source, boolean all, boolean wholeText, boolean prefix) {
        // Resets the rule to a starting template. A prefix choice puts its text into prefixes
        // instead of contains, and the wizard moves to step 1.
        name = title; whole = all; rule.alsoMentions = rule.alsoFriends = false; rule.source = source;
        rule.contains = prefix ? "" : text; rule.wholeMessage = wholeText; rule.startsWith = false;
        prefixes = prefix ? text : ""; playerNames = exclusions = ""; step = 1; status = "";
        build();
    }

    /** Splits a comma list into at most 16 distinct, trimmed, non-empty values. */
    private static List<String> values(String value) {
        // For example, " a, ,b,a " becomes [a, b].
        return Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).distinct().limit(16).toList();
    }
    /** Returns false and displays an actionable message if a named player is not currently online. */
    private boolean next() {
        // Pending typed text counts as added before validation.
        commitTokens();
        // Only the "From a player" start sets the name "Player", so that start requires at least
        // one name.
        if (name.equals("Player") && playerNames.isBlank()) return invalid("Enter an online player's name.");
        ArrayList<String> ids = new ArrayList<>(); ClientPacketListener connection = minecraft.getConnection();
        for (String player : values(playerNames)) {
            // Names are resolved against the current connection's player list, and having no
            // connection counts as offline.
            PlayerInfo info = connection == null ? null : connection.getPlayerInfo(player);
            if (info == null) return invalid("Player is not online: " + player);
            // The rule stores profile ids, not names.
            ids.add(info.getProfile().id().toString());
        }
        rule.players = ids;
        rule.prefixes = new ArrayList<>(values(prefixes)); rule.exclusions = new ArrayList<>(values(exclusions));
        status = "";
        return true;
    }
    private boolean invalid(String message) { status = message; build(); return false; }
    private void build() {
        // Text typed but not yet added would be lost when the widgets are cleared, so every
        // rebuild commits it first.
        commitTokens();
        tokenEditors.clear();
        clearWidgets();
        addRenderableWidget(new PixelIconButton(left + 388, top + 12, 18, 18, "Close", this::onClose));
        // Back lowers the step and clears the status; on step 0 the same button cancels.
        button(left + 20, top + 414, 80, 22, step == 0 ? "Cancel" : "Back", false, () -> { if (step == 0) onClose(); else { step--; status = ""; build(); } });
        if (step == 0) {
            int y = top + 143;
            for (ChatSuggestions.Suggestion suggestion : suggestions) {
                String detail = suggestion.prefix() ? "Messages starting with " + suggestion.text() : "Messages that mention " + minecraft.getUser().getName();
                addRenderableWidget(new ChatChoiceButton(left + 20, y, 380, 43, suggestion.name(), suggestion.prefix() ? "nametag" : "chat", detail, ChatSystem.recentPreview(suggestion), suggestion.count(), () -> choose(suggestion.name(), suggestion.text(), "All", false, false, suggestion.prefix())));
                y += 48;
            }
            // The three arrays are aligned by index. The last name is empty when there is no seed,
            // and the loop below skips it, leaving that grid cell blank.
            String[] names = {"Whole chat", "Mentions of me", "From a player", "Velredex friends", "Contains text", "Channel tag", "Players only", "Server messages", "Custom rule", seed.isEmpty() ? "" : "From this message"};
            String[] icons = {"chat", "nametag", "nametag", "friends", "search", "nametag", "friends", "server", "settings", "copy"};
            Runnable[] actions = {() -> choose("Chat", "", "All", true, false, false), () -> choose("Mentions", minecraft.getUser().getName(), "All", false, false, false), () -> choose("Player", "", "Players", false, false, false), () -> choose("Friends", "", "Friends", false, false, false), () -> choose("Filtered chat", "", "All", false, false, false), () -> choose("Channel", "[Party]", "All", false, false, true), () -> choose("Players", "", "Players", false, false, false), () -> choose("Server", "", "Server", false, false, false), () -> choose("Chat", "", "All", false, false, false), () -> choose("Message", seed, "All", false, true, false)};
            // A two-column grid: i % 2 picks the column 194 px apart, and i / 2 picks the row 25
            // px apart.
            for (int i = 0; i < names.length; i++) if (!names[i].isEmpty()) addRenderableWidget(new ChatChoiceButton(left + 20 + i % 2 * 194, top + 277 + i / 2 * 25, 186, 22, names[i], icons[i], "", null, 0, actions[i]));
        } else if (step == 1) {
            // A whole-chat tab offers only the keep-in-main toggle.
            if (!whole) {
                tokens(top + 130, "Add channel tag", () -> prefixes, value -> prefixes = value);
                tokens(top + 184, "Add online player", () -> playerNames, value -> playerNames = value);
                // The label reads "Exact message" when the rule came from "From this message",
                // which sets wholeMessage.
                field(top + 238, rule.wholeMessage ? "Exact message" : "Contains text", rule.contains, 512, value -> rule.contains = value);
                tokens(top + 277, "Add excluded word", () -> exclusions, value -> exclusions = value);
                String[] sources = {"All", "Players", "Friends", "Server"};
                for (int i = 0; i < sources.length; i++) { String value = sources[i]; button(left + 20 + i * 96, top + 332, 92, 20, value, rule.source.equals(value), () -> { rule.source = value; build(); }); }
                toggle(left + 20, top + 360, 186, 25, "Also mentions of me", rule.alsoMentions, () -> { rule.alsoMentions = !rule.alsoMentions; build(); });
                toggle(left + 214, top + 360, 186, 25, "Also Velredex friends", rule.alsoFriends, () -> { rule.alsoFriends = !rule.alsoFriends; build(); });
            }
            toggle(left + 20, top + 391, 380, 18, "Keep in main chat", rule.keepInMain, () -> { rule.keepInMain = !rule.keepInMain; build(); });
            // If next() fails, it has already set the status and rebuilt, so the step stays at 1.
            button(left + 310, top + 414, 90, 22, "Next", true, () -> { if (next()) { step = 2; build(); } });
        } else {
            field(top + 132, "Tab name", name, 48, value -> name = value);
            button(left + 20, top + 179, 380, 44, "In this window", !newWindow, () -> { newWindow = false; build(); });
            button(left + 20, top + 257, 380, 44, "In a new window", newWindow, () -> { newWindow = true; build(); });
            button(left + 290, top + 414, 110, 22, "Create tab", true, this::create);
        }
    }

    private void create() {
        // No rebuild is needed here, because the status is drawn each frame.
        if (name.isBlank()) { status = "Enter a tab name."; return; }
        ChatLayout layout = ChatSystem.layout(); ChatLayout.Window target = layout.windows.stream().filter(w -> w.id.equals(windowId)).findFirst().orElse(null);
        // Refuses when the window has disappeared, already holds 32 tabs, or a new window is
        // wanted while 16 exist.
        if (target == null || target.tabs.size() >= 32 || (newWindow && layout.windows.size() >= 16)) { status = "Chat tab/window limit reached."; return; }
        ChatLayout.Tab tab = layout.addTab(target); tab.name = name.trim();
        // The rule takes the tab's trimmed name.
        if (!whole) { rule.name = tab.name; tab.filters.add(rule); }
        // The new tab is moved into its own window, with x and y set to 0.5.
        if (newWindow) { ChatLayout.Window window = layout.detach(target, tab); window.x = 0.5; window.y = 0.5; }
        // Normalizes and saves before the fade-out starts.
        layout.normalize(); ChatSystem.saved(); onClose();
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // eased moves toward 1 while the screen is open and toward 0 after onClose().
        float eased = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
        // The parent screen returns only once the fade reaches zero.
        if (closing && eased == 0f) { minecraft.setScreen(parent); return; }
        offset = (1f - eased) * 7f;
        // The backdrop alpha rises to 64 with eased.
        g.fill(0, 0, width, height, (int)(eased * 64f) << 24 | 0x0b0710);
        g.pose().pushMatrix(); g.pose().scale(scale, scale); g.pose().translate(0f, offset);
        float old = UiOpacity.push(g, eased);
        UiTheme.window(g, left, top, WIDTH, HEIGHT);
        PixelStyle.text(g, "New chat tab", left + 20, top + 14, UiTheme.heading());
        g.pose().pushMatrix(); g.pose().translate((float)left + 20, (float)top + 47); g.pose().scale(1.35f, 1.35f);
        PixelStyle.text(g, step == 2 ? "Name and place" : "What should this tab collect?", 0, 0, PixelStyle.WHITE);
        g.pose().popMatrix();
        PixelStyle.text(g, "Keep the messages you want together.", left + 20, top + 67, PixelStyle.MUTED);
        String[] names = {"Choose", "Adjust", "Name and place"};
        for (int i = 0; i < 3; i++) { int x = left + 20 + i * 130; g.fill(x, top + 87, x + 120, top + 90, i <= step ? PixelStyle.PURPLE : PixelStyle.LINE); PixelStyle.text(g, names[i], x, top + 98, i == step ? PixelStyle.WHITE : PixelStyle.MUTED); }
        if (step == 0) { PixelStyle.text(g, "From recent chat", left + 20, top + 117, PixelStyle.GOLD); PixelStyle.text(g, "Choose a suggestion from your recent messages.", left + 20, top + 130, PixelStyle.MUTED); if (suggestions.isEmpty()) PixelStyle.text(g, "Suggestions appear as messages arrive.", left + 20, top + 163, PixelStyle.MUTED); PixelStyle.text(g, "Build a rule", left + 20, top + 247, PixelStyle.GOLD); PixelStyle.text(g, "Choose a starting point, then adjust it.", left + 20, top + 261, PixelStyle.MUTED); }
        if (step == 1) { if (whole) PixelStyle.text(g, "This tab shows every message.", left + 20, top + 113, PixelStyle.WHITE); else { PixelStyle.text(g, "Channel tags", left + 20, top + 118, PixelStyle.WHITE); PixelStyle.text(g, "Players", left + 20, top + 172, PixelStyle.WHITE); PixelStyle.text(g, rule.wholeMessage ? "Exact message" : "Contains", left + 20, top + 226, PixelStyle.WHITE); PixelStyle.text(g, "But not", left + 20, top + 265, PixelStyle.WHITE); PixelStyle.text(g, "Message source", left + 20, top + 320, PixelStyle.WHITE); } }
        if (step == 2) { PixelStyle.text(g, "Tab name", left + 20, top + 118, PixelStyle.WHITE); PixelStyle.text(g, "Where", left + 20, top + 159, PixelStyle.GOLD); PixelStyle.text(g, "Beside the other tabs in this chat window.", left + 24, top + 232, PixelStyle.MUTED); PixelStyle.text(g, "Move and resize this window anywhere in chat.", left + 24, top + 310, PixelStyle.MUTED); }
        PixelStyle.text(g, TextCache.trim(font, status, 380), left + 20, top + 440, PixelStyle.GOLD);
        // Mouse positions are mapped into panel space the same way the pose transforms it: divide
        // by scale, then subtract the slide offset. For example, with scale 0.5 and offset 3.5,
        // mouse y 100 becomes 196.5.
        super.extractRenderState(g, (int)(mouseX / scale), (int)(mouseY / scale - offset), partial);
        UiOpacity.pop(g, old); g.pose().popMatrix();
    }

    /**
     * While closing, clicks and drags are swallowed; releases are still passed through.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean nested) { return closing || super.mouseClicked(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()), nested); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return closing || super.mouseDragged(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo()), dragX / scale, dragY / scale); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { return super.mouseReleased(new MouseButtonEvent(event.x() / scale, event.y() / scale - offset, event.buttonInfo())); }
    /**
     * This only starts the fade-out; extractRenderState switches screens once the fade ends.
     */
    @Override public void onClose() { closing = true; }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partial) {}
}
