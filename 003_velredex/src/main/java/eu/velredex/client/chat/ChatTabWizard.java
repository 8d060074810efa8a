/*
 * Runs a three-step flow for creating a chat tab. Step 0 offers up to two suggestions from recent
 * chat plus fixed presets. Step 1 edits one shared filter rule. Step 2 sets the tab name and
 * whether the tab goes in a new window. choose() seeds the rule and moves to step 1, next()
 * validates and copies the comma-separated lists into the rule before step 2, and create() adds
 * the tab to the layout and saves. Button actions rebuild every widget through build(), which
 * first commits pending token text. Closing only sets a flag; rendering switches to the parent
 * screen once the transition fades to zero.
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

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;

/** Start from real chat, adjust the match, then name and place the tab. */
public final class ChatTabWizard extends class_437 {
	/**
	 * Logical window size. The render and input paths scale it down uniformly when the screen is
	 * too small.
	 */
	private static final int W = 420, H = 450;
	private final class_437 parent;
	private final String windowId, seed;
	/**
	 * The single filter edited across all steps. create() attaches this same instance to the new
	 * tab unless the whole-chat preset was picked.
	 */
	private final ChatLayout.Filter rule = new ChatLayout.Filter();
	/**
	 * While closing is set, render waits for this transition's value to reach 0 and then returns
	 * to parent.
	 */
	private final Transition motion = new Transition(180L);
	private List<ChatSuggestions.Suggestion> suggestions = List.of();
	private final List<TokenEditor> tokenEditors = new ArrayList<>();
	/**
	 * Index of the first chip shown in each token row, keyed by the row's hint text, so paging
	 * survives rebuilds.
	 */
	private final Map<String, Integer> tokenOffsets = new HashMap<>();
	/**
	 * step is 0, 1 or 2. left and top are in scaled coordinates, so they stay valid after the
	 * matrix scale in render.
	 */
	private int step, left, top;
	/**
	 * Shared by render and the mouse overrides so clicks are mapped back with the same scale and
	 * vertical shift used for drawing.
	 */
	private float scale, slide;
	/**
	 * whole means the tab gets no filter at all. newWindow chooses between detaching the tab and
	 * keeping it in the current window.
	 */
	private boolean whole, newWindow, closing;

	/** Pending text must survive the widget rebuild that scrolling a filled row causes. */
	private record TokenEditor(class_342 input, Supplier<String> get, Consumer<String> set) {
		/**
		 * Merges typed text into the stored list. Stored "a, b" plus typed "b, c" becomes "a, b,
		 * c", because values() trims entries and drops duplicates. The input is then cleared so a
		 * second commit adds nothing.
		 */
		void commit() {
			String added = this.input.method_1882();
			if (!added.isBlank()) this.set.accept(String.join(", ", values(this.get.get() + "," + added)));
			this.input.method_1852("");
		}
	}
	/**
	 * Token lists are kept as comma-separated strings and only parsed into lists by values().
	 */
	private String playerNames = "", prefixes = "", exclusions = "", name = "Chat", status = "";

	public ChatTabWizard(class_437 parent, ChatLayout.Window window, String seed) { this(parent, window, seed, false); }

	public ChatTabWizard(class_437 parent, ChatLayout.Window window, String seed, boolean newWindow) {
		super(class_2561.method_43470("New chat tab"));
		this.parent = parent;
		windowId = window.id;
		// Caps the seed at 512 characters, the same maximum the contains field below is given,
		// since the "From this message" preset copies the seed there.
		this.seed = seed.substring(0, Math.min(seed.length(), 512));
		this.newWindow = newWindow;
		// Defaults for a fresh rule; choose() later resets the other per-rule options but leaves
		// these two as they are.
		rule.ignoreOwn = false;
		rule.keepInMain = true;
	}

	/**
	 * Resets the close flag and the transition on each entry. Keeps at most two suggestions so
	 * both fit above the "Build a rule" heading.
	 */
	@Override public void method_49589() {
		closing = false;
		motion.reset();
		suggestions = ChatSuggestions.from(ChatSystem.recentText(), class_310.method_1551().method_1548().method_1676())
			.stream().limit(2).toList();
	}

	@Override protected void method_25426() {
		// Fits the window with a 10-pixel margin on each side but never enlarges it. A 300-high
		// screen gives (300 - 20) / 450 ≈ 0.62.
		scale = Math.min(1f, Math.min((field_22789 - 20) / (float) W, (field_22790 - 20) / (float) H));
		// Centres the window in scaled space. An 854-wide screen at scale 1 gives left = (854 -
		// 420) / 2 = 217.
		left = (int) (field_22789 / scale - W) / 2;
		top = (int) (field_22790 / scale - H) / 2;
		build();
	}

