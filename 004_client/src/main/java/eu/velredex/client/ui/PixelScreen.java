/*
 * Runs the client's modal menu as one screen whose string `page` decides which widgets init()
 * builds and which drawing branch extractRenderState() takes. navigate() and history() switch
 * pages, keep back/forward stacks and remember each page's scroll row, then rebuild every widget
 * from current config. Mouse events come in window coordinates and are divided by uiScale, shifted
 * by panelOffset and, inside the content column, by contentOffset, so they match where widgets
 * were laid out and drawn. The "home" and "hud" pages show the live HUD editor instead of the
 * window. Closing starts an exit animation, and tick() switches screens only after a frame with
 * zero motion has been drawn.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.chat.ChatSettingsScreen;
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
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.NameEffects;
import eu.velredex.fabric.SdlInput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The static factories (from, colorEditor, gift, inbox, moduleSettings) return a screen already
 * set to a page and holding the screen to go back to. The two constructors start with neither
 * returnScreen nor detailParent, so back() and finishClose() fall through to in-screen pages or
 * the title/game.
 */
public final class PixelScreen extends Screen {
    public boolean isFriendsPage() {
        return page.equals("friends");
    }

    /**
     * Fetched once, but profile() is called again at each use, so switching profiles in
     * initProfiles is seen by every later lambda and render pass.
     */
    private final ClientConfig config = PixoClient.config();
    /**
     * selected is the module id used by the detail, pixels and color pages. binding holds the key
     * id waiting for the next key or mouse press, and is empty when nothing is being bound. A
     * non-empty status replaces the default footer text.
     */
    private String page = "home", selected = "", category = "All", query = "", status = "", binding = "";
    /**
     * pw and ph are fixed at 600x340 in init(), and every row count below is derived from ph.
     * scroll counts rows or cards-rows, not pixels. gridX, gridY and cell place the Pixel Studio
     * grid.
     */
    private int left, top, pw, ph, contentX, contentW, scroll = 0, gridX, gridY, cell;
    private EditBox input;
    private int settingsGroup;
    private final Map<String, AnimatedValue> detailAnimations = new HashMap<>();
    /**
     * Keyed by selected plus option key, so the same option key in two modules gets its own toggle
     * animation. Entries are created on demand and never removed.
     */
    private AnimatedValue detailAnimation(String key) {
        return detailAnimations.computeIfAbsent(selected + ":" + key, value -> new eu.velredex.client.hud.AnimatedValue());
    }
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    /**
     * The scrollbar sits 10 px inside the panel's right edge. Dragging it writes scroll and then
     * either recomputes the card rectangles only (mods page) or rebuilds every widget, since other
     * pages create their rows as widgets.
     */
    private void scrollRange(int y, int viewportHeight, int total, int visible) {
        scrollbar.configure(left + pw - 10, y, viewportHeight, total, visible, scroll,
                value -> { scroll = value; if (page.equals("mods")) refreshCards(); else rebuildWidgets(); });
    }

    /**
     * Non-null only for screens made by colorEditor. Apply and Cancel then hand the value to this
     * callback and return to returnScreen, instead of writing colorKey on the selected module and
     * going back to the detail page.
     */
    private Consumer<String> customColorApply;
    /**
     * Seeds the color page from the original string: chroma strings take their period from the
     * first chroma setting, and everything else starts with a period of 5 seconds. Hue, saturation
     * and value come from the parsed colour either way.
     */
    public static PixelScreen colorEditor(Screen back, String original, Consumer<String> apply) {
        PixelScreen screen = from(back, "color");
        screen.customColorApply = apply;
        screen.chroma = Colors.isChroma(original);
        screen.chromaPeriod = screen.chroma ? Colors.chromaSettings(original)[0] : 5f;
        float[] hsv = Colors.hsv(Colors.parse(original));
        screen.hue = hsv[0]; screen.saturation = hsv[1]; screen.value = hsv[2];
        return screen;
    }

    /**
     * Option key that Apply writes when customColorApply is null. It is set by openColor just
     * before navigating to "color".
     */
    private String colorKey = "";
    private float hue, saturation, value;
    /**
     * syncingColor is true only while syncRgb rewrites the three RGB fields. Their responders
     * check it and return early, so a programmatic update is not parsed back and fed into pick()
     * again.
     */
    private boolean colorDragging, hueDragging, chroma, syncingColor;
    private float chromaPeriod = 5f;
    private final EditBox[] rgbFields = new EditBox[3];
    private EditBox periodField;
    private int colorX, colorY;
    /**
     * closing is the nanoTime at which the exit animation began, and 0 while open. contentChanged
     * is the nanoTime of the last in-window content switch. A value of 0 makes contentProgress()
     * return 1 at once, because the elapsed time is then huge.
     */
    private long closing, contentChanged;
    private boolean exitDrawn;

    /**
     * A chroma value is built from the period, saturation and value only, so hue is not part of
     * it. Otherwise the current HSV is converted to RGB and written as hex.
     */
    private String colorValue() {
        return chroma ? Colors.chroma(chromaPeriod, saturation, value) : Colors.hex(pickedColor());
    }

    /**
     * The period is only overwritten when the stored value is chroma, so loading a plain colour
     * keeps the last period. pick() then refreshes HSV, the hex field and the RGB fields.
     */
    private void loadColor(String value) {
        chroma = Colors.isChroma(value);
        if (chroma) chromaPeriod = Colors.chromaSettings(value)[0];
        pick(Colors.parse(value));
    }

    /**
     * Splits the packed RGB into channels: subtraction binds tighter than the shift, so the shift
     * is 16, 8 and 0 for fields 0, 1 and 2. For example 0x3366CC fills the fields with 51, 102 and
     * 204. Null fields are skipped because the array is cleared before initColor recreates them.
     */
    private void syncRgb() {
        syncingColor = true;
        int rgb = pickedColor();
        for (int i = 0; i < 3; i++) {
            if (rgbFields[i] != null) rgbFields[i].setValue(Integer.toString((rgb >> 16 - i * 8) & 0xff));
        }
        syncingColor = false;
    }
    /**
     * Drives the whole-panel fade and slide. Its value, called motion below, scales the backdrop
     * alpha, the UI opacity and panelOffset.
     */
    private final Transition menuMotion = new Transition(180);
    private float panelOffset, contentOffset;
    public boolean isClosing() { return closing != 0; }
    /**
     * Linear over 140 ms (140,000,000 ns) since contentChanged and then eased, so 70 ms after a
     * switch the input is 0.5. With animations off the content is always fully shown.
     */
    private float contentProgress() {
        return !MenuEffects.animated() ? 1f : Transition.easeOut(Math.min(1f, (System.nanoTime() - contentChanged) / 140_000_000f));
    }
    private Screen returnScreen;

    /**
     * The returnScreen set here takes priority in back(), Escape handling and finishClose(), so
     * any close goes straight back to it.
     */
    public static PixelScreen from(Screen returnScreen, String page) {
        PixelScreen screen = new PixelScreen(page);
        screen.returnScreen = returnScreen;
        return screen;
    }

    /**
     * Calls the no-arg constructor first for the title, then overrides the default "home" page.
     */
    public PixelScreen(String page) { this(); this.page = page; }

    /**
     * Makes an existing instance ready to be shown again. The "hud" page falls back to "home", and
     * clearing closing and exitDrawn stops tick() from finishing a previous close on the first
     * frame.
     */
    public void prepareOpen() {
        editor.resetSelectionMode();
        if (page.equals("hud")) page = "home";
        closing = 0;
        exitDrawn = false;
    }

    /**
     * Returns the registered toggle so callers can chain usingAnimation and enabledWhen onto it.
     */
    private PixelToggle toggle(int x, int y, int width, int height, String label, BooleanSupplier value, Runnable action) {
        return addRenderableWidget(new PixelToggle(x, y, width, height, label, value, action));
    }

    /**
     * Reads the option's current text from the selected module's state and loads it into the
     * picker the same way colorEditor does, then navigates so the color page opens with that
     * colour.
     */
    private void openColor(ModuleSpec.Option option) {
        colorKey = option.key();
        chroma = Colors.isChroma(config.state(selected).text(colorKey));
        chromaPeriod = chroma ? Colors.chromaSettings(config.state(selected).text(colorKey))[0] : 5f;
        float[] hsv = Colors.hsv(Colors.parse(config.state(selected).text(colorKey)));
        hue = hsv[0]; saturation = hsv[1]; value = hsv[2];
        navigate("color");
    }

    private int pickedColor() { return Colors.hsv(hue, saturation, value); }

    /**
     * Setting the hex field also fires its responder, which parses the hex back into HSV. syncRgb
     * then brings the RGB fields in line. Both widgets may be absent when no color page has been
     * built.
     */
    private void pick(int rgb) {
        float[] hsv = Colors.hsv(rgb);
        hue = hsv[0]; saturation = hsv[1]; value = hsv[2];
        if (input != null) input.setValue(Colors.hex(rgb));
        syncRgb();
    }

    public PixelScreen() { super(Component.literal("Velredex Client")); }

    /**
     * Rectangle of one module card on the mods page. Cards are not widgets: refreshCards
     * recomputes them, renderCards draws them, and mouseClicked hit-tests them by hand.
     */
    private record Card(ModuleSpec spec, int x, int y, int w, int h) {}
    private final List<Card> cards = new ArrayList<>();
    private final HudEditor editor = new HudEditor();
    private final LockerView locker = new LockerView();
    private final ArmorSettingsScreen armor = new ArmorSettingsScreen();
    /**
     * Only the "hide_armor" module's detail page swaps the generic option rows for the
     * ArmorSettingsScreen view.
     */
    private boolean armorDetail() { return page.equals("detail") && selected.equals("hide_armor"); }
    private final FriendsView friends = new FriendsView();
    private final InboxView inbox = new InboxView();
    /**
     * Set only by the gift() factory. init, render and tick dereference it whenever page is
     * "gift".
     */
    private GiftView gift;
    /**
     * Last AccountService revision seen by tick(). A change rebuilds the account-backed pages
     * (locker, friends, inbox, gift).
     */
    private long accountRevision;
    /**
     * Opens on the "gift" page. detailParent becomes both the target of the view's back action and
     * the screen finishClose() returns to.
     */
    public static PixelScreen gift(Screen parent, String key) {
        PixelScreen screen = new PixelScreen("gift");
        screen.detailParent = parent;
        screen.gift = new GiftView(key);
        return screen;
    }
    public static PixelScreen inbox(Screen parent) {
        PixelScreen screen = new PixelScreen("inbox");
        screen.detailParent = parent;
        return screen;
    }
    private String friendQuery = "";
    /**
     * Page the detail view goes back to when there is no detailParent. editModule sets it to the
     * page the module was opened from.
     */
    private String detailBack = "mods";
    private Screen detailParent;
    /**
     * painting is true from a press on the pixel grid until any mouse release. paintValue is true
     * for painting and false for erasing with the right button.
     */
    private boolean painting, paintValue;

