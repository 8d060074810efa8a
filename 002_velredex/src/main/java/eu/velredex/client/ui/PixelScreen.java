/*
 * A single client menu screen that shows one of many pages, picked by the string in `page`: home,
 * HUD editor, mod grid, module detail, pixel crosshair studio, color picker, profiles, settings,
 * locker, friends, inbox, gift and the Pixo+ view. Every page change goes through navigate(),
 * which records back/forward history, saves the old page's scroll row and calls rebuildWidgets;
 * that in turn runs init(), which builds the sidebar and then the widgets of the current page.
 * Drawing happens in a virtual, scaled space whose panel slides and fades. Each mouse handler maps
 * raw coordinates into that space by dividing by uiScale, removing panelOffset and, inside the
 * content area, contentOffset. Closing is two-phase: onClose stamps `closing`, rendering sets
 * exitDrawn once the fade reaches zero, and tick then calls finishClose.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.chat.ChatSettingsScreen;
import eu.velredex.client.chat.TwitchChat;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.Colors;
import eu.velredex.client.config.HudTemplates;
import eu.velredex.client.config.MenuSelection;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;
import eu.velredex.client.config.PixelPattern;
import eu.velredex.client.cosmetics.IconCatalog;
import eu.velredex.client.cosmetics.PlayerIcons;
import eu.velredex.client.hosting.HostWorldScreen;
import eu.velredex.client.hud.AnimatedValue;
import eu.velredex.client.hud.HudEditor;
import eu.velredex.client.hud.HudRenderer;
import eu.velredex.client.media.SpotifyScreen;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.NameEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class PixelScreen extends Screen {
    public boolean isFriendsPage() {
        return page.equals("friends");
    }

    /**
     * Builds a color-only editor whose Apply passes the chosen value to `apply` and returns to
     * `parent`, instead of writing into a module option. A chroma value keeps the first element of
     * its settings as the cycle period; any other value starts at 5 seconds. Hue, saturation and
     * value are seeded from the parsed initial color.
     */
    public static PixelScreen colorEditor(Screen parent, String initial, Consumer<String> apply) {
        PixelScreen screen = from(parent, "color");
        screen.customColorApply = apply;
        screen.chroma = Colors.isChroma(initial);
        screen.chromaPeriod = screen.chroma ? Colors.chromaSettings(initial)[0] : 5F;
        float[] hsv = Colors.hsv(Colors.parse(initial));
        screen.hue = hsv[0]; screen.saturation = hsv[1]; screen.value = hsv[2];
        return screen;
    }

    /**
     * Shared client configuration, read once when the screen is built; every page reads and writes
     * the active profile through it.
     */
    private final ClientConfig config = PixoClient.config();
    /**
     * `selected` is the module id used by the detail, pixels and color pages. `binding` names the
     * action waiting for a key or mouse press, and is empty when nothing is being bound. `status`
     * is the gold footer message, which navigate clears on every page change.
     */
    private String page = "home", selected = "", category = "All", query = "", status = "", binding = "";
    /**
     * left/top/pw/ph give the panel rectangle in virtual units, set by init. contentX/contentW
     * give the area to the right of the sidebar. `scroll` counts rows, not pixels.
     * gridX/gridY/cell place the pixel studio grid.
     */
    private int left, top, pw, ph, contentX, contentW, scroll = 0, gridX, gridY, cell;
    private EditBox input;
    /**
     * Index 0 to 2 of the settings sub-tab; it lives outside init, so it survives widget rebuilds.
     */
    private int settingsGroup;
    /**
     * Keeps toggle animations alive across rebuilds, because init recreates every widget while
     * these values persist.
     */
    private final Map<String, AnimatedValue> detailAnimations = new HashMap<>();
    /**
     * The key joins the module id and the option key, so two modules with the same option key
     * never share an animation.
     */
    private AnimatedValue detailAnimation(String key) { return detailAnimations.computeIfAbsent(selected + ":" + key, k -> new AnimatedValue()); }
    private final PixelScrollbar scrollbar = new PixelScrollbar();

    /**
     * Places the shared scrollbar 10 units inside the panel's right edge. Dragging it writes
     * `scroll` back. On the mods page only the card list is recomputed, so the existing widgets,
     * including the search box, stay in place; other pages rebuild all widgets.
     */
    private void scrollRange(int y, int height, int total, int visible) { scrollbar.configure(left + pw - 10, y, height, total, visible, scroll, next -> { scroll = next; if (page.equals("mods")) refreshCards(); else rebuildWidgets(); }); }

    /**
     * Option key that Apply writes to when the picker was opened from a module's color option.
     */
    private String colorKey = "";
    /**
     * Picker state in the 0 to 1 range; the hex box, RGB fields, area and hue strip are all
     * derived from it.
     */
    private float hue, saturation, value;
    /**
     * Set by a click inside the color area or the hue strip, and cleared on mouse release;
     * hueDragging decides which of the two a drag edits.
     */
    private boolean colorDragging, hueDragging;
    /**
     * syncingColor is raised while syncRgb writes the RGB fields, so their responders ignore those
     * writes instead of calling pick again and looping.
     */
    private boolean chroma, syncingColor;
    /**
     * Seconds per chroma cycle; the field and validColorFields accept only finite values from 1 to
     * 60.
     */
    private float chromaPeriod = 5F;
    /**
     * Non-null only for screens made by colorEditor; it switches Apply and Cancel to return to
     * returnScreen.
     */
    private Consumer<String> customColorApply;
    /**
     * Index 0 is red, 1 green and 2 blue, matching both the bit shifts in syncRgb and the order
     * the RGB responder combines them in.
     */
    private final EditBox[] rgbFields = new EditBox[3]; private EditBox periodField;
    private int colorX, colorY;
    /**
     * `closing` holds the nanoTime the exit fade began, or 0 while open. `contentChanged` starts
     * the page-content fade, and 0 makes contentProgress return 1 at once. exitDrawn marks that a
     * fully faded frame has been drawn.
     */
    private long closing, contentChanged; private boolean exitDrawn;
    /**
     * A chroma value is built from the period, saturation and value only, because hue is not
     * passed to Colors.chroma; otherwise the current HSV becomes a hex string.
     */
    private String colorValue() { return chroma ? Colors.chroma(chromaPeriod, saturation, value) : Colors.hex(pickedColor()); }
    /**
     * Loads a stored color, chroma or plain, into the picker; pick then also refreshes the hex box
     * and the RGB fields.
     */
    private void loadColor(String text) { chroma = Colors.isChroma(text); if (chroma) chromaPeriod = Colors.chromaSettings(text)[0]; pick(Colors.parse(text)); }
    /**
     * The shift is 16 − i·8, so the fields receive bits 16, 8 and 0. For example, 0x3366CC fills
     * them with 51, 102 and 204.
     */
    private void syncRgb() { syncingColor = true; int rgb = pickedColor(); for (int i = 0; i < 3; i++) if (rgbFields[i] != null) rgbFields[i].setValue(Integer.toString(rgb >> 16 - i * 8 & 255)); syncingColor = false; }
    /**
     * panelOffset and contentOffset are the slide distances recalculated each frame. returnScreen,
     * when set, makes Back and Escape close the whole screen toward it.
     */
    private final Transition menuMotion = new Transition(180); private float panelOffset, contentOffset; private Screen returnScreen;
    public boolean isClosing() { return closing != 0; }
    /**
     * Eases page content in over 140 ms after contentChanged. For example, 70 ms after a switch
     * the raw progress is 0.5 before easing. With animations off it is always 1.
     */
    private float contentProgress() { return !MenuEffects.animated() ? 1F : Transition.easeOut(Math.min(1F, (System.nanoTime() - contentChanged) / 140_000_000F)); }
    /**
     * Setting returnScreen changes back(), keyPressed, finishClose and the standalone color
     * editor, so all of them leave toward this parent.
     */
    public static PixelScreen from(Screen parent, String page) { PixelScreen screen = new PixelScreen(page); screen.returnScreen = parent; return screen; }
    public PixelScreen(String initialPage) { this(); this.page = initialPage; }
    /**
     * Resets an existing instance before it is shown again. A screen left on the HUD editor
     * reopens on home, and a half-finished exit fade is cancelled, so tick will not close it.
     */
    public void prepareOpen() { editor.resetSelectionMode(); if (page.equals("hud")) page = "home"; closing = 0; exitDrawn = false; }

    private PixelToggle toggle(int x, int y, int w, int h, String label, BooleanSupplier state, Runnable action) { return addRenderableWidget(new PixelToggle(x, y, w, h, label, state, action)); }
    /**
     * Seeds the picker from the module's stored text for this option, defaulting to a 5-second
     * period when the value is not chroma, then switches to the color page; Apply later writes
     * back under colorKey.
     */
    private void openColor(ModuleSpec.Option option) { colorKey = option.key(); chroma = Colors.isChroma(config.state(selected).text(colorKey)); chromaPeriod = chroma ? Colors.chromaSettings(config.state(selected).text(colorKey))[0] : 5F; float[] hsv = Colors.hsv(Colors.parse(config.state(selected).text(colorKey))); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; navigate("color"); }
    private int pickedColor() { return Colors.hsv(hue, saturation, value); }
    /**
     * Besides setting HSV, this writes the hex box; that fires its responder, which parses the hex
     * back into HSV. The RGB fields are then refreshed under the syncing guard.
     */
    private void pick(int rgb) { float[] hsv = Colors.hsv(rgb); hue = hsv[0]; saturation = hsv[1]; value = hsv[2]; if (input != null) input.setValue(Colors.hex(rgb)); syncRgb(); }

    /**
     * Only the cards visible at the current scroll row; refreshCards refills it, and both
     * rendering and click handling walk it.
     */
    private final List<Card> cards = new ArrayList<>();
    private record Card(ModuleSpec spec, int x, int y, int w, int h) {}
    private final HudEditor editor = new HudEditor();
    private final LockerView locker = new LockerView();
    private final FriendsView friends = new FriendsView();
    private final InboxView inbox = new InboxView();
    /**
     * Set only by the gift factory, so the "gift" page expects it to be non-null.
     */
    private GiftView gift;
    /**
     * Last AccountService revision seen by tick; a change triggers a rebuild of the account-driven
     * pages.
     */
    private long accountRevision;
    /**
     * detailBack is the in-screen page the detail view returns to. detailParent, when set, is an
     * outside screen that takes precedence over detailBack.
     */
    private String friendQuery = "", detailBack = "mods"; private Screen detailParent;
    /**
     * paintValue is true to paint and false to erase for the whole current drag.
     */
    private boolean painting, paintValue;
    public static PixelScreen requests() { PixelScreen screen = new PixelScreen("friends"); screen.friends.requests(); return screen; }
    /**
     * Opens straight to a module's options; because detailParent is set, Back leaves to that
     * parent rather than to the mods page.
     */
    public static PixelScreen moduleSettings(String id, Screen parent) { PixelScreen screen = new PixelScreen("detail"); screen.selected = id; screen.detailParent = parent; return screen; }
    private void backFromDetail() { if (detailParent != null) minecraft.gui.setScreen(detailParent); else navigate(detailBack); }
    public static PixelScreen gift(Screen parent, String item) { PixelScreen screen = new PixelScreen("gift"); screen.detailParent = parent; screen.gift = new GiftView(item); return screen; }
    public static PixelScreen inbox(Screen parent) { PixelScreen screen = new PixelScreen("inbox"); screen.detailParent = parent; return screen; }
    public PixelScreen() { super(Component.literal("Velredex Client")); }
    private void button(int x, int y, int w, int h, String label, boolean accent, Runnable action) { addRenderableWidget(new PixelButton(x, y, w, h, label, accent, action)); }
    /**
     * A history entry also keeps `selected`, so stepping back to a detail page shows the same
     * module.
     */
    private record Visit(String page, String selected) {}
    private final Deque<Visit> backPages = new ArrayDeque<>();
    private final Deque<Visit> forwardPages = new ArrayDeque<>();
    /**
     * Raised while history() navigates, so that navigate does not push a new entry or clear the
     * forward stack.
     */
    private boolean traversing;
    /**
     * Moves the current visit onto the opposite stack, then pops the target. An empty back stack
     * falls back to back(), while an empty forward stack does nothing. `selected` is restored
     * before navigate so that init builds the right module.
     */
    public void history(boolean forward) {
        Deque<Visit> source = forward ? forwardPages : backPages;
        Deque<Visit> destination = forward ? backPages : forwardPages;
        if (source.isEmpty()) { if (!forward) back(); return; }
        destination.push(new Visit(page, selected)); Visit visit = source.pop(); selected = visit.selected(); traversing = true; try { navigate(visit.page()); } finally { traversing = false; }
    }
    /**
     * Checked in order: a return screen closes everything; the locker steps back through history
     * if it has any; detail goes to its parent or detailBack; the pixels and color pages return to
     * detail; home and the HUD editor close; any other page goes home.
     */
    private void back() {
        if (returnScreen != null) onClose();
        else if (page.equals("locker") && !backPages.isEmpty()) history(false);
        else if (page.equals("detail")) backFromDetail();
        else if (page.equals("pixels") || page.equals("color")) navigate("detail");
        else if (page.equals("home") || page.equals("hud")) onClose();
        else navigate("home");
    }
    /**
     * History is recorded only on a real page change outside history(). The stack holds at most 64
     * entries, dropping the oldest, and a new visit clears the forward stack. Drags in progress in
     * the sub-views are released. liveEditor() is still checked against the old page here, so
     * leaving home also replays the panel slide. Scroll is saved under the old page name and
     * restored for the new one.
     */
    private void navigate(String next) { if (!traversing && !page.equals(next)) { backPages.push(new Visit(page, selected)); if (backPages.size() > 64) backPages.removeLast(); forwardPages.clear(); } if (!page.equals(next)) UiSounds.tab(); editor.release(); locker.release(); friends.release(); armor.release(); if (!next.equals("home") && !next.equals("hud")) editor.resetSelectionMode(); if (liveEditor() || next.equals("home") || next.equals("hud")) { menuMotion.reset(); menuMotion.update(true, System.nanoTime(), MenuEffects.animated()); contentChanged = 0; } else contentChanged = System.nanoTime(); scrollPositions.put(page, scroll); page = next; scroll = scrollPositions.getOrDefault(next, 0); status = ""; rebuildWidgets(); }

    /**
     * Runs each time the screen is shown, restarting the open animation and clearing any previous
     * exit state.
     */
    @Override public void added() { closing = 0; exitDrawn = false; menuMotion.reset(); menuMotion.update(true, System.nanoTime(), MenuEffects.animated()); UiSounds.open(); }
    @Override protected void init() {
        // ModalMetrics replaces width and height with a virtual size and gives the scale; the
        // mouse handlers later divide by uiScale to reach this space. The panel itself is always
        // 600 by 340 virtual units.
        editor.release(); int actualW = minecraft.getWindow().getGuiScaledWidth(), actualH = minecraft.getWindow().getGuiScaledHeight(); var metrics = eu.velredex.client.ui.ModalMetrics.of(actualW, actualH); uiScale = metrics.scale(); width = metrics.width(); height = metrics.height(); pw = 600; ph = 340; left = metrics.left(); top = metrics.top();
        // Content begins 110 units right of the panel edge, leaving 464 units wide. The scrollbar
        // is emptied and `input` cleared, so code such as pick cannot write into a widget from the
        // previous build.
        contentX = left + 110; contentW = pw - 136; scrollRange(0, 0, 0, 0); cards.clear(); input = null;
        // Home has no panel: one large button, a Locker button and three icon buttons 28 units
        // apart. Inbox opens as its own screen with this one as parent. The toolbar position is
        // stored for the multi-select hint.
        if (page.equals("home")) { int cx = width / 2, cy = height / 2; button(cx - 120, cy - 12, 240, 24, "MOD MENU", true, () -> navigate("mods")); button(cx - 120, cy + 20, 156, 22, "Locker", false, () -> navigate("locker")); String[] actions={"profiles","inbox","friends"}; PixelIconButton.Icon[] icons={PixelIconButton.Icon.PROFILES,PixelIconButton.Icon.MAIL,PixelIconButton.Icon.FRIENDS}; String[] labels={"Settings profiles","Inbox","Friends"}; for (int i=0;i<3;i++){String target=actions[i];addRenderableWidget(new PixelIconButton(cx+42+i*28,cy+20,22,22,labels[i],icons[i],()->{if(target.equals("inbox"))minecraft.gui.setScreen(inbox(this));else navigate(target);}));} toolbarX=cx-120; toolbarY=cy+44; return; }
        if (page.equals("hud")) { initEditorToolbar(); return; }
        // Sidebar tabs sit 30 units apart and are hidden on the full-width account pages. Each
        // icon is set on the widget just added, since children() ends with it. Pixo+ is inactive
        // without entitlement, and its action checks entitlement again. Every non-home page gets a
        // close icon that calls back().
        String[] tabs = page.equals("locker") || page.equals("friends") || page.equals("inbox") || page.equals("gift") ? new String[0] : new String[] { "mods", "settings", "profiles", "locker", "hud" }; for (int i=0;i<tabs.length;i++) { String tab=tabs[i]; button(left + 10, top + 65 + i * 30, 84, 22, switch (tab) { case "hud" -> "HUD Editor"; case "mods" -> "Mods"; case "locker"-> "Locker"; case "profiles"-> "Profiles"; default -> "Settings"; }, page.equals(tab), () -> navigate(tab)); ((PixelButton)children().get(children().size()-1)).icon(tab.equals("mods") ? "velredex_menu" : tab); } if (tabs.length > 0) { PixelButton plus = addRenderableWidget(new PixelButton(left + 10, top + 308, 84, 22, "Pixo+", page.equals("pixo+"), () -> { if (NameEffects.entitled()) navigate("pixo+"); }).icon("pixo_plus")); plus.active = NameEffects.entitled(); } addRenderableWidget(new PixelIconButton(left + pw - 33, top + 10, 20, 20, "Back", PixelIconButton.Icon.CLOSE, this::back));
        // The locker, friends, inbox, gift and Pixo+ views build their own widgets through the
        // callbacks passed here and can request a rebuild; each also receives its own exit target.
        switch (page) { case "mods" -> initMods(); case "locker" -> locker.init(left, top, contentX, contentW, widget -> addRenderableWidget(widget), this::rebuildWidgets, () -> { contentChanged = System.nanoTime(); UiSounds.tab(); }, () -> navigate("mods"), () -> editModule("icons")); case "detail" -> initDetail(); case "pixels" -> initPixels(); case "profiles" -> initProfiles(); case "settings" -> initSettings(); case "color" -> initColor(); case "friends" -> friends.init(left, top, contentX, contentW, widget -> addRenderableWidget(widget), this::rebuildWidgets, () -> navigate("home")); case "inbox" -> inbox.init(left, top, contentX, contentW, widget -> addRenderableWidget(widget), this::rebuildWidgets, this::onClose); case "gift" -> gift.init(left, top, contentX, contentW, widget -> addRenderableWidget(widget), this::rebuildWidgets, () -> minecraft.gui.setScreen(detailParent)); case "pixo+" -> plusView.init(contentX, top, contentW, widget -> addRenderableWidget(widget), this::rebuildWidgets); default -> {} }
    }
    /**
     * On these two pages the HUD is drawn in edit mode behind the menu, and no panel is drawn.
     */
    private boolean liveEditor() { return page.equals("home") || page.equals("hud"); }
    /**
     * Tries five toolbar spots: bottom centre, bottom left, bottom right, top centre and top left.
     * It keeps the first spot whose box, grown by a 10-unit margin, touches no HUD element. If all
     * collide it stays at bottom centre, the starting value.
     */
    private void initEditorToolbar() {
        int x=width/2-158, y=height-32;
        for (int[] candidate: new int[][]{{width/2-158,height-32},{12,height-32},{width-328,height-32},{width/2-158,28},{12,28}}) {
            // HUD bounds are in real pixels, so the virtual candidate is multiplied by uiScale.
            // The box is 316 by 35 and starts 15 units above the buttons, to cover the hint text
            // drawn there.
            double rx=candidate[0]*uiScale, ry=(candidate[1]-15)*uiScale, rw=316*uiScale, rh=35*uiScale;
            boolean overlap=eu.velredex.client.hud.HudRenderer.bounds().stream().anyMatch(b->rx<b.x()+b.w()+10&&rx+rw>b.x()-10&&ry<b.y()+b.h()+10&&ry+rh>b.y()-10);
            if (!overlap) { x=candidate[0]; y=candidate[1]; break; }
        }
        toolbarX=x; toolbarY=y;
        button(x, y, 70, 20, "Done", true, () -> navigate("home"));
        // Flips snapping for the active profile and rebuilds so the label shows the new state.
        button(x+76, y, 100, 20, "Snap: " + (config.profile().snap ? "ON" : "OFF"), config.profile().snap, () -> { config.profile().snap = !config.profile().snap; rebuildWidgets(); });
        button(x+182, y, 62, 20, "Undo", false, editor::undo);
        button(x+250, y, 66, 20, "Mods", false, () -> navigate("mods"));
    }
    /**
     * detailBack remembers the page that opened the detail view (mods, locker or the editor), and
     * clearing detailParent keeps Back inside this screen.
     */
    private void editModule(String id) { selected = id; detailParent = null; detailBack = page; navigate("detail"); }

    private void initMods() {
        // Each keystroke resets to the first row and only recomputes cards. The clear icon sets
        // the text to empty, which runs the same responder.
        input = new EditBox(font, contentX, top + 43, contentW - 30, 20, Component.literal("Search mods")); input.setHint(Component.literal("Search mods...")); input.setValue(query); input.setResponder(value -> { query = value; scroll = 0; refreshCards(); }); addRenderableWidget(input); addRenderableWidget(new PixelIconButton(contentX + contentW - 20, top + 43, 20, 20, "Clear search", () -> { input.setValue(""); input.setFocused(true); }));
        String[] categories={"All","HUD","Visual","Movement","World","Utility"}; int available=contentW-15;
        // Widths come from i·available/6 with integer division, so they add up to `available`
        // exactly. With contentW 464, available is 449 and the widths are 74, 75, 75, 75, 75 and
        // 75; adding the 3-unit gaps, the last button ends exactly at contentX + 464.
        for (int i=0;i<categories.length;i++) { String cat=categories[i]; button(contentX + i*available/6 + i*3, top+70, (i+1)*available/6 - i*available/6, 20, cat, category.equals(cat), () -> { category=cat; scroll=0; rebuildWidgets(); }); }
        refreshCards();
    }
    /**
     * Recomputed only when the query or category changed; on the first call the remembered query
     * is null, so equals fails and the list is built. "capes" is always left out. Matching is a
     * lowercase substring test on the name and description joined by a space, so an empty query
     * matches everything.
     */
    private List<ModuleSpec> filteredModules; private String filteredQuery, filteredCategory; private List<ModuleSpec> filtered() { if (query.equals(filteredQuery) && category.equals(filteredCategory)) return filteredModules; filteredQuery = query; filteredCategory = category; String search=query.toLowerCase(Locale.ROOT); return filteredModules = Modules.ALL.stream().filter(s -> !s.id().equals("capes")).filter(s -> (category.equals("All")||category.equals(s.category())) && (s.name()+" "+s.description()).toLowerCase(Locale.ROOT).contains(search)).toList(); }
    /**
     * Two columns, each (464 − 8)/2 = 228 wide, with (340 − 125)/43 = 5 visible rows 43 units
     * apart. Scroll is clamped to the total rows minus the visible rows. For example, 13 mods make
     * 7 rows, so the furthest scroll is 2, which shows mods 5 to 13.
     */
    private void refreshCards() { cards.clear(); List<ModuleSpec> filtered=filtered(); int columns=2, cw=(contentW-8)/2, rows=Math.max(1, (ph-125)/43); scroll=Math.max(0, Math.min(scroll, Math.max(0, (filtered.size()+columns-1)/columns-rows))); scrollRange(top+100, rows*43-7, (filtered.size()+columns-1)/columns, rows); for (int i=scroll*columns; i<Math.min(filtered.size(),(scroll+rows)*columns); i++) { int n=i-scroll*columns; cards.add(new Card(filtered.get(i), contentX+(n%columns)*(cw+8), top+100+(n/columns)*43, cw, 36)); } }
    /**
     * Single-entry cache for the freelook and screenshot option lists, keyed by spec and by the
     * animation flag.
     */
    private ModuleSpec optionSpec; private boolean optionAnimation; private List<ModuleSpec.Option> optionCache;
    private List<MusicLibrary.Entry> musicEntries; private List<ModuleSpec.Option> musicOptions;
    /**
     * Returns the option rows for a module; some modules hide or add rows depending on current
     * settings.
     */
    private List<ModuleSpec.Option> visibleOptions(ModuleSpec spec) {
        if (spec.id().equals("menu_music")) {
            List<MusicLibrary.Entry> entries = MusicLibrary.entries();
            // The library list is compared by reference, so the cached list is rebuilt only when
            // MusicLibrary.entries() returns a different list object; tick checks the same
            // condition.
            if (musicOptions == null || musicEntries != entries) {
                musicEntries = entries; var rebuilt = new ArrayList<ModuleSpec.Option>();
                // Song keys from the spec are replaced by one boolean option per library entry,
                // each defaulting to true.
                for (ModuleSpec.Option option : spec.options()) if (!MenuSelection.SONGS.contains(option.key())) rebuilt.add(option);
                for (MusicLibrary.Entry entry : entries) rebuilt.add(ModuleSpec.Option.bool(entry.id(), entry.title(), true));
                musicOptions = List.copyOf(rebuilt);
            }
            return musicOptions;
        }
        boolean freelook=spec.id().equals("freelook");
        // Any other module uses its declared options as they are.
        if (!freelook && !spec.id().equals("screenshot")) return spec.options();
        boolean animation=freelook?config.state("freelook").bool("animation"):config.state("screenshot").text("gallery_view").equals("Scroll");
        if (optionSpec==spec && optionAnimation==animation) return optionCache;
        optionSpec=spec; optionAnimation=animation;
        // With freelook animation off, transition_* rows are hidden; the screenshot
        // scroll_animation row is shown only when the gallery view is "Scroll".
        return optionCache=spec.options().stream().filter(o->animation||(freelook?!o.key().startsWith("transition_"):!o.key().equals("scroll_animation"))).toList();
    }
    /**
     * Modules driven by a held or pressed key describe themselves using the key's current label,
     * so a rebind shows up in the text.
     */
    private String description(ModuleSpec spec) {
        if (spec.id().equals("emotes")) return "Hold " + PixoKeys.label("emotes") + " to choose an emote. Assign slots in Locker > Emotes.";
        if (spec.id().equals("snaplook")) return "Hold " + PixoKeys.label("snaplook") + " for the selected view. Release to return.";
        if (spec.id().equals("zoom")) return "Hold " + PixoKeys.label("zoom") + " to zoom. Scroll to change magnification.";
        if (spec.id().equals("freelook")) return (config.state("freelook").bool("toggle") ? "Press " : "Hold ") + PixoKeys.label("freelook") + " to orbit the camera.";
        return spec.description();
    }
    /**
     * Builds the option editor for `selected`; renderOptions draws the labels and row boxes with
     * the same row arithmetic.
     */
    private void initDetail() {
        ModuleSpec spec=Modules.get(selected); ClientConfig.State state=config.state(selected);
        button(contentX, top + 42, 70, 20, "< Back", false, this::backFromDetail); toggle(contentX + 76, top + 42, 104, 20, "Enabled", () -> state.enabled, () -> { state.enabled=!state.enabled; PixoClient.apply(); });
        // Reset also reapplies the profile's key binds, cancels any pending bind, returns to the
        // top row and saves in the background.
        button(contentX + contentW - 68, top + 42, 68, 20, "Reset", false, () -> { config.resetModule(selected); PixoKeys.applyProfile(); binding=""; scroll=0; PixoClient.apply(); PixoClient.saveAsync(null); rebuildWidgets(); });
        // hide_armor has its own editor with 25-unit rows and returns before any standard rows are
        // built; it is told whether a bind for this module is pending.
        if (armorDetail()) { int visible=Math.max(1, (ph-121) / 25); scroll=Math.max(0, Math.min(scroll, Math.max(0, armor.rowCount()-visible))); scrollRange(top+84, visible*25-3, armor.rowCount(), visible); armor.init(contentX, top+84, contentW, visible*25, scroll, binding.equals(selected), widget -> addRenderableWidget(widget), this::rebuildWidgets, () -> { binding=selected; rebuildWidgets(); }); return; }
        // The keybind row appears only when bindingSpace reserves it; while waiting it shows
        // "Press a key...", and the next key or mouse button is captured.
        if (bindingSpace() > 0) button(contentX + contentW - 138, top + 84, 138, 22, binding.equals(detailBinding()) ? "Press a key..." : PixoKeys.label(detailBinding()), false, () -> { binding=detailBinding(); rebuildWidgets(); });
        if (spec.hud()) button(contentX + 188, top + 42, Math.min(116, contentW - 262), 20, "Move on screen", false, () -> navigate("hud"));
        // Rows are 25 units tall. For example, with no footer and no keybind row, (340 − 121)/25
        // gives 8 rows; with the 28-unit footer and the 25-unit keybind row, 166/25 gives 6.
        int extra=detailFooterSpace(), visible=Math.max(1, (ph-121-extra-bindingSpace()) / 25); scroll=Math.max(0, Math.min(scroll, Math.max(0, visibleOptions(spec).size()-visible))); List<ModuleSpec.Option> options=visibleOptions(spec); scrollRange(top+84+bindingSpace(), visible*25-3, options.size(), visible);
        // Each row gets a control by kind: a text field, −/+ number buttons, a toggle, a color
        // button that opens the picker, or, for anything else, a button that cycles to the next
        // choice and wraps around.
        for (int i=scroll; i<Math.min(options.size(), scroll+visible); i++) {
            ModuleSpec.Option option=options.get(i); int y=top+84+bindingSpace()+(i-scroll)*25, bx=contentX+contentW-138;
            // Text is checked against the module's allowed placeholders on every keystroke. Only
            // valid text is stored; invalid text turns red, and the footer lists the placeholders
            // until the text is valid again.
            if (option.kind().equals("text")) { EditBox field=new EditBox(font, contentX+contentW-228, y, 228, 22, Component.literal(option.label() + ". " + HudTemplates.hint(selected))); field.setMaxLength(96); field.setValue(state.text(option.key())); field.setTooltip(Tooltip.create(Component.literal(HudTemplates.hint(selected)))); field.setResponder(text -> { boolean valid=HudTemplates.valid(selected, text); field.setTextColor(valid ? 0xFFE0E0E0 : 0xFFFF7777); if (valid) { state.set(option.key(), text); status=""; } else status="Allowed placeholders: " + HudTemplates.hint(selected); }); addRenderableWidget(field); }
            else if (option.kind().equals("number")) { button(bx, y, 25, 22, "-", false, () -> changeNumber(option, -1)); button(bx+113, y, 25, 22, "+", false, () -> changeNumber(option, 1)); }
            else if (option.kind().equals("boolean")) toggle(bx+102, y, 36, 22, "", () -> MenuSelection.keys(selected).contains(option.key()) ? MenuSelection.enabled(state, option.key()) : state.bool(option.key()), () -> { if (!MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key())) return; state.set(option.key(), MenuSelection.keys(selected).contains(option.key()) ? !MenuSelection.enabled(state, option.key()) : !state.bool(option.key())); if (!MenuSelection.keys(selected).isEmpty()) MenuSelection.normalize(config.profile()); if (selected.equals("fancy_gui") && state.bool(option.key())) state.enabled = true; PixoClient.apply(); if ((selected.equals("chat") && option.key().equals("peek")) || (selected.equals("freelook") && option.key().equals("animation")) || (selected.equals("fullbright") && option.key().equals("use_keybind"))) rebuildWidgets(); }).usingAnimation(detailAnimation(option.key())).enabledWhen(() -> (!selected.equals("fullbright") || state.enabled || option.key().equals("use_keybind")) && MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key()));
            else if (option.kind().equals("color")) button(bx, y, 138, 22, Colors.isChroma(state.text(option.key())) ? "Chroma" : Colors.hex(Colors.parse(state.text(option.key()))), false, () -> openColor(option));
            else button(bx, y, 138, 22, state.text(option.key()), false, () -> { state.set(option.key(), option.choices().get((option.choices().indexOf(state.text(option.key()))+1)%option.choices().size())); PixoClient.apply(); rebuildWidgets(); });
        }
        // Only styles the account may use are offered. Style moves to the next usable style; if
        // the current icon is not in that list, indexOf gives −1 and the first style is chosen.
        // The button is inactive with one style or none, and an icon without a parent is labelled
        // Default.
        if (selected.equals("icons")) {button(contentX,top+ph-54,contentW/2-4,22,"Choose icon in Locker",true,()->{locker.showIcons();navigate("locker");}); eu.velredex.client.cosmetics.IconCatalog.Icon icon=PlayerIcons.selected(); java.util.List<eu.velredex.client.cosmetics.IconCatalog.Icon> styles=IconCatalog.styles(icon.id()).stream().filter(candidate->AccountService.usable("icon:"+candidate.id())).toList(); var style=new PixelButton(contentX+contentW/2+2,top+ph-54,contentW/2-2,22,"Style: "+(icon.parent().isEmpty()?"Default":icon.name()),false,()->{int index=styles.indexOf(icon); config.cosmetics().iconId=styles.get((index+1)%styles.size()).id(); PixoClient.apply(); PixoClient.saveAsync(null); rebuildWidgets();}); style.active=styles.size()>1; addRenderableWidget(style);}
        // Each footer button sits 54 units above the panel bottom, inside the 28 units that
        // detailFooterSpace takes from the option rows.
        if (selected.equals("crosshair")) button(contentX,top+ph-54,contentW,22,"Open Pixel Studio",true,()->navigate("pixels"));
        if (selected.equals("screenshot")) button(contentX,top+ph-54,contentW,22,"Screenshot Gallery",true,()->minecraft.gui.setScreen(new ScreenshotGalleryScreen(this)));
        if (selected.equals("chat")) button(contentX, top + ph - 54, contentW, 22, "Chat windows", true, () -> minecraft.gui.setScreen(eu.velredex.client.chat.ChatSettingsScreen.windows(this)));
        if (selected.equals("spotify")) button(contentX,top+ph-54,contentW,22,"Playback controls",true,()->minecraft.gui.setScreen(new eu.velredex.client.media.SpotifyScreen(this)));
    }
    /**
     * Every module that gets a footer button must be listed here, or its last option row would
     * overlap the button.
     */
    private static final java.util.Set<String> DETAIL_FOOTERS=java.util.Set.of("crosshair","screenshot","chat","icons","spotify");
    private int detailFooterSpace() { return DETAIL_FOOTERS.contains(selected) ? 28 : 0; }
    /**
     * Moves by one step, clamps to the option's range and rounds to three decimals, which hides
     * float drift. For example, 0.7 + 0.1 gives 0.7999… and is stored as 0.8.
     */
    private void changeNumber(ModuleSpec.Option option, int direction) { ClientConfig.State state=config.state(selected); double n=state.number(option.key())+option.step()*direction; state.set(option.key(), Math.round(Math.max(option.min(), Math.min(option.max(), n))*1000)/1000.0); PixoClient.apply(); }

    /**
     * The color area mesh depends only on hue, so it is rebuilt only when hue changes; the hue
     * strip never changes.
     */
    private PixelGeometry.Mesh colorArea, hueStrip; private float colorAreaHue;
    /**
     * The grid mesh is rebuilt when the pixels, cell size or classic theme differ from the copies
     * kept here.
     */
    private PixelGeometry.Mesh pixelGrid, previewGrid; private boolean[] gridPixels; private int gridCell, previewWidth; private boolean pixelGridClassic;
    /**
     * Undo snapshots belong to one profile; when the active profile changes, rememberPixels or
     * initPixels clear them.
     */
    private final Deque<boolean[]> pixelUndo = new ArrayDeque<>(); private ClientConfig.Profile pixelOwner;
    private int pixelSize() { return PixelPattern.size(config.profile().pixels); }
    /**
     * Pushes a copy of the pattern, newest first, and keeps at most 32 copies, dropping the
     * oldest.
     */
    private void rememberPixels() { if (pixelOwner != config.profile()) { pixelUndo.clear(); pixelOwner = config.profile(); } if (pixelUndo.size()>=32) pixelUndo.removeLast(); pixelUndo.addFirst(config.profile().pixels.clone()); }
    /**
     * Sizes stay between 3 and 17; the old pattern is saved for undo first, and painting stops
     * because the grid geometry changes.
     */
    private void resizePixels(int change) { int n=pixelSize()+change; if (n<3||n>17) return; rememberPixels(); config.profile().pixels=PixelPattern.resize(config.profile().pixels,n); painting=false; rebuildWidgets(); }
    private void initPixels() {
        // Cells are at most 64 units, sized so the grid fits 190 units. For example, a 9 by 9
        // pattern gets 21-unit cells, 3 by 3 gets 63, and 17 by 17 gets 11.
        if (pixelOwner!=config.profile()) { pixelUndo.clear(); pixelOwner=config.profile(); } int n=pixelSize(); cell=Math.min(64,(ph-150)/n); gridX=contentX+8; gridY=top+70;
        button(contentX,top+40,80,20,"< Crosshair",false,()->navigate("detail")); button(contentX+100,top+40,24,20,"-",false,()->resizePixels(-1)); button(contentX+198,top+40,24,20,"+",false,()->resizePixels(1));
        // The in-game preview needs a loaded world, so the button is inactive otherwise.
        int sx=contentX+234, sw=contentW-234; PixelButton preview = addRenderableWidget(new PixelButton(sx,top+158,sw,22,"In-game preview",true,()->minecraft.gui.setScreen(new CrosshairPreviewScreen(this)))); preview.active=minecraft.level != null;
        // Mirror X copies each row's left half onto its right half; an odd-width centre column
        // stays as it is, so for size 5, columns 0 and 1 are copied to 4 and 3. Clear and Mirror
        // need no rebuild because rendering reads the pattern every frame; Undo rebuilds.
        button(sx,top+187,sw,22,"Clear",false,()->{rememberPixels(); Arrays.fill(config.profile().pixels,false);}); button(sx,top+216,sw,22,"Mirror X",false,()->{rememberPixels(); int size=pixelSize(); boolean[] art=config.profile().pixels; for (int y=0;y<size;y++) for (int x=0;x<size/2;x++) art[y*size+size-1-x]=art[y*size+x];}); button(sx,top+245,sw,22,"Undo",false,()->{ if(!pixelUndo.isEmpty()){config.profile().pixels=pixelUndo.removeFirst(); rebuildWidgets();}});
        // Switches the crosshair module to the custom preset and enables it, without leaving the
        // studio.
        button(contentX,top+ph-44,contentW,22,"Use crosshair",true,()->{config.state("crosshair").set("preset","Custom"); config.state("crosshair").enabled=true; PixoClient.apply(); status="Custom crosshair selected";});
    }
    private void initProfiles() {
        // Profiles use 28-unit rows, so (340 − 137)/28 gives 7 visible names, with scroll clamped
        // to the list.
        int rows=Math.max(1,(ph-137)/28); List<String> names=config.names(); scroll=Math.max(0,Math.min(scroll,Math.max(0,names.size()-rows))); scrollRange(top+48, rows*28-6, names.size(), rows); for(int i=scroll;i<Math.min(names.size(),scroll+rows);i++){String name=names.get(i); int y=top+48+(i-scroll)*28;
            // Selecting a profile resets the HUD editor session, because layouts belong to the
            // profile.
            button(contentX,y,contentW-96,22,name+(name.equals(config.active())?"  [ACTIVE]":""),name.equals(config.active()),()->{config.select(name); editor.resetSession(); PixoClient.apply(); rebuildWidgets();});
            // Delete needs two clicks. The footer text itself is the confirmation state, so any
            // other status message in between cancels it. A refused deletion shows the exception's
            // message. Rename saves in the background and reports a failed save.
            addRenderableWidget(new PixelIconButton(contentX+contentW-90,y,26,22,"Rename "+name,PixelIconButton.Icon.EDIT,()->minecraft.gui.setScreen(ProfileCodeScreen.renameProfile(this,name,next->{config.rename(name,next); status="Profile renamed"; PixoClient.saveAsync(saved->{if(!saved)status="Saving failed";});})))); addRenderableWidget(new PixelIconButton(contentX+contentW-58,y,26,22,"Export "+name,PixelIconButton.Icon.EXPORT,()->minecraft.gui.setScreen(new ProfileCodeScreen(this,config.exportProfile(name),answer->{})))); addRenderableWidget(new PixelIconButton(contentX+contentW-26,y,26,22,"Delete "+name,PixelIconButton.Icon.TRASH,()->{ if(status.equals("Click the trash can again to delete "+name)){try{config.delete(name);editor.resetSession();PixoClient.apply();status="Profile deleted";rebuildWidgets();}catch(IllegalArgumentException error){status=error.getMessage();}} else status="Click the trash can again to delete "+name;})); }
        input=new EditBox(font,contentX,top+ph-78,Math.max(50,contentW-166),20,Component.literal("Profile name")); input.setMaxLength(32); input.setHint(Component.literal("Profile name")); addRenderableWidget(input);
        // New uses the typed name; Duplicate passes copy = true to the same call. An imported code
        // reports the name it was stored under.
        button(contentX+contentW-160,top+ph-78,76,20,"New",true,()->createProfile(false)); button(contentX+contentW-78,top+ph-78,78,20,"Duplicate",false,()->createProfile(true)); button(contentX,top+ph-51,contentW,20,"Import profile code",false,()->minecraft.gui.setScreen(new ProfileCodeScreen(this,null,document->{String imported=config.importProfile(document); status="Imported "+imported; PixoClient.saveAsync(saved->{if(!saved)status="Imported; saving failed";});})));
    }
    /**
     * A rejected name or state comes back as IllegalArgumentException, whose message is shown in
     * the footer instead of closing anything.
     */
    private void createProfile(boolean copy){try{config.create(input.getValue(),copy); editor.resetSession(); PixoClient.apply(); status="Profile created"; rebuildWidgets();}catch(IllegalArgumentException error){status=error.getMessage();}}
    private void initSettings() {
        // Settings never scrolls. Two 224-unit columns have a 16-unit gap between them.
        scroll=0; int col=(contentW-16)/2, right=contentX+col+16; ClientConfig.Profile p=config.profile();
        // Three 150-unit tabs; switching replays the content fade and rebuilds the page.
        String[] groups={"Appearance","HUD & Layout","Tools"}; int tabWidth=(contentW-12)/3; for(int i=0;i<groups.length;i++){int group=i;button(contentX+i*(tabWidth+6),top+47,tabWidth,23,groups[i],settingsGroup==i,()->{settingsGroup=group;contentChanged=System.nanoTime();rebuildWidgets();});}
        if(settingsGroup==0){
            // The design switch is applied and saved right away; the toggles below only flip
            // profile fields.
            button(contentX,top+104,col,24,"Design: "+(p.darkMode?"Classic Dark":"Classic"),false,()->{p.darkMode=!p.darkMode; PixoClient.apply(); rebuildWidgets(); PixoClient.saveAsync(null);}); button(right,top+104,col,24,"Fancy GUI settings",false,()->minecraft.gui.setScreen(moduleSettings("fancy_gui",this)));
            int row=top+136, step=32;toggle(contentX,row,col,24,"Menu Blur",()->p.menuBlur,()->p.menuBlur=!p.menuBlur); toggle(right,row,col,24,"Window Shadow",()->p.windowShadow,()->p.windowShadow=!p.windowShadow); row+=step;toggle(contentX,row,col,24,"Animations",()->p.animations,()->p.animations=!p.animations); toggle(right,row,col,24,"Fade hover effects",()->p.hoverFade,()->p.hoverFade=!p.hoverFade); row+=step;toggle(contentX,row,col,24,"Startup Animation",()->p.startupAnimation,()->p.startupAnimation=!p.startupAnimation); toggle(right,row,col,24,"Animated Background",()->p.animatedBackground,()->p.animatedBackground=!p.animatedBackground); row+=step;toggle(contentX,row,col,24,"Remember Menu",()->p.rememberMenu,()->p.rememberMenu=!p.rememberMenu); toggle(right,row,col,24,"UI Sounds",()->p.uiSounds,()->p.uiSounds=!p.uiSounds);
        } else if (settingsGroup==1) {
            // HUD group; resetting positions also drops the editor session so undo does not bring
            // back old positions.
            toggle(contentX, top+145, col, 24, "Smooth Text Update", () -> p.smoothText, () -> p.smoothText = !p.smoothText); toggle(right, top+145, col, 24, "Hide HUD in F3", () -> p.hideHudInDebug, () -> p.hideHudInDebug = !p.hideHudInDebug); toggle(contentX, top+177, col, 24, "Screen Sections", () -> p.sections, () -> p.sections = !p.sections); toggle(right, top+177, col, 24, "Snapping", () -> p.snap, () -> p.snap = !p.snap); button(contentX, top+104, col, 24, "Open HUD Editor", false, () -> navigate("hud")); button(right, top+104, col, 24, "Reset HUD positions", false, () -> { config.resetLayout(); editor.resetSession(); status = "HUD positions reset"; });
        } else { button(contentX,top+184,col,24,binding.equals("menu")?"Press key / mouse (Esc cancels)":"Menu key: " + PixoKeys.label("menu"),false,()->{binding="menu";rebuildWidgets();}); button(contentX,top+104,col,24,"Key Binds",false,()->minecraft.gui.setScreen(new KeyBindsScreen(this,minecraft.options))); button(right,top+104,col,24,"Video Settings",false,()->eu.velredex.client.PixoClient.openSodium(this)); button(contentX,top+145,col,24,"Voice Chat",false,()->eu.velredex.client.PixoClient.openVoiceChat(this)); button(right,top+145,col,24,"Setup wizard",false,()->minecraft.gui.setScreen(new SetupScreen(this))); button(right,top+184,col,24,"Host world",false,()->minecraft.gui.setScreen(new eu.velredex.client.hosting.HostWorldScreen(this))); }
    }
    /**
     * Row 0 is a gray ramp from black (column 0) to white (column 11). Rows 1 to 3 step the hue by
     * col/12 with different saturation and value. For example, row 2, column 6 is hue 0.5,
     * saturation 0.45, value 1.
     */
    private static int palette(int row, int col) { if (row == 0) return Colors.hsv(0, 0, col / 11f); return Colors.hsv(col / 12f, row == 1 ? .9f : row == 2 ? .45f : .8f, row == 3 ? .48f : 1f); }
    private void initColor() {
        // The hex box is filled before its responder is attached, so building the page does not
        // re-parse. A hex that fails to parse only turns the text red and leaves HSV alone.
        colorX=contentX; colorY=top+55; Arrays.fill(rgbFields,null); input=new EditBox(font,contentX+228,top+65,208,20,Component.literal("Hex color")); input.setMaxLength(7); input.setValue(Colors.hex(pickedColor())); input.setResponder(t->{try{float[] hsv=Colors.hsv(Colors.parse(t));hue=hsv[0];saturation=hsv[1];value=hsv[2];input.setTextColor(0xFFE0E0E0);syncRgb();}catch(RuntimeException e){input.setTextColor(0xFFFF7777);}}); addRenderableWidget(input);
        // On each edit all three channels are combined. Any non-number or value outside 0 to 255
        // marks the edited field red; otherwise the color goes through pick and all three fields
        // turn normal again.
        String[] labels={"Red","Green","Blue"}; for(int i=0;i<3;i++){EditBox field=new EditBox(font,contentX+228+i*72,top+130,64,20,Component.literal(labels[i]+" (0-255)"));field.setMaxLength(3);rgbFields[i]=field;addRenderableWidget(field);field.setResponder(t->{if(syncingColor)return;try{int rgb=0;for(EditBox channel:rgbFields){int v=Integer.parseInt(channel.getValue());if(v<0||v>255)throw new IllegalArgumentException();rgb=rgb<<8|v;}pick(rgb);for(EditBox channel:rgbFields)channel.setTextColor(0xFFE0E0E0);}catch(RuntimeException e){field.setTextColor(0xFFFF7777);}});}
        // Turning chroma on at near-zero saturation or value forces both to 1, because at those
        // levels every hue gives the same gray or black.
        syncRgb(); toggle(contentX+228,top+157,208,22,"Chroma",()->chroma,()->{chroma=!chroma; if(chroma&&(saturation<.01f||value<.01f)){saturation=1f;value=1f; pick(pickedColor());}});
        periodField=new EditBox(font,contentX+364,top+184,72,20,Component.literal("Chroma cycle, 1-60 seconds"));periodField.setMaxLength(5);periodField.setValue(Float.toString(chromaPeriod));periodField.setResponder(t->{try{float v=Float.parseFloat(t);if(!Float.isFinite(v)||v<1||v>60)throw new IllegalArgumentException();chromaPeriod=v;periodField.setTextColor(0xFFE0E0E0);}catch(RuntimeException e){periodField.setTextColor(0xFFFF7777);}});addRenderableWidget(periodField);
        // Saved colors go to the front of the profile list with duplicates removed, at most 16
        // kept. Apply either hands the value to the custom callback and returns, or writes it to
        // the module option and goes back to detail.
        button(contentX,top+300,192,22,"Save color",false,()->{if(!validColorFields())return;String selectedColor=colorValue();List<String> list=config.profile().customColors;list.remove(selectedColor);list.add(0,selectedColor);while(list.size()>16)list.removeLast();status="Color saved";});button(contentX+228,top+300,101,22,"Apply",true,()->{if(!validColorFields())return; if(customColorApply!=null){customColorApply.accept(colorValue());minecraft.gui.setScreen(returnScreen);return;} config.state(selected).set(colorKey,colorValue());PixoClient.apply();navigate("detail");});
        button(contentX+335,top+300,101,22,"Cancel",false,()->{if(customColorApply!=null)minecraft.gui.setScreen(returnScreen);else navigate("detail");});
    }
    /**
     * The hex box and all RGB fields must parse and be in range; the period is checked only in
     * chroma mode. Any failure leaves one combined hint in the footer.
     */
    private boolean validColorFields(){try{Colors.parse(input.getValue());for(EditBox field:rgbFields){int n=Integer.parseInt(field.getValue());if(n<0||n>255)throw new IllegalArgumentException();}if(chroma){float n=Float.parseFloat(periodField.getValue());if(!Float.isFinite(n)||n<1||n>60)throw new IllegalArgumentException();}return true;}catch(RuntimeException e){status="Use HEX, RGB 0-255 and cycle 1-60 seconds";return false;}}
    private void renderColor(GuiGraphicsExtractor g){renderColorContents(g);}
    private void renderColorContents(GuiGraphicsExtractor g){
        // 3-unit tiles over 192 by 120. Saturation is x/189 and value is 1 − y/117, so the last
        // tile at (189, 117) reaches saturation 1 and value 0, the same scale colorPick uses.
        if(colorArea==null||colorAreaHue!=hue){var b=new PixelGeometry.Builder();for(int y=0;y<120;y+=3)for(int x=0;x<192;x+=3)b.rect(x,y,3,3,Colors.hsv(hue,x/189f,1f-y/117f));colorArea=b.build(192,120);colorAreaHue=hue;}
        if(hueStrip==null){var b=new PixelGeometry.Builder();for(int x=0;x<192;x+=2)b.rect(x,0,2,12,Colors.hsv(x/192f,1f,1f));hueStrip=b.build(192,12);}
        colorArea.draw(g,colorX,colorY,1,-1);hueStrip.draw(g,colorX,colorY+128,1,-1);
        // The marker uses the same 189/117 scale as colorPick, so it lands under the cursor after
        // a click.
        int sx=colorX+Math.round(saturation*189f),sy=colorY+Math.round((1f-value)*117f);PixelStyle.box(g,sx-2,sy-2,5,5,0,PixelStyle.WHITE);
        g.fill(colorX+Math.round(hue*190f),colorY+127,colorX+Math.round(hue*190f)+2,colorY+141,PixelStyle.WHITE);
        PixelStyle.text(g,"HEX",contentX+228,top+49,PixelStyle.MUTED);PixelStyle.box(g,contentX+228,top+94,208,20,Colors.parse(colorValue()),PixelStyle.LINE);
        String[] channels={"R","G","B"};for(int i=0;i<3;i++)PixelStyle.text(g,channels[i],contentX+228+i*72,top+118,PixelStyle.MUTED);
        PixelStyle.text(g,"Cycle (seconds)",contentX+228,top+190,PixelStyle.MUTED);PixelStyle.text(g,"Palette",contentX,top+208,PixelStyle.MUTED);
        // These 15 by 16 swatch rectangles must match the hit test in mouseClicked.
        for(int row=0;row<4;row++)for(int col=0;col<12;col++)PixelStyle.box(g,contentX+col*16,top+223+row*17,15,16,palette(row,col),PixelStyle.LINE);
        PixelStyle.text(g,"Your colors",contentX+228,top+227,PixelStyle.MUTED);
        // Sixteen slots, eight per row; slots beyond the saved list are drawn as empty surface.
        for(int i=0;i<16;i++){int rgb=i<config.profile().customColors.size()?Colors.parse(config.profile().customColors.get(i)):PixelStyle.SURFACE;PixelStyle.box(g,contentX+228+(i%8)*26,top+241+(i/8)*26,23,23,rgb,PixelStyle.LINE);}
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){
        // eased runs toward 1 while open and toward 0 while closing. The panel sits up to 12 units
        // lower and the content up to 7 units to the right until they ease in. A closing frame at
        // eased 0 lets tick finish the close.
        int rawX=mx,rawY=my;float eased=menuMotion.update(closing==0,System.nanoTime(),MenuEffects.animated()),pageProgress=contentProgress(); panelOffset=12f*(1f-eased); contentOffset=liveEditor()?0f:7f*(1f-pageProgress); if(closing!=0&&eased==0f)exitDrawn=true;
        // The dim is 56 alpha on editor pages and 102 elsewhere, scaled by eased. The HUD is drawn
        // in edit mode only on editor pages and only while open.
        g.fill(0,0,g.guiWidth(),g.guiHeight(),((int)((liveEditor()?56:102)*eased)<<24)|0xB0710);eu.velredex.client.hud.HudRenderer.render(g,liveEditor()&&closing==0,mx,my);g.nextStratum();
        // The mouse is moved into the virtual, slid space before anything else is drawn; the HUD
        // editor later gets the raw coordinates.
        mx=(int)(mx/uiScale);my=(int)(my/uiScale-panelOffset);float oldOpacity=UiOpacity.push(g,eased);g.pose().pushMatrix();g.pose().scale(uiScale,uiScale);g.pose().translate(0,panelOffset);if(!liveEditor())g.nextStratum();if(liveEditor()){ if(page.equals("home")&&!editor.busy()){int cx=width/2,cy=height/2; PixelStyle.wordmark(g,cx-120,cy-82,240);} if(editor.multiSelect()&&!editor.busy())PixelStyle.center(g,"Multi-select [Ctrl]",toolbarX+(page.equals("home")?120:158),toolbarY+(page.equals("home")?26:-13),PixelStyle.GOLD);}else{
            // Page title: detail uses the module name, and unlisted pages capitalise their first
            // letter.
            UiTheme.window(g,left,top,pw,ph);if(UiTheme.classic())g.fill(left+1,top+35,left+103,top+ph-2,PixelStyle.PANEL);g.fill(left+103,top+1,left+104,top+ph-1,PixelStyle.LINE);PixelStyle.logo(g,left+12,top+(UiTheme.classic()?5:16),2);PixelStyle.text(g,"Velredex",left+44,top+(UiTheme.classic()?10:19),PixelStyle.WHITE);PixelStyle.text(g,"Client",left+44,top+(UiTheme.classic()?22:31),UiTheme.dark()?0xFFC38AFF:0xFF5311A2);g.pose().pushMatrix();g.pose().translate(contentOffset,0);float pageOpacity=UiOpacity.push(g,pageProgress);int contentMouseX=(int)(mx-contentOffset);PixelStyle.text(g,switch(page){case "pixels"->"Pixel Studio";case "color"->"Color palette";case "detail"->Modules.get(selected).name();default->page.substring(0,1).toUpperCase()+page.substring(1);},contentX,top+17,UiTheme.heading());
            if(page.equals("pixo+"))plusView.draw(g); if(page.equals("inbox"))inbox.render(g,contentMouseX,my); if(page.equals("gift"))gift.render(g); if(page.equals("mods"))renderCards(g,contentMouseX,my); if(page.equals("locker"))locker.render(g,contentMouseX,my); if(page.equals("friends"))friends.render(g,contentMouseX,my);if(page.equals("detail")){PixelStyle.text(g,TextCache.trim(font,description(Modules.get(selected)),contentW),contentX,top+69,PixelStyle.MUTED);renderOptions(g);} if(page.equals("pixels"))renderPixels(g); if(page.equals("color"))renderColor(g);
            // Settings draws a frame behind every widget in the content area below its tabs.
            if(page.equals("settings"))for(GuiEventListener child:children())if(child instanceof AbstractWidget widget&&widget.getX()>=contentX&&widget.getY()>=top+100)PixelStyle.box(g,widget.getX()-3,widget.getY()-2,widget.getWidth()+6,widget.getHeight()+4,PixelStyle.PANEL,PixelStyle.LINE);
            // Footer order: status message, then Twitch status on its detail page, then the mod
            // count, then the placeholder hint. Widgets are hidden while the editor is busy.
            // Content widgets slide and fade with the page, while sidebar widgets stay fixed.
            if(page.equals("settings"))PixelStyle.text(g,switch(settingsGroup){case 0->"Design, motion, sound and Minecraft menus";case 1->"HUD visibility, movement and alignment";default->"Game shortcuts and setup";},contentX,top+83,PixelStyle.MUTED); String footer=status.isEmpty()?page.equals("detail")&&selected.equals("twitch_chat")?eu.velredex.client.chat.TwitchChat.status():page.equals("mods")?filtered().size()+" mods":page.equals("detail")&&HudTemplates.supports(selected)?"Allowed placeholders: "+HudTemplates.hint(selected):"":status;PixelStyle.text(g,TextCache.trim(font,footer,contentW),contentX,top+ph-16,PixelStyle.GOLD);UiOpacity.pop(g,pageOpacity);g.pose().popMatrix();} if(!editor.busy())for(GuiEventListener event:children())if(event instanceof net.minecraft.client.gui.components.Renderable child){boolean content=child instanceof AbstractWidget widget&&widget.getX()>=contentX&&widget.getY()>=top+35;if(content){g.pose().pushMatrix();g.pose().translate(contentOffset,0);}float alpha=UiOpacity.push(g,content?pageProgress:1f);child.extractRenderState(g,content?(int)(mx-contentOffset):mx,my,delta);UiOpacity.pop(g,alpha);if(content)g.pose().popMatrix();}
            // Color rows get a swatch drawn over their button. A card tooltip appears after 550 ms
            // on the same card; its wrapped lines are cached by text and font generation and kept
            // on screen. The HUD editor is drawn last, in raw coordinates.
            if(page.equals("detail")&&!armorDetail()){g.pose().pushMatrix();g.pose().translate(contentOffset,0);List<ModuleSpec.Option> options=visibleOptions(Modules.get(selected));int extra=detailFooterSpace(),visible=Math.max(1,(ph-121-extra-bindingSpace())/25);for(int i=scroll;i<Math.min(options.size(),scroll+visible);i++)if(options.get(i).kind().equals("color")){int y=top+84+bindingSpace()+(i-scroll)*25;PixelStyle.box(g,contentX+contentW-132,y+6,10,10,Colors.parse(config.state(selected).text(options.get(i).key())),PixelStyle.LINE);}g.pose().popMatrix();}scrollbar.render(g,mx,my);String nextHover="";if(page.equals("mods"))for(Card c:cards)if(inside(mx-contentOffset,my,c.x,c.y,c.w,c.h)){nextHover=c.spec.id();if(nextHover.equals(hovered)&&System.currentTimeMillis()-hoverSince>550){String description=description(c.spec);if(!description.equals(tooltipDescription)||tooltipFontGeneration!=TextCache.generation()){tooltipDescription=description;tooltipFontGeneration=TextCache.generation();tooltipLines=font.split(Component.literal(description),240);tooltipWidth=tooltipLines.stream().mapToInt(font::width).max().orElse(100)+12;}List<net.minecraft.util.FormattedCharSequence>lines=tooltipLines;int tw=tooltipWidth,th=lines.size()*11+10,tx=Math.max(4,Math.min(width-tw-4,mx+10)),ty=Math.max(4,Math.min(height-th-4,my+14));g.pose().pushMatrix();g.nextStratum();eu.velredex.client.ui.PixelIconButton.tooltipFrame(g,tx,ty,tw,th);for(int i=0;i<lines.size();i++)g.text(font,lines.get(i),tx+6,ty+5+i*11,PixelStyle.WHITE,false);g.pose().popMatrix();}}if(!nextHover.equals(hovered)){hovered=nextHover;hoverSince=System.currentTimeMillis();}eu.velredex.client.ui.PixelIconButton.drawTooltips(g,children(),mx,my,width,height);g.pose().popMatrix();UiOpacity.pop(g,oldOpacity);if(liveEditor()&&closing==0)editor.render(g,rawX,rawY);
    }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double x,double y,int bx,int by,int w,int h){return x>=bx&&x<bx+w&&y>=by&&y<by+h;}
    private float uiScale=1f;
    /**
     * Undoes the scale for every point, and the content slide only inside the content area, the
     * same rule mouseClicked applies.
     */
    private double localX(double x,double y){double local=x/uiScale;return !liveEditor()&&local>=contentX&&y/uiScale-panelOffset>=top+35?local-contentOffset:local;}
    private String hovered="",tooltipDescription; private long hoverSince,tooltipFontGeneration=-1L; private List<net.minecraft.util.FormattedCharSequence>tooltipLines=List.of();private int tooltipWidth;
    private int toolbarX, toolbarY;
    /**
     * Order matters. Clicks during closing are swallowed; a pending bind takes the mouse button;
     * the menu mouse bind closes; the HUD editor gets raw coordinates before conversion. Then come
     * the scrollbar, the content shift, armor, inbox, normal widgets, friends, locker, and finally
     * an editor selection box, again in raw coordinates.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){if(closing!=0)return true;if(!binding.isEmpty()){PixoKeys.bind(binding,com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(event.buttonInfo().button()));binding="";rebuildWidgets();return true;}double x=event.x(),y=event.y();int button=event.button();if(PixoKeys.mouse("menu",button)){onClose();return true;}if(liveEditor()&&editor.click(x,y,button,this::editModule))return true;x/=uiScale;y=y/uiScale-panelOffset;if(scrollbar.click(x,y,button))return true;if(!liveEditor()&&x>=contentX&&y>=top+35)x-=contentOffset;if(armorDetail()){armor.shift(event.hasShiftDown());if(armor.click(x,y,button))return true;}if(page.equals("inbox")&&inbox.click(x,y,button))return true;if(super.mouseClicked(new MouseButtonEvent(x,y,event.buttonInfo()),doubleClick))return true;if(page.equals("friends"))return friends.click(x,y,button);if(page.equals("locker"))return locker.click(x,y,button,this::rebuildWidgets);if(liveEditor()&&button==0)return editor.beginSelection(event.x(),event.y());
        // Color clicks start a drag on the area or the hue strip, pick a palette swatch (which
        // turns chroma off), or use a saved color: right click deletes it, any other button loads
        // it and refreshes the period field.
        if(page.equals("color")){if(inside(x,y,colorX,colorY,192,120)||inside(x,y,colorX,colorY+128,192,12)){colorDragging=true;hueDragging=y>=colorY+128;return colorPick(x,y);}for(int row=0;row<4;row++)for(int col=0;col<12;col++)if(inside(x,y,contentX+col*16,top+223+row*17,15,16)){chroma=false;pick(palette(row,col));return true;}for(int i=0;i<config.profile().customColors.size();i++)if(inside(x,y,contentX+228+(i%8)*26,top+241+(i/8)*26,23,23)){if(button==1)config.profile().customColors.remove(i);else{loadColor(config.profile().customColors.get(i));periodField.setValue(Float.toString(chromaPeriod));}return true;}}
        // A right click, or a click in the card's last 21 units where the pencil is, opens the
        // module; any other click toggles it and plays the matching sound.
        if(page.equals("mods"))for(Card c:cards)if(inside(x,y,c.x,c.y,c.w,c.h)){if(button==1||x>c.x+c.w-21)editModule(c.spec.id());else{config.state(c.spec.id()).enabled=!config.enabled(c.spec.id());PixoClient.apply();UiSounds.toggle(config.enabled(c.spec.id()));}return true;}
        // Only button 1 erases; every other button paints. A fresh snapshot is saved for undo, and
        // the line start is cleared so the first cell is painted on its own.
        if(page.equals("pixels")&&inside(x,y,gridX,gridY,cell*pixelSize(),cell*pixelSize())){rememberPixels();painting=true;paintValue=button!=1;lastPixelX=-1;lastPixelY=-1;paint(x,y);return true;}return false;
    }
    // Draws a Bresenham line from the last painted cell so fast drags leave no gaps
    private void paint(double x,double y){if(!inside(x,y,gridX,gridY,cell*pixelSize(),cell*pixelSize()))return;int px=(int)((x-gridX)/cell),py=(int)((y-gridY)/cell);if(lastPixelX<0){lastPixelX=px;lastPixelY=py;}int dx=Math.abs(px-lastPixelX),dy=-Math.abs(py-lastPixelY),sx=lastPixelX<px?1:-1,sy=lastPixelY<py?1:-1,error=dx+dy,cx=lastPixelX,cy=lastPixelY;while(true){config.profile().pixels[cy*pixelSize()+cx]=paintValue;if(cx==px&&cy==py)break;int doubled=2*error;if(doubled>=dy){error+=dy;cx+=sx;}if(doubled<=dx){error+=dx;cy+=sy;}}lastPixelX=px;lastPixelY=py;}
    /**
     * −1 means no previous cell, so paint starts fresh. colorPick clamps hue to at most 0.999 and
     * saturation and value to 0..1. HSV is kept and restored around the hex write, because the hex
     * responder re-derives HSV from the rounded hex, which could lose hue or saturation when
     * either is zero.
     */
    private int lastPixelX=-1,lastPixelY=-1; private boolean colorPick(double x,double y){if(hueDragging)hue=(float)Math.max(0,Math.min(.999,(x-colorX)/191.0));else{saturation=(float)Math.max(0,Math.min(1,(x-colorX)/189.0));value=(float)Math.max(0,Math.min(1,1-(y-colorY)/117.0));}float h=hue,sat=saturation,v=value;input.setValue(Colors.hex(pickedColor()));hue=h;saturation=sat;value=v;syncRgb();return true;}
    /**
     * During a drag the sub-views get the first chance, then the color or paint drag, then the HUD
     * editor in raw coordinates; anything left over reaches the widgets in virtual coordinates
     * with scaled deltas.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){if(closing!=0)return true;double x=event.x(),y=event.y();int button=event.button();if(armorDetail()){armor.shift(event.hasShiftDown());if(armor.drag(dx/uiScale))return true;}if(scrollbar.drag(y/uiScale-panelOffset))return true;if(page.equals("inbox")&&inbox.drag(y/uiScale-panelOffset))return true;if(page.equals("friends")&&friends.drag(y/uiScale-panelOffset))return true;if(page.equals("locker")&&locker.drag(dx/uiScale,y/uiScale-panelOffset))return true;if(colorDragging)return colorPick(localX(x,y),y/uiScale-panelOffset);if(painting){paint(localX(x,y),y/uiScale-panelOffset);return true;}if(editor.drag(x,y))return true;return super.mouseDragged(new MouseButtonEvent(localX(x,y),y/uiScale-panelOffset,event.buttonInfo()),dx/uiScale,dy/uiScale);}
    /**
     * Every drag state is released before the closing check, so no drag can outlive the screen.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){double x=event.x(),y=event.y();int button=event.button();scrollbar.release();editor.finishPointer();locker.release();friends.release();inbox.release();armor.release();painting=false;colorDragging=false;if(closing!=0){setDragging(false);return true;}return super.mouseReleased(new MouseButtonEvent(localX(x,y),y/uiScale-panelOffset,event.buttonInfo()));}
    @Override public void mouseMoved(double x,double y){super.mouseMoved(localX(x,y),y/uiScale-panelOffset);}
    /**
     * switches holds each card's knob position from 0 to 1; scrollPositions is keyed by page name;
     * switchFrame is the previous card frame time.
     */
    private final Map<String, Float> switches=new HashMap<>(); private final Map<String,Integer> scrollPositions=new HashMap<>(); private long switchFrame;
    private final Map<String,NumberCaption> numberCaptions=new HashMap<>();
    private record NumberCaption(double value,String text){}
    /**
     * The caption is cached while the stored number is bit-for-bit unchanged. It uses two decimals
     * with trailing zeros and a bare dot removed: 1.50 gives "1.5", 10.00 gives "10", 0.125 gives
     * "0.13".
     */
    private String numberCaption(ModuleSpec.Option option){double value=config.state(selected).number(option.key());NumberCaption old=numberCaptions.get(option.key());if(old!=null&&Double.doubleToLongBits(old.value())==Double.doubleToLongBits(value))return old.text();String text=String.format(Locale.ROOT,"%.2f",value).replaceAll("\\.?0+$","");numberCaptions.put(option.key(),new NumberCaption(value,text));return text;}
    /**
     * Knobs move by 1 − e^(−24·dt), with dt capped at 0.1 s and a full jump on the first frame. At
     * 60 fps dt is about 0.0167, so each frame covers about 33 percent of the remaining distance.
     */
    private void renderCards(GuiGraphicsExtractor g,int mx,int my){long now=System.nanoTime();float step=switchFrame==0?1f:(float)(1-Math.exp(-Math.min(.1,(now-switchFrame)/1e9)*24));switchFrame=now;for(Card c:cards){boolean on=config.enabled(c.spec.id()),hover=inside(mx,my,c.x,c.y,c.w,c.h);float fade=MenuEffects.hover("module:"+c.spec.id(),hover);PixelStyle.box(g,c.x,c.y,c.w,c.h,MenuEffects.mix(PixelStyle.SURFACE,MenuEffects.mix(PixelStyle.SURFACE,PixelStyle.PURPLE,.18f),fade),MenuEffects.mix(PixelStyle.LINE,PixelStyle.PURPLE,fade));PixelStyle.icon(g,c.spec.id(),c.x+9,c.y+10,2,UiTheme.classic()?0xFFE0E0E0:PixelStyle.GOLD);PixelStyle.text(g,TextCache.trim(font,c.spec.name(),c.w-75),c.x+32,c.y+7,PixelStyle.WHITE);PixelStyle.text(g,c.spec.category(),c.x+32,c.y+21,PixelStyle.MUTED);float old=switches.getOrDefault(c.spec.id(),on?1f:0f),value=MenuEffects.animated()?old+((on?1:0)-old)*step:on?1:0;switches.put(c.spec.id(),value);int tx=c.x+c.w-43;if(UiTheme.classic())UiTheme.toggle(g,tx-1,c.y+13,22,10,value,inside(mx,my,tx-1,c.y+12,22,12));else{PixelStyle.box(g,tx,c.y+13,21,10,on?0xFF7505ED:0xFF332B39,on?PixelStyle.PURPLE:PixelStyle.LINE);int knob=tx+2+Math.round(value*10);g.fill(knob,c.y+15,knob+7,c.y+21,MenuEffects.mix(PixelStyle.MUTED,PixelStyle.GOLD,value));}int ex=c.x+c.w-17,ey=c.y+15;PixelStyle.pencil(g,ex,ey,hover?PixelStyle.WHITE:PixelStyle.MUTED);}if(cards.isEmpty())PixelStyle.center(g,"No matching mods",contentX+contentW/2,top+130,PixelStyle.MUTED);}
    /**
     * Odd sizes outline the centre cell. The preview checkerboard is cut into 6-unit tiles, with
     * the last ones trimmed to the width, and is rebuilt only when the width changes; the
     * crosshair preview uses the crosshair module's color and outline settings.
     */
    private void renderPixels(GuiGraphicsExtractor g){boolean[] pixels=config.profile().pixels;int n=pixelSize();if(pixelGrid==null||gridCell!=cell||pixelGridClassic!=UiTheme.classic()||!java.util.Arrays.equals(gridPixels,pixels)){pixelGridClassic=UiTheme.classic();var b=new PixelGeometry.Builder();for(int y=0;y<n;y++)for(int x=0;x<n;x++)b.box(x*cell,y*cell,cell,cell,pixels[y*n+x]?PixelStyle.GOLD:(x+y)%2==0?PixelStyle.SURFACE:PixelStyle.PANEL,PixelStyle.LINE);gridPixels=pixels.clone();gridCell=cell;pixelGrid=b.build(n*cell,n*cell);}pixelGrid.drawLayered(g,gridX,gridY);if(n%2==1)PixelStyle.box(g,gridX+n/2*cell,gridY+n/2*cell,cell,cell,0,0xFFEEEEEE);PixelStyle.center(g,n+" x "+n,contentX+161,top+46,PixelStyle.WHITE);int sx=contentX+234,sw=contentW-234;PixelStyle.text(g,"TRANSPARENT PREVIEW",sx,top+74,PixelStyle.MUTED);if(previewGrid==null||previewWidth!=sw){var b=new PixelGeometry.Builder();for(int y=0;y<66;y+=6)for(int x=0;x<sw;x+=6)b.rect(x,y,Math.min(6,sw-x),Math.min(6,66-y),((x+y)/6)%2==0?0xFF707070:0xFF909090);previewGrid=b.build(sw,66);previewWidth=sw;}previewGrid.drawLayered(g,sx,top+90);eu.velredex.client.hud.HudRenderer.pixelCrosshair(g,pixels,sx+sw/2,top+123,2,PixelStyle.color(config.state("crosshair").text("color")),config.state("crosshair").bool("outline"));PixelStyle.text(g,"LMB paint / RMB erase",gridX,gridY+n*cell+7,PixelStyle.MUTED);PixelStyle.text(g,n%2==1?"Center pixel outlined":"Even grid: center between pixels",gridX,gridY+n*cell+19,PixelStyle.MUTED);}
    /**
     * Row positions repeat initDetail's arithmetic so labels, swatch bars and number captions line
     * up with the widgets.
     */
    private void renderOptions(GuiGraphicsExtractor g){if(armorDetail()){armor.render(g);return;}if(bindingSpace()>0){PixelStyle.box(g,contentX-4,top+83,contentW+8,24,PixelStyle.PANEL,PixelStyle.LINE);PixelStyle.text(g,"Keybind",contentX+3,top+91,PixelStyle.MUTED);}ModuleSpec spec=Modules.get(selected);int extra=detailFooterSpace(),visible=Math.max(1,(ph-121-extra-bindingSpace())/25);for(int i=scroll;i<Math.min(visibleOptions(spec).size(),scroll+visible);i++){ModuleSpec.Option option=visibleOptions(spec).get(i);int y=top+84+bindingSpace()+(i-scroll)*25;PixelStyle.box(g,contentX-4,y-1,contentW+8,24,PixelStyle.PANEL,PixelStyle.LINE);PixelStyle.text(g,TextCache.trim(font,option.label(),contentW-(option.kind().equals("text")?244:154)),contentX+3,y+7,PixelStyle.MUTED);if(option.kind().equals("color")){int c=Colors.parse(config.state(selected).text(option.key()));g.fill(contentX+contentW-136,y+3,contentX+contentW-132,y+19,c);}if(option.kind().equals("number"))PixelStyle.center(g,numberCaption(option),contentX+contentW-69,y+7,PixelStyle.WHITE);}}
    /**
     * Chat reserves the keybind row only while peek is on and binds "peek_chat"; fullbright
     * reserves it only with use_keybind; hide_armor never does.
     */
    private boolean armorDetail(){return page.equals("detail")&&selected.equals("hide_armor");}private int bindingSpace(){if(selected.equals("chat"))return config.state("chat").bool("peek")?25:0;return !armorDetail()&&PixoKeys.has(selected)&&(!selected.equals("fullbright")||config.state(selected).bool("use_keybind"))?25:0;}private String detailBinding(){return selected.equals("chat")?"peek_chat":selected;}
    /**
     * Each wheel event moves one row, whatever its size; refreshCards or init clamps the result.
     * Color and settings pages swallow scrolling.
     */
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){if(closing!=0)return true;if(page.equals("inbox")){inbox.scroll(vertical);return true;}if(page.equals("friends")){friends.scroll(vertical);return true;}if(page.equals("locker")){locker.scroll(vertical);return true;}if(page.equals("color")||page.equals("settings"))return true;if(liveEditor()){if(editor.scroll(x,y,vertical))return true;return super.mouseScrolled(x,y,horizontal,vertical);}scroll+=vertical>0?-1:1; if(page.equals("mods"))refreshCards();else rebuildWidgets();return true;}
    /**
     * While binding, Escape (256) cancels and Backspace (259) or Delete (261) clears the bind to
     * unknown. Enter (257 or 335) in the friend search submits it. Escape otherwise closes to a
     * return screen, leaves detail to its parent, or steps back one page.
     */
    @Override public boolean keyPressed(KeyEvent event){int key=event.key(),code=event.scancode(),m=event.modifiers();if(armorDetail())armor.shift(event.hasShiftDown());if(closing!=0)return true;if(!binding.isEmpty()){if(key!=256)PixoKeys.bind(binding,key==259||key==261?InputConstants.UNKNOWN:InputConstants.getKey(event));binding="";rebuildWidgets();return true;}if(page.equals("friends")&&friends.search()!=null&&getFocused()==friends.search()&&(key==257||key==335)){friends.submit();return true;}if(PixoKeys.matches("menu",key,code)){onClose();return true;}if(liveEditor()&&editor.key(key,m,InputConstants.getKey(event).getDisplayName().getString()))return true;if(key==256&&returnScreen!=null){onClose();return true;}if(key==256&&!page.equals("home")&&!page.equals("hud")){if(page.equals("detail")&&detailParent!=null){backFromDetail();return true;}navigate(page.equals("pixels")||page.equals("color")?"detail":page.equals("detail")?detailBack:"home");return true;}return super.keyPressed(event);}
    /**
     * Shift is also tracked on release, so the armor editor notices when it lets go.
     */
    @Override public boolean keyReleased(KeyEvent event){int key=event.key(),code=event.scancode(),m=event.modifiers();if(armorDetail())armor.shift(event.hasShiftDown());if(liveEditor()&&closing==0&&editor.keyReleased(key))return true;return super.keyReleased(event);}
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Left empty because the render method draws its own dim layer, which fades with the panel.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g,int x,int y,float tick){}
    /**
     * Repeated calls are ignored. With animations on it only starts the exit fade, and tick
     * finishes later; without them it closes at once.
     */
    @Override public void onClose(){if(closing!=0)return;armor.release();UiSounds.close();if(MenuEffects.animated()){closing=System.nanoTime();menuMotion.update(false,closing,true);exitDrawn=false;editor.release();}else finishClose();}
    /**
     * Destination order: return screen, then the inbox's parent, then the title screen when there
     * is no world; otherwise null, which goes back to the game.
     */
    private void finishClose(){closing=0;if(page.equals("hud"))page="home";minecraft.gui.setScreen(returnScreen!=null?returnScreen:page.equals("inbox")&&detailParent!=null?detailParent:minecraft.level==null?new PixoTitleScreen():null);}
    /**
     * Rebuilds the music options when the library list changes. Account pages rebuild when the
     * account revision or the friends query changes, and focus and cursor are kept in the friend
     * search and gift message fields. A drawn exit frame finishes the close.
     */
    @Override public void tick(){if(page.equals("detail")&&selected.equals("menu_music")&&musicEntries!=null&&musicEntries!=MusicLibrary.entries())rebuildWidgets(); long revision=AccountService.revision();if((page.equals("locker")||page.equals("friends")||page.equals("inbox")||page.equals("gift"))&&(accountRevision!=revision||page.equals("friends")&&!friendQuery.equals(friends.query()))){boolean typing=page.equals("friends")&&friends.search()!=null&&getFocused()==friends.search();int friendCursor=typing?friends.search().getCursorPosition():0;boolean giftTyping=page.equals("gift")&&gift.messageField()!=null&&getFocused()==gift.messageField();int giftCursor=giftTyping?gift.messageField().getCursorPosition():0;accountRevision=revision;friendQuery=friends.query();rebuildWidgets();if(typing&&friends.search()!=null){setFocused(friends.search());friends.search().setFocused(true);friends.search().moveCursorTo(friendCursor,false);}if(giftTyping&&gift.messageField()!=null){setFocused(gift.messageField());gift.messageField().setFocused(true);gift.messageField().moveCursorTo(giftCursor,false);}}if(closing!=0&&exitDrawn)finishClose();}
    /**
     * Releases any armor drag and saves in the background on every removal, including when another
     * screen replaces this one.
     */
    @Override public void removed(){armor.release();PixoClient.saveAsync(null);}
    private final PixoPlusView plusView=new PixoPlusView();

    private final ArmorSettingsScreen armor = new ArmorSettingsScreen();
}