	private void button(int x, int y, int w, int h, String label, boolean selected, Runnable action) {
		method_37063(new PixelButton(x, y, w, h, label, selected, action));
	}

	private class_342 field(int y, String placeholder, String value, int max, Consumer<String> change) {
		class_342 b = method_37063(new class_342(field_22793, left + 20, y, W - 40, 22, class_2561.method_43470(placeholder)));
		b.method_1880(max);
		b.method_1852(value);
		b.method_47404(class_2561.method_43470(placeholder));
		b.method_1863(change);
		return b;
	}

	/**
	 * Lays out one chip row. It adds an input with a "+" button to commit typed words, then one
	 * removable chip per value starting at the stored offset. Chips stop before passing left+350.
	 * Overflow gets a "+N" pager, and the last page of a paged row gets a "<" reset.
	 */
	private void tokens(int y, String hint, Supplier<String> get, Consumer<String> set) {
		// The value is already on screen as chips; keep the field width for words.
		class_342 input = field(y, hint, "", 512, ignored -> {});
		// Narrowed to 350 so the "+" button at left+376 fits beside it.
		input.method_25358(350);
		TokenEditor editor = new TokenEditor(input, get, set);
		// Registered so build() and next() can commit this input's text before its widget is
		// discarded.
		this.tokenEditors.add(editor);
		button(left + 376, y, 24, 22, "+", false, () -> {
			editor.commit();
			build();
		});

		int x = left + 20;
		List<String> values = values(get.get());
		// Clamps the saved offset in case chips were removed since. With 3 values and a stored
		// offset of 5, first becomes min(5, 2) = 2. An empty list gives 0 and an empty sublist.
		int first = Math.min(this.tokenOffsets.getOrDefault(hint, 0), Math.max(0, values.size() - 1));
		int shown = 0;
		for (String value : values.subList(first, values.size())) {
			// Chip width is capped at 155 so one long value cannot fill the row.
			int w = Math.min(155, field_22793.method_1727(value) + 24);
			// Stops at the first chip that does not fit, even if a shorter later one would.
			if (x + w > left + 350) break;
			button(x, y + 25, w, 14, value + " ×", false, () -> {
				// Re-reads the current value instead of the captured list, since commits may have
				// changed it after this row was built.
				var next = new ArrayList<>(values(get.get()));
				next.remove(value);
				set.accept(String.join(", ", next));
				build();
			});
			x += w + 4;
			shown++;
		}
		int end = first + shown;
		if (end < values.size()) {
			// Shows how many values follow the shown ones and pages forward to them. With 7 values
			// and 3 shown from index 0, the label is "+4" and the next page starts at index 3.
			button(x, y + 25, 40, 14, "+" + (values.size() - end), false, () -> {
				this.tokenOffsets.put(hint, end);
				build();
			});
		} else if (first > 0) {
			// Appears only when the row is not paged past its end but does not start at 0; it
			// returns the row to its first value.
			button(x, y + 25, 40, 14, "<", false, () -> {
				this.tokenOffsets.put(hint, 0);
				build();
			});
		}
	}

	private void commitTokens() {
		for (TokenEditor editor : List.copyOf(this.tokenEditors)) editor.commit();
	}

	private void toggle(int x, int y, int w, int h, String label, boolean selected, Runnable action) {
		method_37063(new ChatToggleButton(x, y, w, h, label, selected, action));
	}

	/**
	 * Applies a preset and resets every per-rule option it controls. A prefix preset puts its text
	 * into the channel tags instead of contains, and exact turns contains into a whole-message
	 * match. The lists are cleared, then the flow moves to step 1.
	 */
	private void choose(String title, String text, String source, boolean all, boolean exact, boolean prefix) {
		name = title;
		whole = all;
		rule.alsoMentions = false;
		rule.alsoFriends = false;
		rule.source = source;
		rule.contains = prefix ? "" : text;
		rule.wholeMessage = exact;
		rule.startsWith = false;
		prefixes = prefix ? text : "";
		playerNames = "";
		exclusions = "";
		step = 1;
		status = "";
		build();
	}