    /**
     * Opens a module's detail page directly. backFromDetail then leaves to the given screen rather
     * than to an in-screen page.
     */
    public static PixelScreen moduleSettings(String id, Screen back) {
        PixelScreen screen = new PixelScreen("detail");
        screen.selected = id;
        screen.detailParent = back;
        return screen;
    }
    /**
     * With a parent screen the whole menu is replaced by it; otherwise navigation stays inside
     * this screen.
     */
    private void backFromDetail() {
        if (detailParent != null) minecraft.gui.setScreen(detailParent);
        else navigate(detailBack);
    }
    /**
     * -1 means no previous sample in the current stroke, so the first paint() call colours only
     * the cell under the cursor.
     */
    private int lastPixelX = -1, lastPixelY = -1;
    /**
     * Ratio between window GUI coordinates and the modal's layout coordinates. It comes from
     * ModalMetrics in init(), and every incoming mouse position is divided by it.
     */
    private float uiScale = 1f;
    /**
     * Card id under the cursor and the time it became so. A card's tooltip appears once the same
     * id has stayed hovered for more than 550 ms.
     */
    private String hovered = "";
    private long hoverSince;
    private final PixoPlusView plusView = new PixoPlusView();
    /**
     * Wrapped tooltip lines are cached by description text and TextCache generation, so wrapping
     * runs only when either changes.
     */
    private String tooltipDescription;
    private long tooltipFontGeneration = -1;
    private List<FormattedCharSequence> tooltipLines = java.util.List.of();
    private int tooltipWidth;
    /**
     * Position of the first toolbar button, on the home page or in the HUD editor. It is used to
     * place the "Multi-select" hint.
     */
    private int toolbarX, toolbarY;
    /**
     * Knob position per module id between 0 and 1, eased toward the enabled state in renderCards.
     * switchFrame holds the previous frame's time, and 0 means no frame has been drawn yet.
     */
    private final Map<String, Float> switches = new HashMap<>();
    private long switchFrame;
    /**
     * navigate() stores the outgoing page's scroll here and restores the incoming page's value,
     * defaulting to 0.
     */
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private record NumberCaption(double value, String text) {}
    private final Map<String, NumberCaption> numberCaptions = new HashMap<>();
    /**
     * Caches the formatted value per option key and compares raw double bits, so only an exactly
     * equal value reuses the text. The value is formatted with two decimals, then a trailing run
     * of zeros and a bare dot are stripped: 1.50 becomes "1.5", 10.00 becomes "10" and 0.25 stays
     * as it is.
     */
    private String numberCaption(ModuleSpec.Option option) {
        double value = config.state(selected).number(option.key());
        NumberCaption cached = numberCaptions.get(option.key());
        if (cached != null && Double.doubleToLongBits(cached.value()) == Double.doubleToLongBits(value)) {
            return cached.text();
        }
        String text = String.format(java.util.Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        numberCaptions.put(option.key(), new NumberCaption(value, text));
        return text;
    }
    private void button(int x, int y, int width, int height, String text, boolean accent, Runnable action) {
        addRenderableWidget(new PixelButton(x, y, width, height, text, accent, action));
    }
    /**
     * A history entry pairs page with selected, so going back into a detail page restores which
     * module it showed. traversing stops navigate() from recording a new entry while history()
     * replays one.
     */
    private record Visit(String page, String selected) {}
    private final Deque<Visit> backPages = new ArrayDeque<>();
    private final Deque<Visit> forwardPages = new ArrayDeque<>();
    private boolean traversing;

    /**
     * Cache keys for filtered(). They start null, so the first call always computes the list.
     */
    private String filteredQuery;
    private String filteredCategory;
    private List<ModuleSpec> filteredModules;
    /**
     * Cache for freelook and screenshot options, keyed by spec identity and the flag that decides
     * filtering. musicEntries and musicOptions do the same for menu_music, keyed by the
     * MusicLibrary list instance.
     */
    private ModuleSpec optionSpec;
    private boolean optionAnimation;
    private List<ModuleSpec.Option> optionCache;
    private List<MusicLibrary.Entry> musicEntries;
    private List<ModuleSpec.Option> musicOptions;

    /**
     * Pushes the current visit onto the opposite stack, pops the target and restores its selected
     * module before navigating. With nothing to go back to it falls through to back(); with
     * nothing to go forward to it does nothing.
     */
    public void history(boolean forward) {
        Deque<Visit> from = forward ? forwardPages : backPages;
        Deque<Visit> to = forward ? backPages : forwardPages;
        if (from.isEmpty()) { if (!forward) back(); return; }
        to.push(new Visit(page, selected)); Visit next = from.pop(); selected = next.selected(); traversing = true;
        try { navigate(next.page()); } finally { traversing = false; }
    }

    /**
     * Checks run in order. A return screen always wins. Then the locker walks history while any
     * remains, detail pages use their own back target, and a gift or inbox opened from another
     * screen closes. Pixels and color go back to detail, home and hud close the menu, and every
     * other page goes home.
     */
    private void back() {
        if (returnScreen != null) onClose();
        else if (page.equals("locker") && !backPages.isEmpty()) history(false);
        else if (page.equals("detail")) backFromDetail();
        else if ((page.equals("inbox") || page.equals("gift")) && detailParent != null) onClose();
        else if (page.equals("pixels") || page.equals("color")) navigate("detail");
        else if (page.equals("home") || page.equals("hud")) onClose(); else navigate("home");
    }

    /**
     * Records history only for a real page change outside history() replay, keeps at most 64 back
     * entries and drops the forward stack on a new branch. It releases drag state in the subviews,
     * then either restarts the panel animation (moving into, out of or within the live editor) or
     * only the content fade. Scroll is stored under the old page name before page is reassigned;
     * swapping those lines would file it under the new page. Finally it clears status and rebuilds
     * all widgets.
     */
    private void navigate(String next) {
        if (!traversing && !page.equals(next)) {
            backPages.push(new Visit(page, selected));
            if (backPages.size() > 64) backPages.removeLast();
            forwardPages.clear();
        }
        if (!page.equals(next)) UiSounds.tab();
        editor.release(); locker.release(); friends.release(); armor.release();
        if (!(next.equals("home") || next.equals("hud"))) editor.resetSelectionMode();
        if (liveEditor() || next.equals("home") || next.equals("hud")) {
            menuMotion.reset(); menuMotion.update(true, System.nanoTime(), MenuEffects.animated()); contentChanged = 0;
        } else contentChanged = System.nanoTime();
        scrollPositions.put(page, scroll);
        page = next;
        scroll = scrollPositions.getOrDefault(next, 0);
        status = "";
        rebuildWidgets();
    }

    /**
     * Runs when the screen is shown: clears any exit state, restarts the panel animation from the
     * beginning and plays the open sound.
     */
    @Override public void added() {
        closing = 0; exitDrawn = false; menuMotion.reset(); menuMotion.update(true, System.nanoTime(), MenuEffects.animated());
        UiSounds.open();
    }

    /**
     * Lays out the page from scratch on every rebuild. width and height are replaced by the
     * metrics values, so all layout below is in the modal's scaled space, not the window's.
     */
    @Override protected void init() {
        editor.release();
        int rawW = minecraft.getWindow().getGuiScaledWidth(), rawH = minecraft.getWindow().getGuiScaledHeight();
        ModalMetrics metrics = ModalMetrics.of(rawW, rawH);
        uiScale = metrics.scale();
        width = metrics.width();
        height = metrics.height();
        pw = 600; ph = 340; left = metrics.left(); top = metrics.top();
        contentX = left + 110; contentW = pw - 136;
        // Clears the scrollbar range so a page that sets none does not keep the previous page's
        // range.
        scrollRange(0, 0, 0, 0);
        cards.clear(); input = null;
        // The home page has its own centred layout and returns early, so it gets no side tabs,
        // close button or page switch.
        if (page.equals("home")) {
            int cx = width / 2, cy = height / 2;
            button(cx - 120, cy - 12, 240, 24, "MOD MENU", true, () -> navigate("mods"));
            button(cx - 120, cy + 20, 156, 22, "Locker", false, () -> navigate("locker"));
            String[] utilities = {"profiles", "inbox", "friends"};
            PixelIconButton.Icon[] icons = {
                    PixelIconButton.Icon.PROFILES,
                    PixelIconButton.Icon.MAIL,
                    PixelIconButton.Icon.FRIENDS};
            String[] labels = {"Settings profiles", "Inbox", "Friends"};
            // The three icon buttons sit at cx+42, cx+70 and cx+98. Each is 22 px wide, so the
            // last ends at cx+120, which lines up with the right edge of the 240 px "MOD MENU"
            // button.
            for (int i = 0; i < 3; i++) {
                // Copied into a per-iteration local so each lambda captures its own destination.
                // The inbox opens as a separate screen with this one as its parent, and the other
                // two are in-screen pages.
                String destination = utilities[i];
                addRenderableWidget(new PixelIconButton(
                        cx + 42 + i * 28, cy + 20, 22, 22, labels[i], icons[i],
                        () -> { if (destination.equals("inbox")) minecraft.gui.setScreen(PixelScreen.inbox(this)); else navigate(destination); }));
            }
            toolbarX = cx - 120; toolbarY = cy + 44;
            return;
        }
        // The HUD editor page only shows its toolbar and skips the window chrome.
        if (page.equals("hud")) { initEditorToolbar(); return; }
        // Account pages get no side tabs. Because the Pixo+ button depends on tabs.length, they
        // lose that button too.
        String[] tabs = page.equals("locker") || page.equals("friends") || page.equals("inbox") || page.equals("gift")
                ? new String[0]
                : new String[] { "mods", "settings", "profiles", "locker", "hud" };
        for (int i = 0; i < tabs.length; i++) {
            String tab = tabs[i];
            // Side tabs are stacked 30 px apart from top+65. The current page's tab is drawn as
            // the accent button, and the icon is set on the widget just added, which is the last
            // child.
            int y = top + 65 + i * 30;
            button(left + 10, y, 84, 22, switch (tab) {
                case "mods" -> "Mods";
                case "settings" -> "Settings";
                case "profiles" -> "Profiles";
                case "locker" -> "Locker";
                case "hud" -> "HUD Editor";
                default -> "Settings";
            }, page.equals(tab), () -> navigate(tab));
            ((PixelButton) children().get(children().size() - 1)).icon(tab.equals("mods") ? "velredex_menu" : tab);
        }
        // The action re-checks entitlement, and the button is also deactivated without it, so the
        // Pixo+ page cannot be reached without NameEffects.entitled().
        if (tabs.length > 0) {
            PixelButton plus = addRenderableWidget(new PixelButton(left + 10, top + 308, 84, 22, "Pixo+", page.equals("pixo+"), () -> { if (NameEffects.entitled()) navigate("pixo+"); }).icon("pixo_plus"));
            plus.active = NameEffects.entitled();
        }
        // Close button in the window corner. It runs back() rather than onClose(), so it steps
        // back through pages.
        addRenderableWidget(new PixelIconButton(left + pw - 33, top + 10, 20, 20, "Back", PixelIconButton.Icon.CLOSE, this::back));
        // Dispatches the page-specific layout. The subviews take addRenderableWidget and
        // rebuildWidgets so their widgets live in this screen's children and they can request a
        // full rebuild.
        switch (page) {
            case "mods" -> initMods();
            case "detail" -> initDetail();
            case "pixels" -> initPixels();
            case "profiles" -> initProfiles();
            case "settings" -> initSettings();
            case "color" -> initColor();
            case "pixo+" -> plusView.init(contentX, top, contentW, this::addRenderableWidget, this::rebuildWidgets);
            case "locker" -> locker.init(left, top, contentX, contentW, this::addRenderableWidget, this::rebuildWidgets, () -> { contentChanged = System.nanoTime(); UiSounds.tab(); }, () -> navigate("mods"), () -> editModule("icons"));
            case "friends" -> friends.init(left, top, contentX, contentW, this::addRenderableWidget, this::rebuildWidgets, () -> navigate("home"));
            case "inbox" -> inbox.init(left, top, contentX, contentW, this::addRenderableWidget, this::rebuildWidgets, this::onClose);
            case "gift" -> gift.init(left, top, contentX, contentW, this::addRenderableWidget, this::rebuildWidgets, () -> minecraft.gui.setScreen(detailParent));
        }
    }

    private boolean liveEditor() { return page.equals("home") || page.equals("hud"); }

    /**
     * Tries five toolbar positions in order: bottom centre, bottom left, bottom right, top centre,
     * top left. It takes the first whose 316x35 area, starting 15 px above the buttons, does not
     * overlap any HUD element's bounds widened by 10 px. The area is scaled by uiScale before the
     * comparison. If all five overlap, the initial bottom-centre values are kept.
     */
    private void initEditorToolbar() {
        int x = width / 2 - 158, y = height - 32;
        int[][] candidates = {{width / 2 - 158, height - 32}, {12, height - 32}, {width - 328, height - 32},
                {width / 2 - 158, 28}, {12, 28}};
        for (int[] candidate : candidates) {
            double qx = candidate[0] * uiScale, qy = (candidate[1] - 15) * uiScale;
            double qw = 316 * uiScale, qh = 35 * uiScale;
            boolean covered = eu.velredex.client.hud.HudRenderer.bounds().stream().anyMatch(m -> qx < m.x() + m.w() + 10
                    && qx + qw > m.x() - 10 && qy < m.y() + m.h() + 10 && qy + qh > m.y() - 10);
            if (!covered) { x = candidate[0]; y = candidate[1]; break; }
        }
        toolbarX = x; toolbarY = y;
        // Button widths 70, 100, 62 and 66 with 6 px gaps end at x+316, the same width used by the
        // overlap test above.
        button(x, y, 70, 20, "Done", true, () -> navigate("home"));
        button(x + 76, y, 100, 20, "Snap: " + (config.profile().snap ? "ON" : "OFF"), config.profile().snap, () -> { config.profile().snap = !config.profile().snap; rebuildWidgets(); });
        button(x + 182, y, 62, 20, "Undo", false, editor::undo);
        button(x + 250, y, 66, 20, "Mods", false, () -> navigate("mods"));
    }

    /**
     * Clearing detailParent makes backFromDetail return to the page this was called from instead
     * of leaving the screen.
     */
    private void editModule(String id) { selected = id; detailParent = null; detailBack = page; navigate("detail"); }

    private void initMods() {
        // Search box, rebuilt each time with the remembered query so it survives rebuilds.
        input = new EditBox(font, contentX, top + 43, contentW - 30, 20, Component.literal("Search mods"));
        input.setHint(Component.literal("Search mods..."));
        input.setValue(query);
        // Cards are not widgets, so a query change only recomputes card rectangles, and the search
        // box stays in place. Scroll resets to the first row because the result count changes.
        input.setResponder(value -> { query = value; scroll = 0; refreshCards(); });
        addRenderableWidget(input);
        // Setting an empty value fires the responder above, which clears the query and refreshes
        // the cards.
        addRenderableWidget(new PixelIconButton(contentX + contentW - 20, top + 43, 20, 20, "Clear search", () -> { input.setValue(""); input.setFocused(true); }));
        String[] categories = {"All", "HUD", "Visual", "Movement", "World", "Utility"};
        int categoryWidth = contentW - 15;
        for (int i = 0; i < categories.length; i++) {
            String value = categories[i];
            // Splits contentW-15 into six integer slices and adds 3 px per index as a gap. With
            // contentW 464 the first button spans 0..74 and the second 77..152, and the last ends
            // at 449+15 = 464, the full content width.
            int x1 = contentX + i * categoryWidth / categories.length + i * 3;
            int x2 = contentX + (i + 1) * categoryWidth / categories.length + i * 3;
            button(x1, top + 70, x2 - x1, 20, value, category.equals(value), () -> { category = value; scroll = 0; rebuildWidgets(); });
        }
        refreshCards();
    }

    private List<ModuleSpec> filtered() {
        // Memoise on the exact inputs whose result feeds the grid.
        if (query.equals(filteredQuery) && category.equals(filteredCategory)) return filteredModules;
        // Excludes the "capes" module, keeps all modules for "All" and otherwise matches category
        // exactly. It then searches name plus description, lower-cased with the root locale, so an
        // empty query keeps every module. toList() returns an unmodifiable list, so callers must
        // not change it.
        filteredQuery = query;
        filteredCategory = category;
        String search = query.toLowerCase(Locale.ROOT);
        return filteredModules = Modules.ALL.stream()
                .filter(spec -> !spec.id().equals("capes"))
                .filter(spec -> category.equals("All") || category.equals(spec.category()))
                .filter(spec -> (spec.name() + " " + spec.description()).toLowerCase(Locale.ROOT).contains(search)).toList();
    }

    /**
     * Two columns of 36 px cards, 43 px apart. With ph 340 and contentW 464 that gives 5 visible
     * rows of 228 px cards. For 13 modules there are 7 rows, so scroll is clamped to 0..2 and
     * scroll 2 shows modules 4 to 12. The clamp also absorbs mouse-wheel steps past either end.
     */
    private void refreshCards() {
        cards.clear();
        List<ModuleSpec> modules = filtered();
        int columns = 2;
        int cardWidth = (contentW - 8) / columns;
        int visibleRows = Math.max(1, (ph - 125) / 43);
        int totalRows = (modules.size() + columns - 1) / columns;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, totalRows - visibleRows)));
        scrollRange(top + 100, visibleRows * 43 - 7, totalRows, visibleRows);
        int first = scroll * columns;
        for (int i = first; i < Math.min(modules.size(), first + visibleRows * columns); i++) {
            int local = i - first;
            cards.add(new Card(modules.get(i), contentX + (local % columns) * (cardWidth + 8), top + 100 + (local / columns) * 43, cardWidth, 36));
        }
    }

    /**
     * For menu_music, the static song options named in MenuSelection.SONGS are replaced by one
     * boolean option per MusicLibrary entry, each defaulting to true. The list is rebuilt only
     * when entries() returns a different list instance, and tick() compares the same identity to
     * trigger a rebuild. Only freelook and screenshot are filtered; every other module gets
     * spec.options() unchanged.
     */
    private List<ModuleSpec.Option> visibleOptions(ModuleSpec spec) {
        if (spec.id().equals("menu_music")) {
            List<MusicLibrary.Entry> songs = MusicLibrary.entries();
            if (musicOptions == null || musicEntries != songs) {
                musicEntries = songs;
                java.util.ArrayList<ModuleSpec.Option> list = new java.util.ArrayList<>();
                for (ModuleSpec.Option option : spec.options()) if (!MenuSelection.SONGS.contains(option.key())) list.add(option);
                for (MusicLibrary.Entry song : songs) list.add(ModuleSpec.Option.bool(song.id(), song.title(), true));
                musicOptions = List.copyOf(list);
            }
            return musicOptions;
        }
        boolean freelook = spec.id().equals("freelook");
        if (!freelook && !spec.id().equals("screenshot")) return spec.options();
        // Freelook drops "transition_" options while its animation option is off. The screenshot
        // module drops "scroll_animation" unless its gallery view is "Scroll".
        boolean animated = freelook ? config.state("freelook").bool("animation")
                : config.state("screenshot").text("gallery_view").equals("Scroll");
        // Stable instance while state is unchanged.
        if (optionSpec == spec && optionAnimation == animated) return optionCache;
        optionSpec = spec;
        optionAnimation = animated;
        return optionCache = spec.options().stream()
                .filter(option -> animated || (freelook ? !option.key().startsWith("transition_")
                        : !option.key().equals("scroll_animation")))
                .toList();
    }

    /**
     * Modules driven by held keys get a description that includes the current key label, so it
     * follows rebinding. Freelook's wording also follows its toggle setting.
     */
    private String description(ModuleSpec spec) {
        if (spec.id().equals("emotes")) return "Hold " + PixoKeys.label("emotes") + " to choose an emote. Assign slots in Locker > Emotes.";
        if (spec.id().equals("snaplook")) return "Hold " + PixoKeys.label("snaplook") + " for the selected view. Release to return.";
        if (spec.id().equals("zoom")) return "Hold " + PixoKeys.label("zoom") + " to zoom. Scroll to change magnification.";
        if (spec.id().equals("freelook")) return (config.state("freelook").bool("toggle") ? "Press " : "Hold ") + PixoKeys.label("freelook") + " to orbit the camera.";
        return spec.description();
    }

    /**
     * Builds the detail page: back, enabled toggle and reset at the top, an optional keybind row,
     * then one row of widgets per visible option, 25 px apart. Special modules add a footer button
     * at top+ph-54, which detailFooterSpace reserves room for.
     */
    private void initDetail() {
        ModuleSpec spec = Modules.get(selected);
        ClientConfig.State state = config.state(selected);
        button(contentX, top + 42, 70, 20, "< Back", false, this::backFromDetail);
        // Flips the module state object itself, then PixoClient.apply() pushes the change to the
        // running client.
        toggle(contentX + 76, top + 42, 104, 20, "Enabled", () -> state.enabled, () -> { state.enabled = !state.enabled; PixoClient.apply(); });
        // Reset restores the module's defaults and re-applies key bindings from the profile. It
        // cancels any pending bind, returns to the first row, applies and saves in the background,
        // then rebuilds so every row shows the reset values.
        button(contentX + contentW - 68, top + 42, 68, 20, "Reset", false, () -> {
            config.resetModule(selected); PixoKeys.applyProfile(); binding = ""; scroll = 0; PixoClient.apply(); PixoClient.saveAsync(null); rebuildWidgets();
        });
        if (armorDetail()) {
            // With ph 340 the armor view gets (340-121)/25 = 8 rows. Its bind callback marks this
            // module as binding, and the next key or mouse press is captured.
            int rows = Math.max(1, (ph - 121) / 25);
            scroll = Math.max(0, Math.min(scroll, Math.max(0, armor.rowCount() - rows)));
            scrollRange(top + 84, rows * 25 - 3, armor.rowCount(), rows);
            armor.init(contentX, top + 84, contentW, rows * 25, scroll, binding.equals(selected), this::addRenderableWidget, this::rebuildWidgets, () -> { binding = selected; rebuildWidgets(); });
            return;
        }
        // Only shown when bindingSpace() reserves the row. Clicking it arms binding, and the label
        // switches to a prompt until mouseClicked or keyPressed stores the next input.
        if (bindingSpace() > 0) button(contentX + contentW - 138, top + 84, 138, 22, binding.equals(detailBinding()) ? "Press a key..." : PixoKeys.label(detailBinding()), false, () -> { binding = detailBinding(); rebuildWidgets(); });
        if (spec.hud()) button(contentX + 188, top + 42, Math.min(116, contentW - 262), 20, "Move on screen", false, () -> navigate("hud"));
        int footerSpace = detailFooterSpace();
        // Rows shrink by the footer (28) and keybind row (25): with both, (340-121-53)/25 = 6
        // rows, and with neither 8. The same formula is repeated in extractRenderState and
        // renderOptions, so widget rows and drawn row backgrounds stay aligned.
        int rows = Math.max(1, (ph - 121 - footerSpace - bindingSpace()) / 25);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visibleOptions(spec).size() - rows)));
        List<ModuleSpec.Option> options = visibleOptions(spec);
        scrollRange(top + 84 + bindingSpace(), rows * 25 - 3, options.size(), rows);
        for (int i = scroll; i < Math.min(options.size(), scroll + rows); i++) {
            ModuleSpec.Option option = options.get(i);
            int y = top + 84 + bindingSpace() + (i - scroll) * 25;
            int rightX = contentX + contentW - 138;
            if (option.kind().equals("text")) {
                // Each text option is checked against the placeholders the module allows. Invalid
                // text is tinted and not stored, so the state keeps its last valid value while the
                // footer lists the allowed placeholders.
                EditBox input = new EditBox(font, contentX + contentW - 228, y, 228, 22, Component.literal(option.label() + ". " + HudTemplates.hint(selected)));
                input.setMaxLength(96); input.setValue(state.text(option.key()));
                input.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(HudTemplates.hint(selected))));
                input.setResponder(value -> {
                    boolean valid = HudTemplates.valid(selected, value);
                    input.setTextColor(valid ? 0xffe0e0e0 : 0xffff7777);
                    if (valid) { state.set(option.key(), value); status = ""; }
                    else status = "Allowed placeholders: " + HudTemplates.hint(selected);
                });
                addRenderableWidget(input);
            } else if (option.kind().equals("number")) {
                // The value caption between these buttons is drawn by renderOptions, not by a
                // widget.
                button(rightX, y, 25, 22, "-", false, () -> changeNumber(option, -1));
                button(rightX + 113, y, 25, 22, "+", false, () -> changeNumber(option, 1));
            } else if (option.kind().equals("boolean")) {
                // Options in a MenuSelection group read and write through MenuSelection, and
                // canToggle can refuse a change, after which the group is normalized. Turning on
                // any fancy_gui option also enables that module. The chat peek, freelook animation
                // and fullbright use_keybind options change which rows exist, so they trigger a
                // rebuild. For fullbright, every option except use_keybind is disabled while the
                // module is off.
                toggle(rightX + 102, y, 36, 22, "",
                        () -> MenuSelection.keys(selected).contains(option.key()) ? MenuSelection.enabled(state, option.key()) : state.bool(option.key()),
                        () -> { if (!MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key())) return;
                            state.set(option.key(), MenuSelection.keys(selected).contains(option.key()) ? !MenuSelection.enabled(state, option.key()) : !state.bool(option.key())); if (!MenuSelection.keys(selected).isEmpty()) MenuSelection.normalize(config.profile()); if (selected.equals("fancy_gui") && state.bool(option.key())) state.enabled = true; PixoClient.apply(); if ((selected.equals("chat") && option.key().equals("peek")) || (selected.equals("freelook") && option.key().equals("animation")) || (selected.equals("fullbright") && option.key().equals("use_keybind"))) rebuildWidgets(); })
                        .usingAnimation(detailAnimation(option.key()))
                        .enabledWhen(() -> (!selected.equals("fullbright") || state.enabled || option.key().equals("use_keybind")) && MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key()));
            } else if (option.kind().equals("color")) button(rightX, y, 138, 22, Colors.isChroma(state.text(option.key())) ? "Chroma" : Colors.hex(Colors.parse(state.text(option.key()))), false, () -> openColor(option));
            else button(rightX, y, 138, 22, state.text(option.key()), false, () -> {
                // Steps to the next choice and wraps around: with choices [A, B, C], C moves to A.
                // A stored value not in the list gives index -1, which moves to the first choice.
                state.set(option.key(), option.choices().get((option.choices().indexOf(state.text(option.key())) + 1) % option.choices().size()));
                PixoClient.apply();
                rebuildWidgets();
            });
        }
        // A style belongs to the selected icon and is shown only if the account may use it.
        // Cycling starts from the icon's place in that list; if it is missing, index -1 moves to
        // the first. The button is inactive with one style or fewer.
        if (selected.equals("icons")) {
            button(contentX, top + ph - 54, contentW / 2 - 4, 22, "Choose icon in Locker", true, () -> { locker.showIcons(); navigate("locker"); });
            IconCatalog.Icon icon = PlayerIcons.selected();
            List<IconCatalog.Icon> styles = IconCatalog.styles(icon.id()).stream()
                    .filter(style -> AccountService.usable("icon:" + style.id())).toList();
            PixelButton style = new PixelButton(contentX + contentW / 2 + 2, top + ph - 54, contentW / 2 - 2, 22,
                    "Style: " + (icon.parent().isEmpty() ? "Default" : icon.name()), false, () -> {
                int index = styles.indexOf(icon);
                config.cosmetics().iconId = styles.get((index + 1) % styles.size()).id();
                PixoClient.apply(); PixoClient.saveAsync(null); rebuildWidgets();
            });
            style.active = styles.size() > 1;
            addRenderableWidget(style);
        }
        // These footer buttons share the top+ph-54 slot. detailFooterSpace lists the same five ids
        // so the option rows end above it.
        if (selected.equals("crosshair")) button(contentX, top + ph - 54, contentW, 22, "Open Pixel Studio", true, () -> navigate("pixels"));
        if (selected.equals("screenshot")) button(contentX, top + ph - 54, contentW, 22, "Screenshot Gallery", true, () -> minecraft.gui.setScreen(new ScreenshotGalleryScreen(this)));
        if (selected.equals("chat")) button(contentX, top + ph - 54, contentW, 22, "Chat windows", true, () -> minecraft.gui.setScreen(ChatSettingsScreen.windows(this)));
        if (selected.equals("spotify")) button(contentX, top + ph - 54, contentW, 22, "Playback controls", true, () -> minecraft.gui.setScreen(new eu.velredex.client.media.SpotifyScreen(this)));
    }

    private int detailFooterSpace() { return java.util.Set.of("crosshair", "screenshot", "chat", "icons", "spotify").contains(selected) ? 28 : 0; }

    /**
     * Adds one step in the given direction, clamps to the option's range and rounds to three
     * decimals, which removes float drift: 0.2 plus a 0.1 step gives 0.30000000000000004 and is
     * stored as 0.3.
     */
    private void changeNumber(ModuleSpec.Option option, int direction) {
        ClientConfig.State state = config.state(selected);
        double value = state.number(option.key()) + option.step() * direction;
        state.set(option.key(), Math.round(Math.max(option.min(), Math.min(option.max(), value)) * 1000.0) / 1000.0);
        PixoClient.apply();
    }

    /**
     * Undo snapshots of the pixel array, newest first, at most 32. pixelOwner is the profile they
     * were taken from; when the active profile object changes the stack is cleared, so undo never
     * restores another profile's art.
     */
    private final Deque<boolean[]> pixelUndo = new ArrayDeque<>();
    private ClientConfig.Profile pixelOwner;
    /**
     * Meshes are cached between frames and rebuilt only when their inputs change: colorArea per
     * hue, hueStrip once, pixelGrid by cell, theme and pixel contents.
     */
    private PixelGeometry.Mesh colorArea, hueStrip, pixelGrid;
    private float colorAreaHue;
    private boolean[] gridPixels;
    private int gridCell;
    private boolean pixelGridClassic;

    private int pixelSize() { return PixelPattern.size(config.profile().pixels); }

    /**
     * Must run before any change to the pixel array, because it stores a copy of the current
     * state.
     */
    private void rememberPixels() {
        if (pixelOwner != config.profile()) { pixelUndo.clear(); pixelOwner = config.profile(); }
        if (pixelUndo.size() >= 32) pixelUndo.removeLast();
        pixelUndo.addFirst(config.profile().pixels.clone());
    }

    /**
     * Grid size is kept between 3 and 17. Any stroke in progress is ended because cell size and
     * indices change with the rebuild.
     */
    private void resizePixels(int delta) {
        int next = pixelSize() + delta;
        if (next >= 3 && next <= 17) { rememberPixels(); config.profile().pixels = PixelPattern.resize(config.profile().pixels, next); painting = false; rebuildWidgets(); }
    }

    private void initPixels() {
        if (pixelOwner != config.profile()) { pixelUndo.clear(); pixelOwner = config.profile(); }
        // Cell size is (340-150)/size, capped at 64: a 9-wide grid gets 21 px cells, 3 gets 63 and
        // 17 gets 11.
        int size = pixelSize(); cell = Math.min(64, (ph - 150) / size);
        gridX = contentX + 8; gridY = top + 70;
        button(contentX, top + 40, 80, 20, "< Crosshair", false, () -> navigate("detail"));
        button(contentX + 100, top + 40, 24, 20, "-", false, () -> resizePixels(-1));
        button(contentX + 198, top + 40, 24, 20, "+", false, () -> resizePixels(1));
        int toolX = contentX + 234, toolW = contentW - 234;
        // Enabled only while a world is loaded, since the preview is shown in game.
        PixelButton preview = addRenderableWidget(new PixelButton(toolX, top + 158, toolW, 22, "In-game preview", true, () -> minecraft.gui.setScreen(new CrosshairPreviewScreen(this))));
        preview.active = minecraft.level != null;
        button(toolX, top + 187, toolW, 22, "Clear", false, () -> { rememberPixels(); Arrays.fill(config.profile().pixels, false); });
        // Copies each row's left half onto its right half. For size 5, columns 0 and 1 overwrite 4
        // and 3, and the middle column 2 is left as it is.
        button(toolX, top + 216, toolW, 22, "Mirror X", false, () -> { rememberPixels(); int s = pixelSize(); boolean[] px = config.profile().pixels; for (int y = 0; y < s; y++) for (int x = 0; x < s / 2; x++) px[y * s + s - 1 - x] = px[y * s + x]; });
        // Restores the snapshot array itself as the profile's pixels, then rebuilds because the
        // restored size may differ.
        button(toolX, top + 245, toolW, 22, "Undo", false, () -> { if (!pixelUndo.isEmpty()) { config.profile().pixels = pixelUndo.removeFirst(); rebuildWidgets(); } });
        // Switches the crosshair module to the custom preset and enables it, so the pattern drawn
        // here is used.
        button(contentX, top + ph - 44, contentW, 22, "Use crosshair", true, () -> { config.state("crosshair").set("preset", "Custom"); config.state("crosshair").enabled = true; PixoClient.apply(); status = "Custom crosshair selected"; });
    }

    private void initProfiles() {
        // (340-137)/28 gives 7 profile rows. Each row has a select button and icons for rename,
        // export and delete.
        int rows = Math.max(1, (ph - 137) / 28);
        List<String> names = config.names();
        scroll = Math.max(0, Math.min(scroll, Math.max(0, names.size() - rows)));
        scrollRange(top + 48, rows * 28 - 6, names.size(), rows);
        for (int i = scroll; i < Math.min(names.size(), scroll + rows); i++) {
            String name = names.get(i); int y = top + 48 + (i - scroll) * 28;
            // Selecting a profile resets the HUD editor session, since its layout belongs to the
            // old profile.
            button(contentX, y, contentW - 96, 22, name + (name.equals(config.active()) ? "  [ACTIVE]" : ""), name.equals(config.active()), () -> {
                config.select(name); editor.resetSession(); PixoClient.apply(); rebuildWidgets();
            });
            addRenderableWidget(new PixelIconButton(contentX + contentW - 90, y, 26, 22, "Rename " + name,
                    PixelIconButton.Icon.EDIT, () -> minecraft.gui.setScreen(ProfileCodeScreen.renameProfile(this, name, value -> {
                // The rename callback runs after the rename screen closes. A failed background
                // save overwrites the status.
                config.rename(name, value); status = "Profile renamed"; PixoClient.saveAsync(ok -> { if (!ok) status = "Saving failed"; });
            }))));
            addRenderableWidget(new PixelIconButton(contentX + contentW - 58, y, 26, 22, "Export " + name,
                    PixelIconButton.Icon.EXPORT,
                    () -> minecraft.gui.setScreen(new ProfileCodeScreen(this, config.exportProfile(name), value -> {}))));
            addRenderableWidget(new PixelIconButton(contentX + contentW - 26, y, 26, 22, "Delete " + name,
                    PixelIconButton.Icon.TRASH, () -> {
                // Delete needs two clicks, and the status text itself holds the confirmation. Any
                // other status in between (a navigation also clears it) means the next click only
                // asks again. Deleting can be refused with an IllegalArgumentException, whose
                // message is shown instead.
                if (status.equals("Click the trash can again to delete " + name)) {
                    try { config.delete(name); editor.resetSession(); PixoClient.apply(); status = "Profile deleted"; rebuildWidgets(); }
                    catch (IllegalArgumentException error) { status = error.getMessage(); }
                } else status = "Click the trash can again to delete " + name;
            }));
        }
        // Name field for New and Duplicate. With contentW 464 it is 298 px wide, and it is never
        // narrower than 50 px.
        input = new EditBox(font, contentX, top + ph - 78, Math.max(50, contentW - 166), 20, Component.literal("Profile name"));
        input.setMaxLength(32); input.setHint(Component.literal("Profile name")); addRenderableWidget(input);
        button(contentX + contentW - 160, top + ph - 78, 76, 20, "New", true, () -> createProfile(false));
        button(contentX + contentW - 78, top + ph - 78, 78, 20, "Duplicate", false, () -> createProfile(true));
        // The import callback receives the pasted document. The imported profile's name is shown,
        // and a failed save is reported.
        button(contentX, top + ph - 51, contentW, 20, "Import profile code", false, () -> minecraft.gui.setScreen(new ProfileCodeScreen(this, null, document -> {
            String imported = config.importProfile(document); status = "Imported " + imported; PixoClient.saveAsync(ok -> { if (!ok) status = "Imported; saving failed"; });
        })));
    }

    /**
     * The config rejects invalid names with IllegalArgumentException, and its message goes to the
     * footer. On success the editor session resets and the list is rebuilt.
     */
    private void createProfile(boolean duplicate) {
        try { config.create(input.getValue(), duplicate); editor.resetSession(); PixoClient.apply(); status = "Profile created"; rebuildWidgets(); }
        catch (IllegalArgumentException error) { status = error.getMessage(); }
    }

    /**
     * Settings has no scrolling, so scroll is forced to 0. Two 224 px columns start at contentX
     * and contentX+240, under three 150 px group tabs 156 px apart. settingsGroup picks which
     * block of widgets is built.
     */
    private void initSettings() {
        scroll = 0;
        int width = (contentW - 16) / 2, right = contentX + width + 16;
        ClientConfig.Profile profile = config.profile();
        String[] groups = {"Appearance", "HUD & Layout", "Tools"};
        int groupWidth = (contentW - 12) / 3;
        for (int i = 0; i < groups.length; i++) {
            int group = i;
            button(contentX + i * (groupWidth + 6), top + 47, groupWidth, 23, groups[i], settingsGroup == i, () -> { settingsGroup = group; contentChanged = System.nanoTime(); rebuildWidgets(); });
        }
        if (settingsGroup == 0) {
            // Changing the design is applied at once, rebuilt so the label updates, and saved in
            // the background.
            button(contentX, top + 104, width, 24, "Design: " + (profile.darkMode ? "Classic Dark" : "Classic"), false, () -> { profile.darkMode = !profile.darkMode; PixoClient.apply(); rebuildWidgets(); PixoClient.saveAsync(null); });
            button(right, top + 104, width, 24, "Fancy GUI settings", false, () -> minecraft.gui.setScreen(moduleSettings("fancy_gui", this)));
            int y = top + 136, gap = 32;
            // These toggles only flip the profile field. Saving happens when the screen is
            // removed.
            toggle(contentX, y, width, 24, "Menu Blur", () -> profile.menuBlur, () -> profile.menuBlur = !profile.menuBlur);
            toggle(right, y, width, 24, "Window Shadow", () -> profile.windowShadow, () -> profile.windowShadow = !profile.windowShadow); y += gap;
            toggle(contentX, y, width, 24, "Animations", () -> profile.animations, () -> profile.animations = !profile.animations);
            toggle(right, y, width, 24, "Fade hover effects", () -> profile.hoverFade, () -> profile.hoverFade = !profile.hoverFade); y += gap;
            toggle(contentX, y, width, 24, "Startup Animation", () -> profile.startupAnimation, () -> profile.startupAnimation = !profile.startupAnimation);
            toggle(right, y, width, 24, "Animated Background", () -> profile.animatedBackground, () -> profile.animatedBackground = !profile.animatedBackground); y += gap;
            toggle(contentX, y, width, 24, "Remember Menu", () -> profile.rememberMenu, () -> profile.rememberMenu = !profile.rememberMenu);
            toggle(right, y, width, 24, "UI Sounds", () -> profile.uiSounds, () -> profile.uiSounds = !profile.uiSounds);
        } else if (settingsGroup == 1) {
            toggle(contentX, top + 145, width, 24, "Smooth Text Update", () -> profile.smoothText, () -> profile.smoothText = !profile.smoothText);
            toggle(right, top + 145, width, 24, "Hide HUD in F3", () -> profile.hideHudInDebug, () -> profile.hideHudInDebug = !profile.hideHudInDebug);
            toggle(contentX, top + 177, width, 24, "Screen Sections", () -> profile.sections, () -> profile.sections = !profile.sections);
            toggle(right, top + 177, width, 24, "Snapping", () -> profile.snap, () -> profile.snap = !profile.snap);
            button(contentX, top + 104, width, 24, "Open HUD Editor", false, () -> navigate("hud"));
            button(right, top + 104, width, 24, "Reset HUD positions", false, () -> { config.resetLayout(); editor.resetSession(); status = "HUD positions reset"; });
        } else {
            // Arms binding of the menu key. The next mouse button or key is stored by mouseClicked
            // or keyPressed.
            button(contentX, top + 184, width, 24, binding.equals("menu") ? "Press key / mouse (Esc cancels)" : "Menu key: " + PixoKeys.label("menu"), false, () -> { binding = "menu"; rebuildWidgets(); });
            button(contentX, top + 104, width, 24, "Key Binds", false, () -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options)));
            button(right, top + 104, width, 24, "Video Settings", false, () -> PixoClient.openSodium(this));
            button(contentX, top + 145, width, 24, "Voice Chat", false, () -> PixoClient.openVoiceChat(this));
            button(right, top + 145, width, 24, "Setup wizard", false, () -> minecraft.gui.setScreen(new SetupScreen(this)));
            button(right, top + 184, width, 24, "Host world", false, () -> minecraft.gui.setScreen(new HostWorldScreen(this)));
        }
    }

    /**
     * Row 0 is a 12-step gray ramp from value 0 to 1, so column 11 is white. Rows 1 to 3 step hue
     * by twelfths with saturation 0.9, 0.45 and 0.8; row 3 also drops value to 0.48.
     */
    private static int palette(int row, int column) {
        if (row == 0) return Colors.hsv(0, 0, column / 11f);
        return Colors.hsv(column / 12f, row == 1 ? 0.9f : row == 2 ? 0.45f : 0.8f, row == 3 ? 0.48f : 1f);
    }

    /**
     * Every rebuild recreates the hex, RGB and period fields. rgbFields is cleared first, so
     * syncRgb never writes to widgets from an earlier layout. The hex value is set before its
     * responder is attached, so that first set does not feed back into HSV.
     */
    private void initColor() {
        colorX = contentX; colorY = top + 55;
        Arrays.fill(rgbFields, null);
        input = new EditBox(font, contentX + 228, top + 65, 208, 20, Component.literal("Hex color"));
        input.setMaxLength(7); input.setValue(Colors.hex(pickedColor()));
        // A valid hex replaces HSV and refreshes the RGB fields. An invalid one only tints the
        // field and keeps the last colour.
        input.setResponder(value -> { try { float[] hsv = Colors.hsv(Colors.parse(value));
            hue = hsv[0]; saturation = hsv[1]; this.value = hsv[2]; input.setTextColor(0xffe0e0e0); syncRgb(); } catch (RuntimeException error) { input.setTextColor(0xffff7777); } });
        addRenderableWidget(input);
        for (int channel = 0; channel < 3; channel++) {
            EditBox rgb = new EditBox(font, contentX + 228 + channel * 72, top + 130, 64, 20, Component.literal((new String[] {"Red", "Green", "Blue"})[channel] + " (0-255)"));
            rgb.setMaxLength(3); rgbFields[channel] = rgb; addRenderableWidget(rgb);
            // Packs all three fields, red first: 255, 128 and 0 give 0xFF8000. Any unparsable or
            // out-of-range field tints the field being edited, and the colour stays unchanged.
            rgb.setResponder(value -> {
                if (syncingColor) return;
                try {
                    int rgbValue = 0;
                    for (EditBox field : rgbFields) {
                        int number = Integer.parseInt(field.getValue());
                        if (number < 0 || number > 255) throw new IllegalArgumentException();
                        rgbValue = rgbValue << 8 | number;
                    }
                    pick(rgbValue);
                    for (EditBox field : rgbFields) field.setTextColor(0xffe0e0e0);
                } catch (RuntimeException error) { rgb.setTextColor(0xffff7777); }
            });
        }
        syncRgb();
        // Turning chroma on with a nearly black or gray colour raises saturation and value to 1,
        // because the chroma value uses only those two.
        toggle(contentX + 228, top + 157, 208, 22, "Chroma", () -> chroma, () -> { chroma = !chroma; if (chroma && (saturation < .01f || value < .01f)) { saturation = 1; value = 1; pick(pickedColor()); } });
        periodField = new EditBox(font, contentX + 364, top + 184, 72, 20, Component.literal("Chroma cycle, 1-60 seconds"));
        periodField.setMaxLength(5); periodField.setValue(Float.toString(chromaPeriod));
        // Only finite periods from 1 to 60 seconds are accepted. Anything else tints the field and
        // keeps the previous period.
        periodField.setResponder(value -> { try { float seconds = Float.parseFloat(value); if (!Float.isFinite(seconds) || seconds < 1 || seconds > 60) throw new IllegalArgumentException(); chromaPeriod = seconds; periodField.setTextColor(0xffe0e0e0); } catch (RuntimeException error) { periodField.setTextColor(0xffff7777); } });
        addRenderableWidget(periodField);
        // Saves the colour to the profile's recent list: an existing copy is removed, the value
        // goes to the front, and the list is trimmed to 16.
        button(contentX, top + 300, 192, 22, "Save color", false, () -> {
            if (!validColorFields()) return;
            String value = colorValue(); List<String> custom = config.profile().customColors;
            custom.remove(value); custom.add(0, value); while (custom.size() > 16) custom.removeLast(); status = "Color saved";
        });
        // In callback mode the value goes to the caller and the screen returns to returnScreen.
        // Otherwise it is written to colorKey of the selected module, applied, and the page goes
        // back to detail.
        button(contentX + 228, top + 300, 101, 22, "Apply", true, () -> {
            if (!validColorFields()) return;
            if (customColorApply != null) { customColorApply.accept(colorValue()); minecraft.gui.setScreen(returnScreen); return; }
            config.state(selected).set(colorKey, colorValue()); PixoClient.apply(); navigate("detail");
        });
        button(contentX + 335, top + 300, 101, 22, "Cancel", false, () -> {
            if (customColorApply != null) minecraft.gui.setScreen(returnScreen); else navigate("detail");
        });
    }
    /**
     * Re-parses every field rather than trusting the last responder run, because a field can hold
     * invalid text while the colour still shows an older valid value. The period is checked only
     * in chroma mode.
     */
    private boolean validColorFields() {
        try {
            Colors.parse(input.getValue());
            for (EditBox field : rgbFields) { int n = Integer.parseInt(field.getValue()); if (n < 0 || n > 255) throw new IllegalArgumentException(); }
            if (chroma) { float seconds = Float.parseFloat(periodField.getValue()); if (!Float.isFinite(seconds) || seconds < 1 || seconds > 60) throw new IllegalArgumentException(); }
            return true;
        } catch (RuntimeException error) { status = "Use HEX, RGB 0-255 and cycle 1-60 seconds"; return false; }
    }

    private void renderColor(GuiGraphicsExtractor graphics) {
        renderColorContents(graphics);
    }

    /**
     * The saturation/value square is 64x40 blocks of 3 px. The last block column (x=189) maps to
     * saturation 1 and the last row (y=117) to value 0, so both ends are reachable. It is rebuilt
     * whenever hue changes; the hue strip never changes and is built once.
     */
    private void renderColorContents(GuiGraphicsExtractor graphics) {
        if (colorArea == null || colorAreaHue != hue) {
            var mesh = new PixelGeometry.Builder();
            for (int y = 0; y < 120; y += 3) for (int x = 0; x < 192; x += 3)
                mesh.rect(x, y, 3, 3, Colors.hsv(hue, x / 189f, 1f - y / 117f));
            colorArea = mesh.build(192, 120); colorAreaHue = hue;
        }
        if (hueStrip == null) {
            var mesh = new PixelGeometry.Builder();
            for (int x = 0; x < 192; x += 2) mesh.rect(x, 0, 2, 12, Colors.hsv(x / 192f, 1f, 1f));
            hueStrip = mesh.build(192, 12);
        }
        colorArea.draw(graphics, colorX, colorY, 1, -1); hueStrip.draw(graphics, colorX, colorY + 128, 1, -1);
        // Uses the same 189 and 117 spans as the mesh and as colorPick, so the selector sits on
        // the block that was clicked.
        int selectorX = colorX + Math.round(saturation * 189), selectorY = colorY + Math.round((1f - value) * 117);
        PixelStyle.box(graphics, selectorX - 2, selectorY - 2, 5, 5, 0, PixelStyle.WHITE);
        graphics.fill(colorX + Math.round(hue * 190), colorY + 127, colorX + Math.round(hue * 190) + 2, colorY + 141, PixelStyle.WHITE);
        PixelStyle.text(graphics, "HEX", contentX + 228, top + 49, PixelStyle.MUTED);
        // Swatch of the value Apply would store, including chroma strings.
        PixelStyle.box(graphics, contentX + 228, top + 94, 208, 20, Colors.parse(colorValue()), PixelStyle.LINE);
        for (int i = 0; i < 3; i++) PixelStyle.text(graphics, new String[] {"R", "G", "B"}[i], contentX + 228 + i * 72, top + 118, PixelStyle.MUTED);
        PixelStyle.text(graphics, "Cycle (seconds)", contentX + 228, top + 190, PixelStyle.MUTED);
        PixelStyle.text(graphics, "Palette", contentX, top + 208, PixelStyle.MUTED);
        for (int row = 0; row < 4; row++) for (int column = 0; column < 12; column++)
            PixelStyle.box(graphics, contentX + column * 16, top + 223 + row * 17, 15, 16, palette(row, column), PixelStyle.LINE);
        PixelStyle.text(graphics, "Your colors", contentX + 228, top + 227, PixelStyle.MUTED);
        // Sixteen recent-colour slots in two rows of eight, with empty slots drawn in the surface
        // colour. mouseClicked hit-tests the same grid.
        for (int i = 0; i < 16; i++) {
            int color = i < config.profile().customColors.size() ? Colors.parse(config.profile().customColors.get(i)) : PixelStyle.SURFACE;
            PixelStyle.box(graphics, contentX + 228 + i % 8 * 26, top + 241 + i / 8 * 26, 23, 23, color, PixelStyle.LINE);
        }
    }

    private boolean colorPick(double mouseX, double mouseY) {
        // The hue strip maps x over 191 px and clamps just below 1. The square maps x to
        // saturation and inverted y to value, clamped to 0..1.
        if (hueDragging) hue = (float) Math.max(0, Math.min(0.999, (mouseX - colorX) / 191.0));
        else { saturation = (float) Math.max(0, Math.min(1, (mouseX - colorX) / 189.0)); value = (float) Math.max(0, Math.min(1, 1 - (mouseY - colorY) / 117.0)); }
        // Setting the hex field fires its responder, which would replace the dragged HSV with
        // values recovered from the rounded hex. Saving and restoring them keeps the drag exact.
        float preservedHue = hue, preservedSaturation = saturation, preservedValue = this.value;
        input.setValue(Colors.hex(pickedColor()));
        hue = preservedHue; saturation = preservedSaturation; value = preservedValue;
        syncRgb();
        return true;
    }

    /**
     * Per frame: advance the panel animation, darken the backdrop, draw the HUD in window
     * coordinates, then switch to scaled, offset drawing for the panel, page content, child
     * widgets, scrollbar and tooltips. The live HUD editor is drawn last, unscaled, with raw mouse
     * coordinates.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int rawMouseX, int rawMouseY, float partialTick) {
        int mouseX = rawMouseX, mouseY = rawMouseY;
        float motion = menuMotion.update(closing == 0, System.nanoTime(), MenuEffects.animated());
        float innerProgress = contentProgress();
        panelOffset = 12 * (1 - motion);
        contentOffset = liveEditor() ? 0.0f : 7 * (1 - innerProgress);
        // Once the exit animation reaches zero and that frame is drawn, tick() may finish closing.
        if (closing != 0 && motion == 0) exitDrawn = true;
        // Backdrop alpha is 56 for the live editor and 102 for the window, scaled by motion and
        // placed in the top byte.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                (int) ((liveEditor() ? 56 : 102) * motion) << 24 | 0xb0710);
        HudRenderer.render(graphics, liveEditor() && closing == 0, rawMouseX, rawMouseY);
        graphics.nextStratum();
        // From here mouse coordinates are in layout space, matching the scale and translate
        // applied to the pose.
        mouseX /= uiScale;
        mouseY = (int) (mouseY / uiScale - panelOffset);
        float opacity = UiOpacity.push(graphics, motion);
        graphics.pose().pushMatrix(); graphics.pose().scale(uiScale, uiScale); graphics.pose().translate(0, panelOffset);
        if (!liveEditor()) graphics.nextStratum();
        if (liveEditor()) {
            if (page.equals("home") && !editor.busy()) {
                int cx = width / 2, cy = height / 2;
                PixelStyle.wordmark(graphics, cx - 120, cy - 82, 240);
            }
            if (editor.multiSelect() && !editor.busy()) PixelStyle.center(graphics, "Multi-select [Ctrl]", toolbarX + (page.equals("home") ? 120 : 158), toolbarY + (page.equals("home") ? 26 : -13), PixelStyle.GOLD);
        } else {
            UiTheme.window(graphics, left, top, pw, ph);
            if (UiTheme.classic()) graphics.fill(left + 1, top + 35, left + 103, top + ph - 2, PixelStyle.PANEL);
            graphics.fill(left + 103, top + 1, left + 104, top + ph - 1, PixelStyle.LINE);
            PixelStyle.logo(graphics, left + 12, top + (UiTheme.classic() ? 5 : 16), 2);
            PixelStyle.text(graphics, "Velredex", left + 44, top + (UiTheme.classic() ? 10 : 19), PixelStyle.WHITE);
            PixelStyle.text(graphics, "Client", left + 44, top + (UiTheme.classic() ? 22 : 31), UiTheme.dark() ? 0xffc38aff : 0xff5311a2);
            graphics.pose().pushMatrix(); graphics.pose().translate(contentOffset, 0);
            float contentOpacity = UiOpacity.push(graphics, innerProgress);
            int localMouseX = (int) (mouseX - contentOffset);
            // Unnamed pages are titled by upper-casing the first letter, so "mods" becomes "Mods"
            // and "pixo+" becomes "Pixo+".
            String title = switch (page) { case "detail" -> Modules.get(selected).name(); case "pixels" -> "Pixel Studio"; case "color" -> "Color palette"; default -> page.substring(0, 1).toUpperCase() + page.substring(1); };
            PixelStyle.text(graphics, title, contentX, top + 17, UiTheme.heading());
            if (page.equals("pixo+")) plusView.draw(graphics);
            if (page.equals("inbox")) inbox.render(graphics, localMouseX, mouseY);
            if (page.equals("gift")) gift.render(graphics);
            if (page.equals("mods")) renderCards(graphics, localMouseX, mouseY);
            if (page.equals("locker")) locker.render(graphics, localMouseX, mouseY);
            if (page.equals("friends")) friends.render(graphics, localMouseX, mouseY);
            if (page.equals("detail")) { PixelStyle.text(graphics, TextCache.trim(font, description(Modules.get(selected)), contentW), contentX, top + 69, PixelStyle.MUTED); renderOptions(graphics); }
            if (page.equals("pixels")) renderPixels(graphics);
            if (page.equals("color")) renderColor(graphics);
            // Draws a panel behind each widget in the settings content area, below top+100, before
            // the widgets themselves are drawn.
            if (page.equals("settings")) for (GuiEventListener listener : children()) if (listener instanceof AbstractWidget widget && widget.getX() >= contentX && widget.getY() >= top + 100) PixelStyle.box(graphics, widget.getX() - 3, widget.getY() - 2, widget.getWidth() + 6, widget.getHeight() + 4, PixelStyle.PANEL, PixelStyle.LINE);
            if (page.equals("settings")) PixelStyle.text(graphics, switch (settingsGroup) { case 0 -> "Design, motion, sound and Minecraft menus"; case 1 -> "HUD visibility, movement and alignment"; default -> "Game shortcuts and setup"; }, contentX, top + 83, PixelStyle.MUTED);
            // Status wins. Without one the footer shows the chat status on the twitch_chat page,
            // the module count on the mods page, or placeholder help on detail pages that support
            // templates.
            String footer = status.isEmpty() ? (page.equals("detail") && selected.equals("twitch_chat") ? eu.velredex.client.chat.TwitchChat.status() : page.equals("mods") ? filtered().size() + " mods" : page.equals("detail") && HudTemplates.supports(selected) ? "Allowed placeholders: " + HudTemplates.hint(selected) : "") : status;
            PixelStyle.text(graphics, TextCache.trim(font, footer, contentW), contentX, top + ph - 16, PixelStyle.GOLD);
            UiOpacity.pop(graphics, contentOpacity);
            graphics.pose().popMatrix();
        }
        // While the HUD editor is busy, no widgets are drawn. Widgets in the content column below
        // the header move and fade with the content animation, and their mouse X is shifted to
        // match; the side tabs stay fixed.
        if (!editor.busy()) for (GuiEventListener element : children()) if (element instanceof Renderable renderable) {
            boolean animatedBody = renderable instanceof AbstractWidget widget && widget.getX() >= contentX && widget.getY() >= top + 35;
            if (animatedBody) { graphics.pose().pushMatrix(); graphics.pose().translate(contentOffset, 0); }
            float childAlpha = UiOpacity.push(graphics, animatedBody ? innerProgress : 1);
            renderable.extractRenderState(graphics, animatedBody ? (int) (mouseX - contentOffset) : mouseX, mouseY, partialTick);
            UiOpacity.pop(graphics, childAlpha);
            if (animatedBody) graphics.pose().popMatrix();
        }
        // Colour swatches for color options are drawn after the widgets so they sit on top of the
        // option buttons. The row calculation must match initDetail.
        if (page.equals("detail") && !armorDetail()) { graphics.pose().pushMatrix(); graphics.pose().translate(contentOffset, 0); List<ModuleSpec.Option> options = visibleOptions(Modules.get(selected)); int footerSpace = detailFooterSpace(); int rows = Math.max(1, (ph - 121 - footerSpace - bindingSpace()) / 25); for (int i = scroll; i < Math.min(options.size(), scroll + rows); i++) if (options.get(i).kind().equals("color")) { int y = top + 84 + bindingSpace() + (i - scroll) * 25; PixelStyle.box(graphics, contentX + contentW - 132, y + 6, 10, 10, Colors.parse(config.state(selected).text(options.get(i).key())), PixelStyle.LINE); } graphics.pose().popMatrix(); }
        scrollbar.render(graphics, mouseX, mouseY);
        String nextHovered = "";
        // Only a card hovered longer than 550 ms shows its tooltip, wrapped at 240 px. The tooltip
        // is 11 px per line plus 10, so three lines give 43 px, and it is clamped 4 px inside the
        // screen.
        if (page.equals("mods")) for (Card card : cards) if (inside(mouseX - contentOffset, mouseY, card.x, card.y, card.w, card.h)) {
            nextHovered = card.spec.id();
            if (nextHovered.equals(hovered) && System.currentTimeMillis() - hoverSince > 550) {
                String description = description(card.spec); if (!description.equals(tooltipDescription) || tooltipFontGeneration != TextCache.generation()) { tooltipDescription = description; tooltipFontGeneration = TextCache.generation(); tooltipLines = font.split(Component.literal(description), 240); tooltipWidth = tooltipLines.stream().mapToInt(font::width).max().orElse(100) + 12; } List<FormattedCharSequence> lines = tooltipLines; int tooltipW = tooltipWidth, tooltipH = lines.size() * 11 + 10; int tx = Math.max(4, Math.min(width - tooltipW - 4, mouseX + 10)), ty = Math.max(4, Math.min(height - tooltipH - 4, mouseY + 14));
                graphics.pose().pushMatrix(); graphics.nextStratum();
                PixelIconButton.tooltipFrame(graphics, tx, ty, tooltipW, tooltipH);
                for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), tx + 6, ty + 5 + i * 11, PixelStyle.WHITE, false);
                graphics.pose().popMatrix();
            }
        }
        // A change of hovered card, including leaving all cards, restarts the delay.
        if (!nextHovered.equals(hovered)) { hovered = nextHovered; hoverSince = System.currentTimeMillis(); }
        PixelIconButton.drawTooltips(graphics, children(), mouseX, mouseY, width, height);
        graphics.pose().popMatrix(); UiOpacity.pop(graphics, opacity);
        if (liveEditor() && closing == 0) editor.render(graphics, rawMouseX, rawMouseY);
    }

    /**
     * The knob easing factor is 1-exp(-24*dt), with dt in seconds capped at 0.1. At 60 fps that is
     * about 0.33 of the remaining distance per frame, and the first frame snaps straight to the
     * target.
     */
    private void renderCards(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        long now = System.nanoTime();
        float frame = switchFrame == 0 ? 1 : (float) (1 - Math.exp(-Math.min(0.1, (now - switchFrame) / 1e9) * 24)); switchFrame = now;
        for (Card card : cards) {
            boolean enabled = config.enabled(card.spec.id());
            boolean hot = inside(mouseX, mouseY, card.x, card.y, card.w, card.h);
            float hover = MenuEffects.hover("module:" + card.spec.id(), hot);
            PixelStyle.box(graphics, card.x, card.y, card.w, card.h,
                    MenuEffects.mix(PixelStyle.SURFACE, MenuEffects.mix(PixelStyle.SURFACE, PixelStyle.PURPLE, .18f), hover),
                    MenuEffects.mix(PixelStyle.LINE, PixelStyle.PURPLE, hover));
            PixelStyle.icon(graphics, card.spec.id(), card.x + 9, card.y + 10, 2, UiTheme.classic() ? 0xffe0e0e0 : PixelStyle.GOLD);
            PixelStyle.text(graphics, TextCache.trim(font, card.spec.name(), card.w - 75), card.x + 32, card.y + 7, PixelStyle.WHITE);
            PixelStyle.text(graphics, card.spec.category(), card.x + 32, card.y + 21, PixelStyle.MUTED);
            // A module seen for the first time starts at its current state, so it does not animate
            // in.
            float old = switches.getOrDefault(card.spec.id(), enabled ? 1f : 0f);
            float visible = MenuEffects.animated() ? old + ((enabled ? 1 : 0) - old) * frame : (enabled ? 1 : 0); switches.put(card.spec.id(), visible);
            int sx = card.x + card.w - 43;
            // The classic theme draws its own toggle. Otherwise the knob moves 10 px from sx+2 as
            // visible goes from 0 to 1.
            if (UiTheme.classic()) UiTheme.toggle(graphics, sx - 1, card.y + 13, 22, 10, visible, inside(mouseX, mouseY, sx - 1, card.y + 12, 22, 12));
            else { PixelStyle.box(graphics, sx, card.y + 13, 21, 10, enabled ? 0xff7505ed : 0xff332b39, enabled ? PixelStyle.PURPLE : PixelStyle.LINE); int knob = sx + 2 + Math.round(10 * visible); graphics.fill(knob, card.y + 15, knob + 7, card.y + 21, MenuEffects.mix(PixelStyle.MUTED, PixelStyle.GOLD, visible)); }
            // Marks the right-edge strip where a click opens the module settings instead of
            // toggling it.
            int px = card.x + card.w - 17, py = card.y + 15; PixelStyle.pencil(graphics, px, py, hot ? PixelStyle.WHITE : PixelStyle.MUTED);
        }
        if (cards.isEmpty()) PixelStyle.center(graphics, "No matching mods", contentX + contentW / 2, top + 130, PixelStyle.MUTED);
    }

    /**
     * The chat page binds the "peek_chat" key rather than one named after the module.
     */
    private String detailBinding() { return selected.equals("chat") ? "peek_chat" : selected; }

    /**
     * Reserves a 25 px keybind row: for chat only while peek is on, and for any other module with
     * a key except the armor view, with fullbright needing use_keybind. initDetail, renderOptions
     * and extractRenderState all offset their rows by this value.
     */
    private int bindingSpace() { return selected.equals("chat") ? (config.state("chat").bool("peek") ? 25 : 0) : !armorDetail() && PixoKeys.has(selected) && (!selected.equals("fullbright") || config.state(selected).bool("use_keybind")) ? 25 : 0; }

    /**
     * Draws row backgrounds, labels, colour stripes and number captions for the same rows
     * initDetail created widgets for. Labels are trimmed to leave room for the 228 px text box or
     * the 138 px controls.
     */
    private void renderOptions(GuiGraphicsExtractor graphics) {
        if (armorDetail()) { armor.render(graphics); return; }
        if (bindingSpace() > 0) { PixelStyle.box(graphics, contentX - 4, top + 83, contentW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE); PixelStyle.text(graphics, "Keybind", contentX + 3, top + 91, PixelStyle.MUTED); }
        ModuleSpec spec = Modules.get(selected); int footerSpace = detailFooterSpace(); int rows = Math.max(1, (ph - 121 - footerSpace - bindingSpace()) / 25);
        for (int i = scroll; i < Math.min(visibleOptions(spec).size(), scroll + rows); i++) { ModuleSpec.Option option = visibleOptions(spec).get(i); int y = top + 84 + bindingSpace() + (i - scroll) * 25; PixelStyle.box(graphics, contentX - 4, y - 1, contentW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE); PixelStyle.text(graphics, TextCache.trim(font, option.label(), contentW - (option.kind().equals("text") ? 244 : 154)), contentX + 3, y + 7, PixelStyle.MUTED); if (option.kind().equals("color")) { int color = Colors.parse(config.state(selected).text(option.key())); graphics.fill(contentX + contentW - 136, y + 3, contentX + contentW - 132, y + 19, color); } if (option.kind().equals("number")) PixelStyle.center(graphics, numberCaption(option), contentX + contentW - 69, y + 7, PixelStyle.WHITE); }
    }

    private PixelGeometry.Mesh previewGrid;
    private int previewWidth;
    /**
     * The grid mesh is rebuilt when cell size, theme or pixel contents change. gridPixels is a
     * clone compared with Arrays.equals, so painting into the same array in place is still
     * detected.
     */
    private void renderPixels(GuiGraphicsExtractor graphics) {
        boolean[] art = config.profile().pixels; int size = pixelSize();
        if (pixelGrid == null || gridCell != cell || pixelGridClassic != UiTheme.classic()
                || !Arrays.equals(gridPixels, art)) {
            pixelGridClassic = UiTheme.classic();
            var mesh = new PixelGeometry.Builder();
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) mesh.box(x * cell, y * cell, cell, cell, art[y * size + x] ? PixelStyle.GOLD : ((x + y) % 2 == 0 ? PixelStyle.SURFACE : PixelStyle.PANEL), PixelStyle.LINE);
            gridPixels = art.clone(); gridCell = cell;
            pixelGrid = mesh.build(size * cell, size * cell);
        }
        pixelGrid.drawLayered(graphics, gridX, gridY);
        // Odd sizes have a true centre cell, which is outlined: for size 9 that is cell (4, 4).
        if (size % 2 == 1) PixelStyle.box(graphics, gridX + size / 2 * cell, gridY + size / 2 * cell, cell, cell, 0, 0xffeeeeee);
        PixelStyle.center(graphics, size + " x " + size, contentX + 161, top + 46, PixelStyle.WHITE);
        int toolX = contentX + 234, toolW = contentW - 234;
        PixelStyle.text(graphics, "TRANSPARENT PREVIEW", toolX, top + 74, PixelStyle.MUTED);
        // Checkerboard of 6 px tiles, 66 px high, rebuilt only when the width changes. The last
        // column is cut to fit.
        if (previewGrid == null || previewWidth != toolW) {
            var mesh = new PixelGeometry.Builder();
            for (int y = 0; y < 66; y += 6) for (int x = 0; x < toolW; x += 6) mesh.rect(x, y, Math.min(6, toolW - x), Math.min(6, 66 - y), ((x + y) / 6 % 2 == 0) ? 0xff707070 : 0xff909090);
            previewGrid = mesh.build(toolW, 66);
            previewWidth = toolW;
        }
        previewGrid.drawLayered(graphics, toolX, top + 90);
        // Previews the pattern at twice its size, centred in the checkerboard (90 plus half of 66
        // is 123), using the crosshair module's colour and outline settings.
        eu.velredex.client.hud.HudRenderer.pixelCrosshair(graphics, art, toolX + toolW / 2, top + 123, 2, PixelStyle.color(config.state("crosshair").text("color")), config.state("crosshair").bool("outline"));
        PixelStyle.text(graphics, "LMB paint / RMB erase", gridX, gridY + size * cell + 7, PixelStyle.MUTED);
        PixelStyle.text(graphics, size % 2 == 1 ? "Center pixel outlined" : "Even grid: center between pixels", gridX, gridY + size * cell + 19, PixelStyle.MUTED);
    }

    /**
     * Half-open bounds, so a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }
    /**
     * Subtracts contentOffset only inside the content column below the header, matching both the
     * drawing translation and mouseClicked.
     */
    private double localX(double mouseX, double mouseY) { double x = mouseX / uiScale; return !liveEditor() && x >= contentX && mouseY / uiScale - panelOffset >= top + 35 ? x - contentOffset : x; }

    /**
     * Order matters. A pending bind takes the click, then the menu key, then the live editor with
     * raw coordinates. After converting to layout space come the scrollbar, armor and inbox views,
     * the widgets, the friends and locker views, and finally the hand-drawn areas of the color,
     * mods and pixels pages.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (closing != 0) return true;
        // Any mouse button finishes a pending bind, and it is bound as a mouse input.
        if (!binding.isEmpty()) { PixoKeys.bind(binding, InputConstants.Type.MOUSE.getOrCreate(event.buttonInfo().button())); binding = ""; rebuildWidgets(); return true; }
        double mouseX = event.x(), mouseY = event.y(); int button = SdlInput.legacyMouse(event.button());
        if (PixoKeys.mouse("menu", button)) { onClose(); return true; }
        if (liveEditor() && editor.click(mouseX, mouseY, button, this::editModule)) return true;
        mouseX /= uiScale; mouseY /= uiScale; mouseY -= panelOffset;
        if (scrollbar.click(mouseX, mouseY, button)) return true;
        if (!liveEditor() && mouseX >= contentX && mouseY >= top + 35) mouseX -= contentOffset;
        if (armorDetail()) { armor.shift(event.hasShiftDown()); if (armor.click(mouseX, mouseY, button)) return true; }
        if (page.equals("inbox") && inbox.click(mouseX, mouseY, button)) return true;
        // Widgets receive the converted coordinates, because they were laid out in the scaled,
        // offset space.
        if (super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, event.buttonInfo()), doubleClick)) return true;
        if (page.equals("friends")) return friends.click(mouseX, mouseY, button);
        if (page.equals("locker")) return locker.click(mouseX, mouseY, button, this::rebuildWidgets);
        // Marquee selection in the live editor uses the raw coordinates, like editor.click.
        if (liveEditor() && button == 0) return editor.beginSelection(event.x(), event.y());
        if (page.equals("color")) {
            // A press on the square or the hue strip starts a drag. The y position decides which
            // of the two is being dragged for the rest of it.
            if (inside(mouseX, mouseY, colorX, colorY, 192, 120) || inside(mouseX, mouseY, colorX, colorY + 128, 192, 12)) { colorDragging = true; hueDragging = mouseY >= colorY + 128; return colorPick(mouseX, mouseY); }
            for (int row = 0; row < 4; row++) for (int column = 0; column < 12; column++) if (inside(mouseX, mouseY, contentX + column * 16, top + 223 + row * 17, 15, 16)) { chroma = false; pick(palette(row, column)); return true; }
            // Right-click removes a recent colour. Any other button loads it, and the period field
            // is updated because loadColor does not touch widgets.
            for (int i = 0; i < config.profile().customColors.size(); i++) if (inside(mouseX, mouseY, contentX + 228 + i % 8 * 26, top + 241 + i / 8 * 26, 23, 23)) { if (button == 1) config.profile().customColors.remove(i); else { loadColor(config.profile().customColors.get(i)); periodField.setValue(Float.toString(chromaPeriod)); } return true; }
        }
        // Right-click or the right 21 px opens the module settings. Anywhere else toggles the
        // module, applies it and plays the matching sound.
        if (page.equals("mods")) for (Card card : cards) if (inside(mouseX, mouseY, card.x, card.y, card.w, card.h)) { if (button == 1 || mouseX > card.x + card.w - 21) editModule(card.spec.id()); else { config.state(card.spec.id()).enabled = !config.enabled(card.spec.id()); PixoClient.apply(); UiSounds.toggle(config.enabled(card.spec.id())); } return true; }
        // One undo snapshot per stroke. The right button erases, and resetting the last cell makes
        // the stroke start at the pressed cell.
        if (page.equals("pixels") && inside(mouseX, mouseY, gridX, gridY, cell * pixelSize(), cell * pixelSize())) { rememberPixels(); painting = true; paintValue = button != 1; lastPixelX = -1; lastPixelY = -1; paint(mouseX, mouseY); return true; }
        return false;
    }

    private void paint(double mouseX, double mouseY) {
        // A sample outside the grid is dropped entirely and leaves the last cell as it was, so
        // re-entering draws a line from where the stroke left the grid.
        if (!inside(mouseX, mouseY, gridX, gridY, cell * pixelSize(), cell * pixelSize())) return;
        int x0 = (int) ((mouseX - gridX) / cell), y0 = (int) ((mouseY - gridY) / cell);
        if (lastPixelX < 0) { lastPixelX = x0; lastPixelY = y0; }
        // Bresenham line through every cell between the last two mouse
        // samples, so a fast drag cannot skip whole pixels.
        int x = lastPixelX, y = lastPixelY;
        // dy is kept negative, the usual form of the all-octant Bresenham loop, so err = dx + dy
        // balances both axes. Indices are y*size + x.
        int dx = Math.abs(x0 - x), dy = -Math.abs(y0 - y);
        int sx = x < x0 ? 1 : -1, sy = y < y0 ? 1 : -1, err = dx + dy;
        while (true) {
            config.profile().pixels[y * pixelSize() + x] = paintValue;
            if (x == x0 && y == y0) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
        lastPixelX = x0; lastPixelY = y0;
    }

    /**
     * Order matters: armor view, scrollbar, list views, the colour drag, the paint stroke, the HUD
     * editor and finally the widgets. The first taker consumes the drag. Vertical positions are
     * converted with uiScale and panelOffset inline.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (closing != 0) return true;
        double rawX = event.x(), rawY = event.y(); SdlInput.legacyMouse(event.button());
        if (armorDetail()) { armor.shift(event.hasShiftDown()); if (armor.drag(dragX / uiScale)) return true; }
        if (scrollbar.drag(rawY / uiScale - panelOffset)) return true;
        if (page.equals("inbox") && inbox.drag(rawY / uiScale - panelOffset)) return true;
        if (page.equals("friends") && friends.drag(rawY / uiScale - panelOffset)) return true;
        if (page.equals("locker") && locker.drag(dragX / uiScale, rawY / uiScale - panelOffset)) return true;
        if (colorDragging) return colorPick(localX(rawX, rawY), rawY / uiScale - panelOffset);
        if (painting) { paint(localX(rawX, rawY), rawY / uiScale - panelOffset); return true; }
        if (editor.drag(rawX, rawY)) return true;
        return super.mouseDragged(new MouseButtonEvent(localX(rawX, rawY), rawY / uiScale - panelOffset, event.buttonInfo()), dragX / uiScale, dragY / uiScale);
    }
    /**
     * Every drag state is released before the closing check, so nothing stays stuck if a press
     * began before the menu started closing.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        double rawX = event.x(), rawY = event.y(); SdlInput.legacyMouse(event.button());
        scrollbar.release(); editor.finishPointer(); locker.release(); friends.release(); inbox.release(); armor.release(); painting = false; colorDragging = false;
        if (closing != 0) { setDragging(false); return true; }
        return super.mouseReleased(new MouseButtonEvent(localX(rawX, rawY), rawY / uiScale - panelOffset, event.buttonInfo()));
    }

    /**
     * Converts hover coordinates the same way as clicks, so widget hover matches what is drawn.
     */
    @Override public void mouseMoved(double mouseX, double mouseY) { super.mouseMoved(localX(mouseX, mouseY), mouseY / uiScale - panelOffset); }

    /**
     * Each wheel event moves one row whatever its size. refreshCards or the page's init then
     * clamps scroll to the valid range. Account views scroll themselves, and the color and
     * settings pages swallow the wheel.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (closing != 0) return true;
        if (page.equals("inbox")) { inbox.scroll(vertical); return true; }
        if (page.equals("friends")) { friends.scroll(vertical); return true; }
        if (page.equals("locker")) { locker.scroll(vertical); return true; }
        if (page.equals("color") || page.equals("settings")) return true;
        if (liveEditor()) { if (editor.scroll(mouseX, mouseY, vertical)) return true; return super.mouseScrolled(mouseX, mouseY, horizontal, vertical); }
        scroll += vertical > 0 ? -1 : 1; if (page.equals("mods")) refreshCards(); else rebuildWidgets(); return true;
    }

    /**
     * A pending bind takes the key before anything else. Key code 41 leaves the binding unchanged,
     * and codes 42 and 76 clear it to unknown. Then come friends search submit, the menu key, live
     * editor shortcuts and the key-41 back navigation.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        int key = event.key(), scanCode = event.keycode(), modifiers = event.modifiers();
        if (armorDetail()) armor.shift(event.hasShiftDown());
        if (closing != 0) return true;
        if (!binding.isEmpty()) { if (key != 41) PixoKeys.bind(binding, key == 42 || key == 76 ? InputConstants.UNKNOWN : InputConstants.getKey(event)); binding = ""; rebuildWidgets(); return true; }
        // With the friends search focused, key codes 40 and 88 submit the search instead of
        // reaching the text box.
        if (page.equals("friends") && friends.search() != null && getFocused() == friends.search()
                && (key == 40 || key == 88)) { friends.submit(); return true; }
        if (PixoKeys.matches("menu", key, scanCode)) { onClose(); return true; }
        if (liveEditor() && editor.key(key, modifiers, InputConstants.getKey(event).getDisplayName().getString())) return true;
        if (key == 41 && returnScreen != null) { onClose(); return true; }
        if (key == 41 && (page.equals("inbox") || page.equals("gift")) && detailParent != null) { back(); return true; }
        // Outside the live editor, key 41 mirrors back(): detail leaves to its parent or
        // detailBack, pixels and color go to detail, and other pages go home.
        if (key == 41 && !page.equals("home") && !page.equals("hud")) { if (page.equals("detail") && detailParent != null) { backFromDetail(); return true; } navigate(page.equals("pixels") || page.equals("color") ? "detail" : (page.equals("detail") ? detailBack : "home")); return true; }
        return super.keyPressed(event);
    }

    @Override public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key(), scanCode = event.keycode(), modifiers = event.modifiers();
        if (armorDetail()) armor.shift(event.hasShiftDown());
        // The live editor gets key releases only while the menu is open.
        if (liveEditor() && closing == 0 && editor.keyReleased(keyCode)) return true;
        return super.keyReleased(event);
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Intentionally empty: the backdrop is drawn at the start of extractRenderState so it fades
     * with motion.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    /**
     * A second call during the exit animation is ignored. With animations on, only the start time
     * is set, and tick() finishes the close once the zero-motion frame has been drawn.
     */
    @Override public void onClose() {
        if (closing != 0) return; armor.release(); UiSounds.close();
        if (MenuEffects.animated()) { closing = System.nanoTime(); menuMotion.update(false, closing, true); exitDrawn = false; editor.release(); } else finishClose();
    }
    /**
     * Closing goes to returnScreen first, then the parent of an inbox or gift page, then the
     * client title screen when no world is loaded, and otherwise null, which returns to the game.
     */
    private void finishClose() { closing = 0; if (page.equals("hud")) page = "home"; minecraft.gui.setScreen(returnScreen != null ? returnScreen : (page.equals("inbox") || page.equals("gift")) && detailParent != null ? detailParent : minecraft.level == null ? new PixoTitleScreen() : null); }
    @Override public void tick() {
        // Rebuilds the music options when the library list instance changes while its detail page
        // is open.
        if (page.equals("detail") && selected.equals("menu_music") && musicEntries != null && musicEntries != MusicLibrary.entries()) rebuildWidgets();
        long revision = AccountService.revision();
        // Account-backed pages are rebuilt when the account revision changes, and the friends page
        // also when its query changes. Focus and cursor of the friends search and gift message
        // fields are saved first and restored afterwards, because the rebuild creates new widgets
        // and would drop the text caret mid-typing.
        if ((page.equals("locker") || page.equals("friends") || page.equals("inbox") || page.equals("gift"))
                && (accountRevision != revision
                || page.equals("friends") && !friendQuery.equals(friends.query()))) {
            boolean typing = page.equals("friends") && friends.search() != null
                    && getFocused() == friends.search();
            int cursor = typing ? friends.search().getCursorPosition() : 0;
            boolean gifting = page.equals("gift") && gift.messageField() != null
                    && getFocused() == gift.messageField();
            int giftCursor = gifting ? gift.messageField().getCursorPosition() : 0;
            accountRevision = revision; friendQuery = friends.query(); rebuildWidgets();
            if (typing && friends.search() != null) {
                setFocused(friends.search()); friends.search().setFocused(true);
                friends.search().moveCursorTo(cursor, false);
            }
            if (gifting && gift.messageField() != null) {
                setFocused(gift.messageField()); gift.messageField().setFocused(true);
                gift.messageField().moveCursorTo(giftCursor, false);
            }
        }
        // Finishes closing in tick() rather than during rendering, and only after the zero-motion
        // frame was drawn.
        if (closing != 0 && exitDrawn) finishClose();
    }
    /**
     * Releases the armor view and saves config in the background whenever the screen goes away,
     * which persists the toggles that only flip profile fields.
     */
    @Override public void removed() { armor.release(); PixoClient.saveAsync(null); }
}