	/**
	 * Splits on commas, trims, drops blanks and repeats while keeping first-seen order, and keeps
	 * at most 16 values. " a,,b , a" gives [a, b].
	 */
	private static List<String> values(String value) {
		return Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).distinct().limit(16).toList();
	}

	/**
	 * Gate from step 1 to step 2. Each player name must resolve through the current connection. An
	 * unknown name, or no connection at all, fails with a status before the rule's lists are
	 * touched.
	 */
	private boolean next() {
		commitTokens();
		// Only the preset titled "Player" requires at least one name; other presets may leave
		// players empty.
		if (name.equals("Player") && playerNames.isBlank()) return invalid("Enter an online player's name.");
		var ids = new ArrayList<String>();
		class_634 connection = field_22787.method_1562();
		for (String player : values(playerNames)) {
			class_640 info = connection == null ? null : connection.method_2874(player);
			if (info == null) return invalid("Player is not online: " + player);
			ids.add(info.method_2966().id().toString());
		}
		// Replaces the lists with fresh ones on every pass, so going back and advancing again does
		// not accumulate entries.
		rule.players = ids;
		rule.prefixes = new ArrayList<>(values(prefixes));
		rule.exclusions = new ArrayList<>(values(exclusions));
		status = "";
		return true;
	}

	/**
	 * Returns false so callers can write return invalid(...); the rebuild also commits pending
	 * token text.
	 */
	private boolean invalid(String message) {
		status = message;
		build();
		return false;
	}

	/**
	 * Rebuilds every widget for the current step. Pending token text is committed before the
	 * editors are cleared, otherwise the rebuild would discard typed words.
	 */
	private void build() {
		commitTokens();
		this.tokenEditors.clear();
		method_37067();
		method_37063(new PixelIconButton(left + W - 32, top + 12, 18, 18, "Close", this::method_25419));
		// On step 0 this button closes the screen; on later steps it goes back one step and clears
		// the status.
		button(left + 20, top + 414, 80, 22, step == 0 ? "Cancel" : "Back", false,
			() -> { if (step == 0) method_25419(); else { step--; status = ""; build(); } });

		if (step == 0) {
			int y = top + 143;
			for (var suggestion : suggestions) {
				String description = suggestion.prefix()
					? "Messages starting with " + suggestion.text()
					: "Messages that mention " + field_22787.method_1548().method_1676();
				// Suggestions always produce a non-whole rule with source "All". The suggestion's
				// prefix flag decides whether its text becomes a channel tag or a contains match.
				method_37063(new ChatChoiceButton(left + 20, y, W - 40, 43, suggestion.name(),
					suggestion.prefix() ? "nametag" : "chat", description, ChatSystem.recentPreview(suggestion),
					suggestion.count(),
					() -> choose(suggestion.name(), suggestion.text(), "All", false, false, suggestion.prefix())));
				// Two rows at 48 spacing starting at top+143 end at top+234, just above the
				// heading drawn at top+247.
				y += 48;
			}
			// names, icons and actions are parallel by index. The last name is blank when there is
			// no seed, and the loop below skips blank entries.
			String[] names = {"Whole chat", "Mentions of me", "From a player", "Velredex friends", "Contains text",
				"Channel tag", "Players only", "Server messages", "Custom rule", seed.isEmpty() ? "" : "From this message"};
			String[] icons = {"chat", "nametag", "nametag", "friends", "search", "nametag", "friends",
				"server", "settings", "copy"};
			Runnable[] actions = {
				() -> choose("Chat", "", "All", true, false, false),
				() -> choose("Mentions", field_22787.method_1548().method_1676(), "All", false, false, false),
				() -> choose("Player", "", "Players", false, false, false),
				() -> choose("Friends", "", "Friends", false, false, false),
				() -> choose("Filtered chat", "", "All", false, false, false),
				() -> choose("Channel", "[Party]", "All", false, false, true),
				() -> choose("Players", "", "Players", false, false, false),
				() -> choose("Server", "", "Server", false, false, false),
				() -> choose("Chat", "", "All", false, false, false),
				() -> choose("Message", seed, "All", false, true, false)
			};
			for (int i = 0; i < names.length; i++) {
				if (names[i].isEmpty()) continue;
				// Two-column grid: i % 2 picks the column 194 apart and i / 2 the row 25 apart.
				// For example, i = 9 lands in the right column, row 4, at top+377.
				method_37063(new ChatChoiceButton(left + 20 + i % 2 * 194, top + 277 + i / 2 * 25,
					186, 22, names[i], icons[i], "", null, 0, actions[i]));
			}
		} else if (step == 1) {
			// A whole-chat tab has nothing to match, so only the keep-in-main toggle is shown.
			if (!whole) {
				tokens(top + 130, "Add channel tag", () -> prefixes, value -> prefixes = value);
				tokens(top + 184, "Add online player", () -> playerNames, value -> playerNames = value);
				// The label follows the exact-message flag set by choose(). Typing updates the
				// rule directly without a rebuild.
				field(top + 238, rule.wholeMessage ? "Exact message" : "Contains text", rule.contains, 512,
					value -> rule.contains = value);
				tokens(top + 277, "Add excluded word", () -> exclusions, value -> exclusions = value);
				String[] sources = {"All", "Players", "Friends", "Server"};
				for (int i = 0; i < sources.length; i++) {
					String source = sources[i];
					button(left + 20 + i * 96, top + 332, 92, 20, source, rule.source.equals(source), () -> {
						rule.source = source;
						build();
					});
				}
				toggle(left + 20, top + 360, 186, 25, "Also mentions of me", rule.alsoMentions,
					() -> { rule.alsoMentions = !rule.alsoMentions; build(); });
				toggle(left + 214, top + 360, 186, 25, "Also Velredex friends", rule.alsoFriends,
					() -> { rule.alsoFriends = !rule.alsoFriends; build(); });
			}
			toggle(left + 20, top + 391, W - 40, 18, "Keep in main chat", rule.keepInMain,
				() -> { rule.keepInMain = !rule.keepInMain; build(); });
			// Advances only when next() succeeds; on failure invalid() has already rebuilt the
			// widgets with a status.
			button(left + W - 110, top + 414, 90, 22, "Next", true, () -> {
				if (next()) { step = 2; build(); }
			});
		} else {
			// Tab names are limited to 48 characters.
			field(top + 132, "Tab name", name, 48, value -> name = value);
			button(left + 20, top + 179, W - 40, 44, "In this window", !newWindow, () -> { newWindow = false; build(); });
			button(left + 20, top + 257, W - 40, 44, "In a new window", newWindow, () -> { newWindow = true; build(); });
			button(left + W - 130, top + 414, 110, 22, "Create tab", true, this::create);
		}
	}

	/**
	 * Looks the window up again by id in the live layout and fails with a status if it is gone,
	 * already has 32 tabs, or a new window is requested while 16 windows exist. No rebuild is
	 * needed because render draws the status directly.
	 */
	private void create() {
		if (name.isBlank()) { status = "Enter a tab name."; return; }
		var layout = ChatSystem.layout();
		ChatLayout.Window window = layout.windows.stream()
			.filter(w -> w.id.equals(windowId)).findFirst().orElse(null);
		if (window == null || window.tabs.size() >= 32
				|| (newWindow && layout.windows.size() >= 16)) {
			status = "Chat tab/window limit reached.";
			return;
		}
		// The tab is always added to the current window first; for a new window, detach then moves
		// it out.
		var tab = layout.addTab(window);
		tab.name = name.trim();
		if (!whole) {
			// The rule carries the trimmed tab name; whole-chat tabs get no filter at all.
			rule.name = tab.name;
			tab.filters.add(rule);
		}
		if (newWindow) {
			ChatLayout.Window detached = layout.detach(window, tab);
			detached.x = .5;
			detached.y = .5;
		}
		// normalize runs after every change and before saving.
		layout.normalize();
		ChatSystem.saved();
		method_25419();
	}

	/**
	 * Fades and slides the whole window. slide is 7 when the transition value is 0 and 0 when it
	 * is 1. Drawing happens in scaled and shifted space, so child widgets receive mouse
	 * coordinates mapped back the same way.
	 */
	@Override public void method_25394(class_332 g, int mx, int my, float delta) {
		float value = motion.update(!closing, System.nanoTime(), MenuEffects.animated());
		// Once a close has faded fully out, the screen switches to parent and skips drawing this
		// frame.
		if (closing && value == 0) { field_22787.method_1507(parent); return; }
		slide = (1 - value) * 7;
		// The transition value sets the backdrop's alpha byte, which is combined with a fixed RGB
		// colour.
		g.method_25294(0, 0, field_22789, field_22790, (int) (value * 64) << 24 | 0x0B0710);
		g.method_51448().pushMatrix();
		g.method_51448().scale(scale, scale);
		g.method_51448().translate(0, slide);
		// Each UiOpacity.push is paired with a pop near the end of this method, restoring the
		// previous opacity.
		float previous = UiOpacity.push(g, value);
		UiTheme.window(g, left, top, W, H);
		PixelStyle.text(g, "New chat tab", left + 20, top + 14, UiTheme.heading());
		g.method_51448().pushMatrix();
		g.method_51448().translate(left + 20, top + 47);
		g.method_51448().scale(1.35f, 1.35f);
		PixelStyle.text(g, step == 2 ? "Name and place" : "What should this tab collect?", 0, 0, PixelStyle.WHITE);
		g.method_51448().popMatrix();
		PixelStyle.text(g, "Keep the messages you want together.", left + 20, top + 67, PixelStyle.MUTED);
		String[] steps = {"Choose", "Adjust", "Name and place"};
		for (int i = 0; i < 3; i++) {
			int x = left + 20 + i * 130;
			// Steps up to and including the current one are filled, so the bar shows progress.
			g.method_25294(x, top + 87, x + 120, top + 90, i <= step ? PixelStyle.PURPLE : PixelStyle.LINE);
			PixelStyle.text(g, steps[i], x, top + 98, i == step ? PixelStyle.WHITE : PixelStyle.MUTED);
		}
		if (step == 0) {
			PixelStyle.text(g, "From recent chat", left + 20, top + 117, PixelStyle.GOLD);
			PixelStyle.text(g, "Choose a suggestion from your recent messages.", left + 20, top + 130, PixelStyle.MUTED);
			if (suggestions.isEmpty()) PixelStyle.text(g, "Suggestions appear as messages arrive.", left + 20, top + 163, PixelStyle.MUTED);
			PixelStyle.text(g, "Build a rule", left + 20, top + 247, PixelStyle.GOLD);
			PixelStyle.text(g, "Choose a starting point, then adjust it.", left + 20, top + 261, PixelStyle.MUTED);
		}
		if (step == 1) {
			if (whole) {
				PixelStyle.text(g, "This tab shows every message.", left + 20, top + 113, PixelStyle.WHITE);
			} else {
				PixelStyle.text(g, "Channel tags", left + 20, top + 118, PixelStyle.WHITE);
				PixelStyle.text(g, "Players", left + 20, top + 172, PixelStyle.WHITE);
				PixelStyle.text(g, rule.wholeMessage ? "Exact message" : "Contains", left + 20, top + 226, PixelStyle.WHITE);
				PixelStyle.text(g, "But not", left + 20, top + 265, PixelStyle.WHITE);
				PixelStyle.text(g, "Message source", left + 20, top + 320, PixelStyle.WHITE);
			}
		}
		if (step == 2) {
			PixelStyle.text(g, "Tab name", left + 20, top + 118, PixelStyle.WHITE);
			PixelStyle.text(g, "Where", left + 20, top + 159, PixelStyle.GOLD);
			PixelStyle.text(g, "Beside the other tabs in this chat window.", left + 24, top + 232, PixelStyle.MUTED);
			PixelStyle.text(g, "Move and resize this window anywhere in chat.", left + 24, top + 310, PixelStyle.MUTED);
		}
		PixelStyle.text(g, TextCache.trim(field_22793, status, W - 40), left + 20, top + 440, PixelStyle.GOLD);
		// Inverse of the matrix transform above: divide by scale, then remove the slide.
		super.method_25394(g, (int) (mx / scale), (int) (my / scale - slide), delta);
		UiOpacity.pop(g, previous);
		g.method_51448().popMatrix();
	}

	@Override public boolean method_25402(class_11909 e, boolean twice) {
		// Uses the same inverse mapping as render. While closing, presses and drags are reported
		// as handled without reaching the widgets; releases below always pass through.
		return closing || super.method_25402(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - slide, e.comp_4800()), twice);
	}

	@Override public boolean method_25403(class_11909 e, double dx, double dy) {
		return closing || super.method_25403(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - slide, e.comp_4800()), dx / scale, dy / scale);
	}

	@Override public boolean method_25406(class_11909 e) {
		return super.method_25406(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale - slide, e.comp_4800()));
	}

	/**
	 * Only starts the fade-out; render performs the actual screen change once the transition
	 * reaches 0.
	 */
	@Override public void method_25419() { closing = true; }
	@Override public boolean method_25421() { return false; }
	/**
	 * Draws nothing here; render fills its own tinted backdrop.
	 */
	@Override public void method_25420(class_332 g, int x, int y, float delta) {}
}
