/*
 * Runs a multi-page modal menu inside one Minecraft Screen. The string field page chooses which
 * widgets init builds and which branch extractRenderState draws. navigate switches pages, records
 * back/forward history, saves scroll per page and releases the child views. Every mouse handler
 * first divides raw coordinates by uiScale and removes the panel and content slide offsets, so hit
 * tests run in unscaled panel space. Pages include module cards, per-module options, a crosshair
 * pixel painter, an HSV color picker, settings profiles and delegated locker, friends, inbox and
 * gift views. Closing is animated: onClose stamps closing, rendering fades to zero opacity, and
 * tick calls finishClose once that frame has been drawn.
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

/**
 * State lives in instance fields. Caches such as the color meshes and the option lists survive
 * rebuildWidgets, because rebuilding only clears the widgets and re-runs init.
 */
public final class PixelScreen extends Screen {

    /**
     * Compares against the same literal that navigate and the requests factory store in page.
     */
    public boolean isFriendsPage() {
        return page.equals("friends");
    }
    /**
     * Captured once. config.profile() is still read at each use, so selecting another profile
     * changes what later reads and writes touch.
     */
    private final ClientConfig config = PixoClient.config();
    /**
     * Recognised values are listed in the switches of init and extractRenderState. Any other value
     * gets no content widgets, and its title is the value with the first letter upper-cased.
     */
    private String page = "home";
    /**
     * Module id shown by the detail page. It is also stored in each history Visit and prefixes the
     * keys of detailAnimations.
     */
    private String selected = "";
    /**
     * "All" turns the category filter in filtered() off. Any other value must equal
     * ModuleSpec.category() exactly.
     */
    private String category = "All";
    /**
     * Search text. filtered() lower-cases it and matches it anywhere in the module name plus
     * description.
     */
    private String query = "";
    /**
     * Footer message. navigate clears it, and when it is non-empty it replaces the default footer.
     * The profile delete button also reads it back as its two-click confirmation state.
     */
    private String status = "";
    /**
     * Binding id waiting for a new key. While it is non-empty, mouseClicked and keyPressed consume
     * the next input as the binding. Empty means no capture is in progress.
     */
    private String binding = "";
    /**
     * Panel frame. init fixes pw and ph at 600 by 340 and takes left and top from ModalMetrics.
     */
    private int left, top, pw, ph;
    /**
     * Content column to the right of the sidebar: contentX is left + 110 and contentW is pw - 136,
     * which is 464.
     */
    private int contentX, contentW;
    /**
     * Index of the first visible row or item, not a pixel offset. Each page clamps it in its own
     * layout code.
     */
    private int scroll = 0;
    /**
     * Pixel Studio grid origin and cell size. initPixels sets them; paint, renderPixels and the
     * click hit test read them.
     */
    private int gridX, gridY, cell;
    /**
     * init resets this to null on every build. It then holds the mods search box, the profile name
     * box or the hex field, depending on the page.
     */
    private EditBox input;

    /**
     * 0 is Appearance, 1 is HUD & Layout and any other value is Tools. Nothing resets it, so the
     * last group reopens on the next visit.
     */
    private int settingsGroup;

    /**
     * Cached per-option animated values, keyed by selected module + option.
     */
    private final Map<String, AnimatedValue> detailAnimations = new HashMap<>();

    /**
     * Keys combine the selected module and the option key, so equal option keys in different
     * modules animate separately. Entries are never evicted.
     */
    private AnimatedValue detailAnimation(String key) {
        return detailAnimations.computeIfAbsent(selected + ":" + key, unused -> new AnimatedValue());
    }
    /**
     * One scrollbar shared by all pages and reconfigured by each scrollRange call.
     */
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    /**
     * Non-null only when colorEditor built the screen. Apply then hands the result to this
     * consumer, and Apply and Cancel return to returnScreen instead of the detail page.
     */
    private Consumer<String> customColorApply;

    /**
     * The parameter top shadows the field. The bar sits 10 px inside the panel's right edge. On
     * the mods page a drag only recomputes cards, so the search EditBox is not recreated; other
     * pages rebuild all widgets to lay out the new window.
     */
    private void scrollRange(int top, int height, int items, int perPage) {
        scrollbar.configure(left + pw - 10, top, height, items, perPage, scroll, value -> {
            scroll = value;
            if (page.equals("mods")) {
                refreshCards();
            } else {
                rebuildWidgets();
            }
        });
    }

    /**
     * Opens the color page on its own for any caller. HSV is seeded from the given color string,
     * and the chroma period falls back to 5 seconds when the color is not chroma.
     */
    public static PixelScreen colorEditor(Screen parent, String color, Consumer<String> apply) {
        PixelScreen screen = from(parent, "color");
        screen.customColorApply = apply;
        screen.chroma = Colors.isChroma(color);
        screen.chromaPeriod = screen.chroma ? Colors.chromaSettings(color)[0] : 5f;
        float[] hsv = Colors.hsv(Colors.parse(color));
        screen.hue = hsv[0];
        screen.saturation = hsv[1];
        screen.value = hsv[2];
        return screen;
    }
    /**
     * Option key in the selected module's state that Apply writes the chosen color into.
     */
    private String colorKey = "";
    /**
     * HSV components in the range 0 to 1, and the source of truth for the picker. The hex and RGB
     * fields are derived from them. Hue dragging caps hue at 0.999.
     */
    private float hue, saturation, value;
    /**
     * Set when a press lands in the saturation/value area or the hue strip. mouseDragged keeps
     * picking until mouseReleased clears it.
     */
    private boolean colorDragging;
    /**
     * Chooses whether a drag moves hue or saturation and value. It is decided once, from the press
     * position.
     */
    private boolean hueDragging;
    private boolean chroma;
    /**
     * Raised while syncRgb writes the RGB fields. The field responders then return early instead
     * of re-parsing the half-updated values and calling pick again.
     */
    private boolean syncingColor;
    /**
     * Chroma cycle length in seconds. The period field only accepts finite values from 1 to 60.
     */
    private float chromaPeriod = 5f;

    private final EditBox[] rgbFields = new EditBox[3];
    private EditBox periodField;
    private int colorX, colorY;

    /**
     * A chroma value keeps only the period, saturation and value; hue is not passed. A plain color
     * is the hex of the current HSV.
     */
    private String colorValue() {
        return chroma ? Colors.chroma(chromaPeriod, saturation, value) : Colors.hex(pickedColor());
    }

    /**
     * Used for saved swatches. If raw is not chroma, chromaPeriod keeps its previous value. pick
     * then refreshes HSV, the hex field and the RGB fields.
     */
    private void loadColor(String raw) {
        chroma = Colors.isChroma(raw);
        if (chroma) {
            chromaPeriod = Colors.chromaSettings(raw)[0];
        }
        pick(Colors.parse(raw));
    }

    /**
     * Fields are null-checked because they only exist after initColor. The shift parses as (rgb >>
     * (16 - channel * 8)) & 255. For 0x3366CC the channels are 0x33 = 51, 0x66 = 102 and 0xCC =
     * 204.
     */
    private void syncRgb() {
        syncingColor = true;
        int rgb = pickedColor();
        for (int channel = 0; channel < 3; channel++) {
            if (rgbFields[channel] != null) {
                rgbFields[channel].setValue(Integer.toString(rgb >> 16 - channel * 8 & 255));
            }
        }
        syncingColor = false;
    }
    /**
     * Drives the whole-window fade. update() returns the current opacity, and extractRenderState
     * uses it for the panel slide and the backdrop alpha.
     */
    private final Transition menuMotion = new Transition(180);
    /**
     * panelOffset slides the panel down by up to 12 px as opacity drops. contentOffset slides page
     * content right by up to 7 px during a page change. Both are subtracted from mouse
     * coordinates.
     */
    private float panelOffset, contentOffset;
    /**
     * nanoTime stamp of an animated close in progress. 0 means the screen is open, and most input
     * handlers swallow events while it is non-zero.
     */
    private long closing;
    /**
     * nanoTime of the last content change. 0 makes the elapsed time huge, so contentProgress
     * saturates at once and no page fade plays.
     */
    private long contentChanged;
    /**
     * Set by a render frame drawn at zero opacity while closing. tick waits for it so the fade
     * finishes before the screen is replaced.
     */
    private boolean exitDrawn;
    /**
     * Screen restored on close when this menu was opened from another screen through from(). While
     * it is set, back and Escape close the whole menu.
     */
    private Screen returnScreen;

    public boolean isClosing() {
        return closing != 0L;
    }

    /**
     * Page content eases in over 140 ms: 140,000,000 ns. For example, 70 ms after a change the raw
     * progress is 0.5 before easing. With animations off it is always 1.
     */
    private float contentProgress() {
        return !MenuEffects.animated() ? 1f
                : Transition.easeOut(Math.min(1f, (System.nanoTime() - contentChanged) / 140_000_000f));
    }

    /**
     * Factory that records parent as returnScreen, so closing goes back to it.
     */
    public static PixelScreen from(Screen parent, String page) {
        PixelScreen screen = new PixelScreen(page);
        screen.returnScreen = parent;
        return screen;
    }

    /**
     * Chains to the no-arg constructor for the title, then overrides the start page.
     */
    public PixelScreen(String page) {
        this();
        this.page = page;
    }

    /**
     * Prepares a reused instance for reopening. A hud page falls back to home, and any leftover
     * close state is cleared so a menu closed mid-animation can open and animate again.
     */
    public void prepareOpen() {
        editor.resetSelectionMode();
        if (page.equals("hud")) {
            page = "home";
        }
        closing = 0L;
        exitDrawn = false;
    }

    /**
     * Registers the widget and returns it, so callers can chain usingAnimation and enabledWhen.
     */
    private PixelToggle toggle(
            int x, int y, int width, int height, String label, BooleanSupplier enabled, Runnable action) {
        return addRenderableWidget(new PixelToggle(x, y, width, height, label, enabled, action));
    }

    /**
     * Seeds HSV and chroma settings from the option's stored color before navigating, because
     * initColor fills the hex and RGB fields from pickedColor().
     */
    private void openColor(ModuleSpec.Option option) {
        colorKey = option.key();
        chroma = Colors.isChroma(config.state(selected).text(colorKey));
        chromaPeriod = chroma ? Colors.chromaSettings(config.state(selected).text(colorKey))[0] : 5f;
        float[] picked = Colors.hsv(Colors.parse(config.state(selected).text(colorKey)));
        hue = picked[0];
        saturation = picked[1];
        value = picked[2];
        navigate("color");
    }

    /**
     * Packs the current HSV into an RGB int through the Colors.hsv overload.
     */
    private int pickedColor() {
        return Colors.hsv(hue, saturation, value);
    }

    /**
     * Setting the hex field fires its responder, which re-parses the hex into HSV. syncRgb then
     * rewrites the three channel fields.
     */
    private void pick(int color) {
        float[] hsv = Colors.hsv(color);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        if (input != null) {
            input.setValue(Colors.hex(color));
        }
        syncRgb();
    }
    /**
     * Card rectangles for the currently scrolled window only. refreshCards rebuilds them;
     * rendering, hover and clicks read them.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Live HUD editing on the home and hud pages. navigate, init and onClose release its drag
     * state, and it receives raw unscaled mouse coordinates.
     */
    private final HudEditor editor = new HudEditor();
    private final LockerView locker = new LockerView();
    /**
     * The hide_armor module's rows replace the generic option list; see armorDetail.
     */
    private final ArmorSettingsScreen armor = new ArmorSettingsScreen();

    /**
     * The hide_armor detail page uses the armor rows in place of the ModuleSpec option rows and
     * footer.
     */
    private boolean armorDetail() {
        return page.equals("detail") && selected.equals("hide_armor");
    }

    private final FriendsView friends = new FriendsView();
    private final InboxView inbox = new InboxView();
    /**
     * Created only by the gift factory. init and tick dereference it only while page is "gift".
     */
    private GiftView gift;
    /**
     * Last AccountService revision that tick rebuilt for. A change rebuilds the account-backed
     * pages.
     */
    private long accountRevision;

    /**
     * Card geometry in unscaled panel coordinates. Cards are 36 px tall on a 43 px row pitch.
     */
    private record Card(ModuleSpec spec, int x, int y, int w, int h) {
    }

    /**
     * detailParent doubles as the screen to return to for the inbox and gift pages. back,
     * keyPressed and finishClose check it for those pages.
     */
    public static PixelScreen gift(Screen parent, String offerId) {
        PixelScreen screen = new PixelScreen("gift");
        screen.detailParent = parent;
        screen.gift = new GiftView(offerId);
        return screen;
    }

    public static PixelScreen inbox(Screen parent) {
        PixelScreen screen = new PixelScreen("inbox");
        screen.detailParent = parent;
        return screen;
    }
    /**
     * Friends search text at the last rebuild. tick compares it with friends.query() to rebuild
     * when the query changes.
     */
    private String friendQuery = "";
    /**
     * Page the detail view returns to when detailParent is null. editModule sets it to the page
     * that opened the detail view.
     */
    private String detailBack = "mods";
    /**
     * Outer screen restored when leaving a detail page opened from elsewhere, or the inbox or gift
     * page.
     */
    private Screen detailParent;
    /**
     * painting is true during a grid stroke. paintValue is true for painting and false for
     * erasing, which a right-button press selects.
     */
    private boolean painting, paintValue;

    /**
     * Opens a module's detail page directly. Back returns to returnScreen instead of in-menu
     * history.
     */
    public static PixelScreen moduleSettings(String module, Screen returnScreen) {
        PixelScreen screen = new PixelScreen("detail");
        screen.selected = module;
        screen.detailParent = returnScreen;
        return screen;
    }

    /**
     * Leaves the menu only when an outer screen owns this detail view. Otherwise it navigates to
     * the recorded opener page.
     */
    private void backFromDetail() {
        if (detailParent != null) {
            minecraft.setScreen(detailParent);
        } else {
            navigate(detailBack);
        }
    }
    /**
     * -1 marks the start of a stroke, so paint does not draw a line from the previous stroke's
     * last cell.
     */
    private int lastPixelX = -1;
    private int lastPixelY = -1;

    /**
     * Ratio from ModalMetrics. Raw mouse coordinates are divided by it, and rendering scales the
     * pose by it.
     */
    private float uiScale = 1f;

    /**
     * Module card under the mouse, with the time it was first hovered. The tooltip appears after
     * 550 ms on the same card.
     */
    private String hovered = "";
    private long hoverSince;
    private final PixoPlusView plusView = new PixoPlusView();
    /**
     * Tooltip wrapping cache. It is rebuilt only when the description or the TextCache generation
     * changes, so font.split does not run every frame.
     */
    private String tooltipDescription;
    private long tooltipFontGeneration = -1L;
    private List<FormattedCharSequence> tooltipLines = List.of();
    private int tooltipWidth;

    /**
     * Top-left of the editor toolbar, or the home buttons' row. Used to place the multi-select
     * hint.
     */
    private int toolbarX;
    private int toolbarY;
    /**
     * Animated knob position from 0 to 1 for each module card's switch.
     */
    private final Map<String, Float> switches = new HashMap<>();
    /**
     * nanoTime of the previous renderCards frame, for frame-rate independent smoothing. 0 means
     * there is no previous frame.
     */
    private long switchFrame;
    /**
     * Scroll remembered for each page. navigate stores the outgoing page's value and restores the
     * incoming one, defaulting to 0.
     */
    private final Map<String, Integer> scrollPositions = new HashMap<>();

    /**
     * Formatted number labels keyed by option key, each stored with the value it was made from.
     */
    private final Map<String, NumberCaption> numberCaptions = new HashMap<>();
    private record NumberCaption(double value, String text) {
    }

    /**
     * Values are compared by bit pattern, so any change, even 0.0 to -0.0, reformats. Two decimals
     * are printed, then trailing zeros and a bare dot are removed: 1.50 becomes "1.5", 10.00
     * becomes "10", 0.25 stays.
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

    /**
     * Opens the friends page with the friends view switched to its requests list before the first
     * init.
     */
    public static PixelScreen requests() {
        PixelScreen screen = new PixelScreen("friends");
        screen.friends.requests();
        return screen;
    }

    /**
     * Title shown by the Screen base class; every other constructor and factory chains here.
     */
    public PixelScreen() {
        super(Component.literal("Velredex Client"));
    }

    /**
     * Adds a PixelButton. Callers pass true for the current tab or a primary action.
     */
    private void button(int x, int y, int width, int height, String label, boolean active, Runnable action) {
        addRenderableWidget(new PixelButton(x, y, width, height, label, active, action));
    }

    /**
     * History entry. It keeps the module id as well, so going back to a detail page reopens the
     * same module.
     */
    private record Visit(String page, String selected) {
    }

    /**
     * Back and forward stacks with the newest entry on top. navigate caps the back stack at 64 by
     * dropping the oldest entry.
     */
    private final Deque<Visit> backPages = new ArrayDeque<>();
    private final Deque<Visit> forwardPages = new ArrayDeque<>();
    /**
     * Raised while history() navigates, so navigate neither pushes the page again nor clears the
     * forward stack.
     */
    private boolean traversing;
    /**
     * Inputs of the last filtered() result. They start null, so the first call always computes.
     */
    private String filteredQuery, filteredCategory;
    private java.util.List<ModuleSpec> filteredModules;
    /**
     * Option list cache for the freelook and screenshot modules. The module is compared by
     * identity, together with the animation flag it was filtered for.
     */
    private ModuleSpec optionSpec;
    private boolean optionAnimation;
    private java.util.List<ModuleSpec.Option> optionCache;
    /**
     * Menu music rows cached against the identity of the MusicLibrary.entries() list they were
     * built from.
     */
    private java.util.List<MusicLibrary.Entry> musicEntries;
    private java.util.List<ModuleSpec.Option> musicOptions;

    /**
     * Moves the current page onto the opposite stack and opens the top of the source stack. For
     * example, on detail with back holding mods, going back pushes detail to forward and opens
     * mods. An empty back stack falls back to back(); an empty forward stack does nothing.
     */
    public void history(boolean forward) {
        Deque<Visit> source = forward ? forwardPages : backPages;
        Deque<Visit> target = forward ? backPages : forwardPages;
        if (source.isEmpty()) {
            if (!forward) back();
            return;
        }
        target.push(new Visit(page, selected));
        Visit next = source.pop();
        selected = next.selected();
        traversing = true;
        try {
            navigate(next.page());
        } finally {
            traversing = false;
        }
    }

    /**
     * Checks are ordered: an outer returnScreen wins, then locker history, detail, inbox or gift
     * with a parent, and finally the per-page fallback. Pixel Studio and the color page return to
     * detail, home closes, and everything else goes home.
     */
    private void back() {
        if (returnScreen != null) {
            onClose();
            return;
        }
        if (page.equals("locker") && !backPages.isEmpty()) {
            // Step back through the page history instead of jumping straight to the home page.
            history(false);
            return;
        }
        if (page.equals("detail")) {
            backFromDetail();
            return;
        }
        if ((page.equals("inbox") || page.equals("gift")) && detailParent != null) {
            onClose();
            return;
        }
        if (page.equals("pixels") || page.equals("color")) {
            navigate("detail");
        } else if (page.equals("home") || page.equals("hud")) {
            onClose();
        } else {
            navigate("home");
        }
    }

    /**
     * Order matters. History is recorded before page changes. The outgoing scroll is saved under
     * the old page before page is reassigned. rebuildWidgets runs last so init sees the new page
     * and scroll.
     */
    private void navigate(String next) {
        if (!traversing && !page.equals(next)) {
            backPages.push(new Visit(page, selected));
            if (backPages.size() > 64) {
                backPages.removeLast();
            }
            forwardPages.clear();
        }
        if (!page.equals(next)) {
            UiSounds.tab();
        }
        // Releases any drag held by the child views so a press that started on the old page cannot
        // continue on the new one.
        editor.release();
        locker.release();
        friends.release();
        armor.release();
        if (!next.equals("home") && !next.equals("hud")) {
            editor.resetSelectionMode();
        }
        // The editor pages restart the whole-window fade instead of the content slide.
        // contentChanged = 0 keeps contentProgress at full.
        if (liveEditor() || next.equals("home") || next.equals("hud")) {
            menuMotion.reset();
            menuMotion.update(true, System.nanoTime(), MenuEffects.animated());
            contentChanged = 0L;
        } else {
            contentChanged = System.nanoTime();
        }
        scrollPositions.put(page, scroll);
        page = next;
        scroll = scrollPositions.getOrDefault(next, 0);
        status = "";
        rebuildWidgets();
    }

    /**
     * Runs when the screen is installed. It clears any close state left on a reused instance and
     * starts the fade-in.
     */
    @Override
    public void added() {
        closing = 0L;
        exitDrawn = false;
        menuMotion.reset();
        menuMotion.update(true, System.nanoTime(), MenuEffects.animated());
        UiSounds.open();
    }

    /**
     * Also re-run by every rebuildWidgets, which clears the widgets first. Each branch must
     * therefore create all widgets for its page.
     */
    @Override
    protected void init() {
        editor.release();
        int actualScreenWidth = minecraft.getWindow().getGuiScaledWidth();
        int actualScreenHeight = minecraft.getWindow().getGuiScaledHeight();
        // width and height are replaced with the logical size from ModalMetrics. All layout below
        // uses these values, not the window's scaled size.
        ModalMetrics metrics = ModalMetrics.of(actualScreenWidth, actualScreenHeight);
        uiScale = metrics.scale();
        width = metrics.width();
        height = metrics.height();
        pw = 600;
        ph = 340;
        left = metrics.left();
        top = metrics.top();
        contentX = left + 110;
        contentW = pw - 136;
        // Resets the bar to an empty range, so pages that never call scrollRange do not keep the
        // previous page's range.
        scrollRange(0, 0, 0, 0);
        cards.clear();
        input = null;

        // Home has no panel, sidebar or back button. It returns early after placing the centred
        // buttons and recording toolbarX and toolbarY for the multi-select hint.
        if (page.equals("home")) {
            int cx = width / 2;
            int cy = height / 2;
            button(cx - 120, cy - 12, 240, 24, "MOD MENU", true, () -> navigate("mods"));
            button(cx - 120, cy + 20, 156, 22, "Locker", false, () -> navigate("locker"));
            String[] tabs = {"profiles", "inbox", "friends"};
            PixelIconButton.Icon[] icons = {
                    PixelIconButton.Icon.PROFILES, PixelIconButton.Icon.MAIL, PixelIconButton.Icon.FRIENDS
            };
            String[] names = {"Settings profiles", "Inbox", "Friends"};
            for (int i = 0; i < tabs.length; i++) {
                String tab = tabs[i];
                addRenderableWidget(new PixelIconButton(
                        cx + 42 + i * 28, cy + 20, 22, 22, names[i], icons[i],
                        () -> {
                            // Inbox opens in a fresh PixelScreen whose parent is this screen, so
                            // closing it comes back here.
                            if (tab.equals("inbox")) {
                                minecraft.setScreen(inbox(this));
                            } else {
                                navigate(tab);
                            }
                        }));
            }
            toolbarX = cx - 120;
            toolbarY = cy + 44;
            return;
        }
        if (page.equals("hud")) {
            initEditorToolbar();
            return;
        }

        // These pages bring their own navigation, so the sidebar tabs are omitted.
        String[] tabs = page.equals("locker") || page.equals("friends") || page.equals("inbox") || page.equals("gift")
                ? new String[0]
                : new String[] {"mods", "settings", "profiles", "locker", "hud"};
        for (int i = 0; i < tabs.length; i++) {
            String tab = tabs[i];
            int tx = left + 10;
            // Tabs stack at a 30 px pitch from top + 65, giving 65, 95, 125, 155 and 185.
            int ty = top + 65 + i * 30;
            String label = switch (tab) {
                case "mods" -> "Mods";
                case "settings" -> "Settings";
                case "profiles" -> "Profiles";
                case "locker" -> "Locker";
                default -> "HUD Editor";
            };
            button(tx, ty, 84, 22, label, page.equals(tab), () -> navigate(tab));
            // The icon is set on the last child, which depends on button() having just appended
            // this tab's PixelButton.
            if (tab.equals("mods")) {
                ((PixelButton) children().get(children().size() - 1)).icon("velredex_menu");
            } else {
                ((PixelButton) children().get(children().size() - 1)).icon(tab);
            }
        }
        // The plus button appears only with the sidebar. It is inactive without entitlement, and
        // its action re-checks entitlement before navigating.
        if (tabs.length > 0) {
            PixelButton plus = addRenderableWidget(new PixelButton(
                    left + 10, top + 308, 84, 22, "Pixo+", page.equals("pixo+"),
                    () -> {
                        if (NameEffects.entitled()) {
                            navigate("pixo+");
                        }
                    }).icon("pixo_plus"));
            plus.active = NameEffects.entitled();
        }
        // Close/back control in the panel's top-right corner. It is built for every page that
        // reaches this point, so home and hud never get it.
        addRenderableWidget(new PixelIconButton(
                left + pw - 33, top + 10, 20, 20, "Back", PixelIconButton.Icon.CLOSE, this::back));

        switch (page) {
            case "mods" -> initMods();
            case "profiles" -> initProfiles();
            case "settings" -> initSettings();
            // The locker gets callbacks to add widgets, rebuild, restart the content fade, open
            // mods, and open the icons module's detail page.
            case "locker" -> locker.init(
                    left, top, contentX, contentW, value -> addRenderableWidget(value), this::rebuildWidgets,
                    () -> {
                        contentChanged = System.nanoTime();
                        UiSounds.tab();
                    },
                    () -> navigate("mods"),
                    () -> editModule("icons"));
            case "friends" -> friends.init(
                    left, top, contentX, contentW, value -> addRenderableWidget(value), this::rebuildWidgets,
                    () -> navigate("home"));
            case "inbox" -> inbox.init(
                    left, top, contentX, contentW, value -> addRenderableWidget(value), this::rebuildWidgets,
                    this::onClose);
            case "gift" -> gift.init(
                    left, top, contentX, contentW, value -> addRenderableWidget(value), this::rebuildWidgets,
                    () -> minecraft.setScreen(detailParent));
            case "pixo+" -> plusView.init(
                    contentX, top, contentW, value -> addRenderableWidget(value), this::rebuildWidgets);
            case "detail" -> initDetail();
            case "pixels" -> initPixels();
            case "color" -> initColor();
            default -> {
            }
        }
    }

    /**
     * The home and hud pages draw the HUD editor over the world instead of the panel. Rendering,
     * input and navigate branch on this.
     */
    private boolean liveEditor() {
        return page.equals("home") || page.equals("hud");
    }

    /**
     * Tries five positions in order: bottom centre, bottom left, bottom right, top centre, top
     * left. It keeps the first whose box stays more than 10 px clear of every HUD bound.
     * Candidates are multiplied by uiScale because the bounds are in scaled pixels. The box spans
     * from 15 px above y, 35 px tall. If all overlap, bottom centre stays.
     */
    private void initEditorToolbar() {
        int toolbarWidth = 316;
        int targetX = width / 2 - toolbarWidth / 2;
        int targetY = height - 32;
        for (int[] candidate : new int[][] {
                {width / 2 - toolbarWidth / 2, height - 32},
                {12, height - 32},
                {width - toolbarWidth - 12, height - 32},
                {width / 2 - toolbarWidth / 2, 28},
                {12, 28}
        }) {
            double x = candidate[0] * uiScale;
            double y = (candidate[1] - 15) * uiScale;
            double right = x + toolbarWidth * uiScale;
            double bottom = y + 35f * uiScale;
            boolean overlapsHud = HudRenderer.bounds().stream()
                    .anyMatch(bounds -> x < bounds.x() + bounds.w() + 10
                            && right > bounds.x() - 10
                            && y < bounds.y() + bounds.h() + 10
                            && bottom > bounds.y() - 10);
            if (!overlapsHud) {
                targetX = candidate[0];
                targetY = candidate[1];
                break;
            }
        }
        int x = targetX;
        int y = targetY;
        toolbarX = x;
        toolbarY = y;
        // Buttons sit at offsets 0, 76, 182 and 250, so the last one ends at 316, the toolbarWidth
        // used above.
        button(x, y, 70, 20, "Done", true, () -> navigate("home"));
        button(x + 76, y, 100, 20, "Snap: " + (config.profile().snap ? "ON" : "OFF"),
                config.profile().snap, () -> {
                    config.profile().snap = !config.profile().snap;
                    rebuildWidgets();
                });
        // Undo runs directly on the editor; no rebuild follows.
        button(x + 182, y, 62, 20, "Undo", false, editor::undo);
        button(x + 250, y, 66, 20, "Mods", false, () -> navigate("mods"));
    }

    /**
     * Opens a module from inside the menu. Clearing detailParent makes back return to detailBack,
     * the opening page, instead of an outer screen.
     */
    private void editModule(String moduleId) {
        selected = moduleId;
        detailParent = null;
        detailBack = page;
        navigate("detail");
    }

    /**
     * The search responder resets scroll and only recomputes cards, so typing never recreates the
     * focused EditBox.
     */
    private void initMods() {
        input = new EditBox(font, contentX, top + 43, contentW - 30, 20, Component.literal("Search mods"));
        input.setHint(Component.literal("Search mods..."));
        input.setValue(query);
        input.setResponder(value -> {
            query = value;
            scroll = 0;
            refreshCards();
        });
        addRenderableWidget(input);
        addRenderableWidget(new PixelIconButton(
                contentX + contentW - 20, top + 43, 20, 20, "Clear search", () -> {
                    input.setValue("");
                    input.setFocused(true);
                }));

        String[] categories = {"All", "HUD", "Visual", "Movement", "World", "Utility"};
        int available = contentW - 15;
        for (int i = 0; i < categories.length; i++) {
            String name = categories[i];
            // Six category buttons share contentW - 15 with 3 px gaps, using integer division to
            // spread the remainder. With contentW 464, available is 449: button 1 starts at
            // contentX + 77 and is 75 wide, and button 5 ends exactly at contentX + 464.
            int x = contentX + i * available / 6 + i * 3;
            int width = (i + 1) * available / 6 - i * available / 6;
            button(x, top + 70, width, 20, name, category.equals(name), () -> {
                category = name;
                scroll = 0;
                rebuildWidgets();
            });
        }
        refreshCards();
    }

    /**
     * Returns the cached list while query and category are unchanged. The "capes" module is always
     * excluded.
     */
    private java.util.List<ModuleSpec> filtered() {
        if (query.equals(filteredQuery) && category.equals(filteredCategory)) {
            return filteredModules;
        }
        filteredQuery = query;
        filteredCategory = category;
        String filter = query.toLowerCase(Locale.ROOT);
        return filteredModules = Modules.ALL.stream()
                .filter(module -> !module.id().equals("capes"))
                .filter(module -> category.equals("All") || category.equals(module.category()))
                .filter(module -> (module.name() + " " + module.description())
                        .toLowerCase(Locale.ROOT).contains(filter))
                .toList();
    }

    /**
     * Two columns of 228 px width (contentW 464). Visible rows are (340 - 125) / 43 = 5. scroll
     * counts rows. For 23 modules there are 12 rows, scroll clamps to at most 7, and at 7 cards 14
     * to 22 are shown, nine in all.
     */
    private void refreshCards() {
        cards.clear();
        var modules = filtered();
        int columns = 2;
        int width = (contentW - 8) / 2;
        int visibleRows = Math.max(1, (ph - 125) / 43);
        int totalRows = (modules.size() + columns - 1) / columns;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, totalRows - visibleRows)));
        scrollRange(top + 100, visibleRows * 43 - 7, totalRows, visibleRows);
        int first = scroll * columns;
        int last = Math.min(modules.size(), (scroll + visibleRows) * columns);
        for (int index = first; index < last; index++) {
            int offset = index - first;
            int x = contentX + offset % columns * (width + 8);
            int y = top + 100 + offset / columns * 43;
            cards.add(new Card(modules.get(index), x, y, width, 36));
        }
    }

    /**
     * menu_music: the fixed song options are dropped and one boolean option per current library
     * entry is appended, defaulting to true. The list is rebuilt whenever MusicLibrary returns a
     * different list object. For freelook and screenshot, animation-only options are hidden while
     * their animation setting is off. Other modules return options() as is.
     */
    private java.util.List<ModuleSpec.Option> visibleOptions(ModuleSpec module) {
        if (module.id().equals("menu_music")) {
            var released = MusicLibrary.entries();
            if (musicOptions == null || musicEntries != released) {
                musicEntries = released;
                java.util.ArrayList<ModuleSpec.Option> options = new java.util.ArrayList<>();
                for (ModuleSpec.Option option : module.options()) {
                    // Fixed song options are replaced by the current library entries.
                    if (!MenuSelection.SONGS.contains(option.key())) {
                        options.add(option);
                    }
                }
                for (var entry : released) {
                    options.add(ModuleSpec.Option.bool(entry.id(), entry.title(), true));
                }
                musicOptions = java.util.List.copyOf(options);
            }
            return musicOptions;
        }
        boolean freelook = module.id().equals("freelook");
        if (!freelook && !module.id().equals("screenshot")) {
            return module.options();
        }
        boolean animated = freelook
                ? config.state("freelook").bool("animation")
                : config.state("screenshot").text("gallery_view").equals("Scroll");
        // The filter captures animated and freelook, so the cache must be rebuilt when either the
        // module or that setting changes.
        if (optionSpec != module || optionAnimation != animated) {
            optionSpec = module;
            optionAnimation = animated;
            optionCache = module.options().stream()
                    .filter(option -> animated || (freelook
                            ? !option.key().startsWith("transition_")
                            : !option.key().equals("scroll_animation")))
                    .toList();
        }
        return optionCache;
    }

    /**
     * These four modules describe their controls through the currently bound key label, so the
     * text follows rebinding.
     */
    private String description(ModuleSpec module) {
        if (module.id().equals("emotes")) {
            return "Hold " + PixoKeys.label("emotes") + " to choose an emote. Assign slots in Locker > Emotes.";
        }
        if (module.id().equals("snaplook")) {
            return "Hold " + PixoKeys.label("snaplook") + " for the selected view. Release to return.";
        }
        if (module.id().equals("zoom")) {
            return "Hold " + PixoKeys.label("zoom") + " to zoom. Scroll to change magnification.";
        }
        if (module.id().equals("freelook")) {
            return (config.state("freelook").bool("toggle") ? "Press " : "Hold ")
                    + PixoKeys.label("freelook") + " to orbit the camera.";
        }
        return module.description();
    }

    /**
     * state is fetched once and captured by the row closures. Reset rebuilds the widgets so new
     * closures see the reset state.
     */
    private void initDetail() {
        ModuleSpec spec = Modules.get(selected);
        var state = config.state(selected);
        button(contentX, top + 42, 70, 20, "< Back", false, this::backFromDetail);
        toggle(contentX + 76, top + 42, 104, 20, "Enabled",
                () -> state.enabled, () -> {
                    state.enabled = !state.enabled;
                    eu.velredex.client.PixoClient.apply();
                });
        // Reset also re-applies key bindings from the profile, cancels any key capture, returns
        // scroll to the top and saves in the background.
        button(contentX + contentW - 68, top + 42, 68, 20, "Reset", false, () -> {
            config.resetModule(selected);
            PixoKeys.applyProfile();
            binding = "";
            scroll = 0;
            PixoClient.apply();
            PixoClient.saveAsync(null);
            rebuildWidgets();
        });

        // The armor page uses 25 px rows: (340 - 121) / 25 = 8 visible. scroll is clamped to the
        // armor row count before the rows are built.
        if (armorDetail()) {
            int visible = Math.max(1, (ph - 121) / 25);
            scroll = Math.max(0, Math.min(scroll, Math.max(0, armor.rowCount() - visible)));
            scrollRange(top + 84, visible * 25 - 3, armor.rowCount(), visible);
            armor.init(
                    contentX, top + 84, contentW, visible * 25, scroll,
                    binding.equals(selected), widget -> addRenderableWidget(widget), this::rebuildWidgets, () -> {
                        binding = selected;
                        rebuildWidgets();
                    });
            return;
        }

        // When present, the keybind row takes the first 25 px below top + 84 and pushes the
        // options down. See bindingSpace.
        if (bindingSpace() > 0) {
            button(contentX + contentW - 138, top + 84, 138, 22,
                    binding.equals(detailBinding()) ? "Press a key..." : PixoKeys.label(detailBinding()),
                    false, () -> {
                        binding = detailBinding();
                        rebuildWidgets();
                    });
        }
        if (spec.hud()) {
            // Width is min(116, contentW - 262), which is 116 at contentW 464, so it fits between
            // Enabled and Reset.
            button(contentX + 188, top + 42, Math.min(116, contentW - 262), 20, "Move on screen",
                    false, () -> navigate("hud"));
        }

        // Options get (340 - 121 - footer - keybind row) / 25 rows, at least one. Without footer
        // or keybind that is 8 rows; the crosshair's 28 px footer leaves 7. extractRenderState and
        // renderOptions repeat this formula and must match it.
        int extra = detailFooterSpace();
        int visibleOptions = Math.max(1, (ph - 121 - extra - bindingSpace()) / 25);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visibleOptions(spec).size() - visibleOptions)));
        List<ModuleSpec.Option> optionRows = visibleOptions(spec);
        scrollRange(top + 84 + bindingSpace(), visibleOptions * 25 - 3, optionRows.size(), visibleOptions);
        for (int i = scroll; i < Math.min(optionRows.size(), scroll + visibleOptions); i++) {
            var option = optionRows.get(i);
            int y = top + 84 + bindingSpace() + (i - scroll) * 25;
            int controlX = contentX + contentW - 138;
            // Invalid template text is tinted and reported in status but not stored, so the saved
            // value stays the last valid one.
            if (option.kind().equals("text")) {
                EditBox field = new EditBox(font, contentX + contentW - 228, y, 228, 22,
                        Component.literal(option.label() + ". " + HudTemplates.hint(selected)));
                field.setMaxLength(96);
                field.setValue(state.text(option.key()));
                field.setTooltip(Tooltip.create(
                        Component.literal(HudTemplates.hint(selected))));
                field.setResponder(value -> {
                    boolean valid = HudTemplates.valid(selected, value);
                    field.setTextColor(valid ? 0xffe0e0e0 : 0xffff7777);
                    if (valid) {
                        state.set(option.key(), value);
                        status = "";
                    } else {
                        status = "Allowed placeholders: " + HudTemplates.hint(selected);
                    }
                });
                addRenderableWidget(field);
            } else if (option.kind().equals("number")) {
                button(controlX, y, 25, 22, "-", false, () -> changeNumber(option, -1));
                button(controlX + 113, y, 25, 22, "+", false, () -> changeNumber(option, 1));
            } else if (option.kind().equals("boolean")) {
                // Modules with MenuSelection keys read and toggle through MenuSelection rather
                // than the raw bool, and canToggle may refuse the change. After a change the
                // profile is normalised. Turning on a fancy_gui option also enables the module.
                toggle(controlX + 102, y, 36, 22, "",
                        () -> MenuSelection.keys(selected).contains(option.key())
                                ? MenuSelection.enabled(state, option.key())
                                : state.bool(option.key()), () -> {
                        if (!MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key())) return;
                        state.set(option.key(), MenuSelection.keys(selected).contains(option.key())
                                ? !MenuSelection.enabled(state, option.key()) : !state.bool(option.key()));
                        if (!MenuSelection.keys(selected).isEmpty()) MenuSelection.normalize(config.profile());
                        if (selected.equals("fancy_gui") && state.bool(option.key())) state.enabled = true;
                        eu.velredex.client.PixoClient.apply();
                        // These three options change the layout: peek and use_keybind add or
                        // remove the keybind row, and the freelook animation flag changes the
                        // option list. The widgets are rebuilt only for them.
                        if ((selected.equals("chat") && option.key().equals("peek"))
                                || (selected.equals("freelook") && option.key().equals("animation"))
                                || (selected.equals("fullbright") && option.key().equals("use_keybind"))) {
                            rebuildWidgets();
                        }
                    }).usingAnimation(detailAnimation(option.key()))
                    .enabledWhen(() -> (!selected.equals("fullbright")
                            || state.enabled
                            || option.key().equals("use_keybind"))
                            && MenuSelection.canToggle(state, MenuSelection.keys(selected), option.key()));
            } else if (option.kind().equals("color")) {
                // The label shows "Chroma" or the hex. The colored swatch is drawn separately in
                // extractRenderState and renderOptions.
                button(controlX, y, 138, 22, Colors.isChroma(state.text(option.key())) ? "Chroma"
                                : Colors.hex(Colors.parse(state.text(option.key()))),
                        false, () -> openColor(option));
            } else {
                // Cycles to the next choice. An unknown stored value has indexOf -1, so (-1 + 1) %
                // n picks the first choice.
                button(controlX, y, 138, 22, state.text(option.key()), false, () -> {
                    state.set(option.key(), option.choices().get(
                            (option.choices().indexOf(state.text(option.key())) + 1) % option.choices().size()));
                    PixoClient.apply();
                    rebuildWidgets();
                });
            }
        }
        // The icon footer splits into a Locker shortcut and a style cycler.
        if (selected.equals("icons")) {
            button(contentX, top + ph - 54, contentW / 2 - 4, 22, "Choose icon in Locker", true, () -> {
                locker.showIcons();
                navigate("locker");
            });
            IconCatalog.Icon icon = PlayerIcons.selected();
            List<IconCatalog.Icon> variants = IconCatalog.styles(icon.id()).stream()
                    .filter(entry -> AccountService.usable("icon:" + entry.id()))
                    .toList();
            // Style variants are limited to those AccountService reports usable. The cycler is
            // active only with more than one variant. If the current icon is not in the list,
            // indexOf gives -1 and the first variant is chosen.
            var stylePicker = new PixelButton(contentX + contentW / 2 + 2, top + ph - 54, contentW / 2 - 2, 22,
                    "Style: " + (icon.parent().isEmpty() ? "Default" : icon.name()), false, () -> {
                int current = variants.indexOf(icon);
                config.cosmetics().iconId = variants.get((current + 1) % variants.size()).id();
                PixoClient.apply();
                PixoClient.saveAsync(null);
                rebuildWidgets();
            });
            stylePicker.active = variants.size() > 1;
            addRenderableWidget(stylePicker);
        }
        // Each footer button sits at top + ph - 54, inside the 28 px that detailFooterSpace
        // reserves.
        if (selected.equals("crosshair")) {
            button(contentX, top + ph - 54, contentW, 22, "Open Pixel Studio", true, () -> navigate("pixels"));
        }
        if (selected.equals("screenshot")) {
            button(contentX, top + ph - 54, contentW, 22, "Screenshot Gallery", true,
                    () -> minecraft.setScreen(new ScreenshotGalleryScreen(this)));
        }
        if (selected.equals("chat")) {
            button(contentX, top + ph - 54, contentW, 22, "Chat windows", true,
                    () -> minecraft.setScreen(ChatSettingsScreen.windows(this)));
        }
        if (selected.equals("spotify")) {
            button(contentX, top + ph - 54, contentW, 22, "Playback controls", true,
                    () -> minecraft.setScreen(new SpotifyScreen(this)));
        }
    }

    /**
     * Must list the same modules that receive a footer button in initDetail, or options will
     * overlap that button.
     */
    private int detailFooterSpace() {
        return Set.of("crosshair", "screenshot", "chat", "icons", "spotify").contains(selected) ? 28 : 0;
    }

    /**
     * Adds one step, clamps to the option's min and max, and rounds to three decimals so float
     * drift does not pile up. For example, 0.1 + 0.2 is stored as 0.3, not 0.30000000000000004.
     */
    private void changeNumber(ModuleSpec.Option option, int direction) {
        var state = config.state(selected);
        double next = state.number(option.key()) + option.step() * direction;
        state.set(option.key(), Math.round(Math.max(option.min(), Math.min(option.max(), next)) * 1000.0) / 1000.0);
        PixoClient.apply();
    }

    /**
     * Pixel snapshots with the newest first, at most 32. They are tied to the profile object in
     * pixelOwner and cleared when the active profile changes.
     */
    private final Deque<boolean[]> pixelUndo = new ArrayDeque<>();
    private ClientConfig.Profile pixelOwner;
    /**
     * Cached meshes for the picker. colorArea is rebuilt only when hue changes; hueStrip never
     * changes.
     */
    private PixelGeometry.Mesh colorArea;
    private PixelGeometry.Mesh hueStrip;
    private float colorAreaHue;
    /**
     * Cache key for the grid mesh: a copy of the pattern it was built from, the cell size and the
     * theme.
     */
    private boolean[] gridPixels;
    private int gridCell;
    private boolean pixelGridClassic;
    private PixelGeometry.Mesh pixelGrid;
    private PixelGeometry.Mesh previewGrid;
    private int previewWidth;

    /**
     * Edge length of the square pattern, derived from the profile's pixel array.
     */
    private int pixelSize() {
        return PixelPattern.size(config.profile().pixels);
    }

    /**
     * Snapshots the pattern before a mutation. A change of profile first discards the old
     * profile's history.
     */
    private void rememberPixels() {
        if (pixelOwner != config.profile()) {
            pixelUndo.clear();
            pixelOwner = config.profile();
        }
        if (pixelUndo.size() >= 32) {
            pixelUndo.removeLast();
        }
        pixelUndo.addFirst(config.profile().pixels.clone());
    }

    /**
     * Sizes run from 3 to 17. A step out of range returns before any snapshot is taken, so it
     * leaves no empty undo entry.
     */
    private void resizePixels(int delta) {
        int size = pixelSize() + delta;
        if (size < 3 || size > 17) return;
        rememberPixels();
        config.profile().pixels = PixelPattern.resize(config.profile().pixels, size);
        painting = false;
        rebuildWidgets();
    }

    /**
     * Cell size is min(64, 190 / size): 63 px at size 3, 21 px at size 9 and 11 px at size 17.
     */
    private void initPixels() {
        if (pixelOwner != config.profile()) {
            pixelUndo.clear();
            pixelOwner = config.profile();
        }
        int size = pixelSize();
        cell = Math.min(64, (ph - 150) / size);
        gridX = contentX + 8;
        gridY = top + 70;
        button(contentX, top + 40, 80, 20, "< Crosshair", false, () -> navigate("detail"));
        button(contentX + 100, top + 40, 24, 20, "-", false, () -> resizePixels(-1));
        button(contentX + 198, top + 40, 24, 20, "+", false, () -> resizePixels(1));

        int actionsX = contentX + 234;
        int actionsWidth = contentW - 234;
        var preview = addRenderableWidget(new PixelButton(
                actionsX, top + 158, actionsWidth, 22, "In-game preview", true,
                () -> minecraft.setScreen(new CrosshairPreviewScreen(this))));
        // The in-game preview needs a loaded world.
        preview.active = minecraft.level != null;
        // Clear and Mirror mutate the array in place without rebuilding. renderPixels notices the
        // change through its Arrays.equals check.
        button(actionsX, top + 187, actionsWidth, 22, "Clear", false, () -> {
            rememberPixels();
            Arrays.fill(config.profile().pixels, false);
        });
        // Copies the left half onto the right half. With size 5, column 0 goes to 4 and column 1
        // to 3, while the middle column 2 stays.
        button(actionsX, top + 216, actionsWidth, 22, "Mirror X", false, () -> {
            rememberPixels();
            int editSize = pixelSize();
            boolean[] pixels = config.profile().pixels;
            for (int y = 0; y < editSize; y++) {
                for (int x = 0; x < editSize / 2; x++) {
                    pixels[y * editSize + editSize - 1 - x] = pixels[y * editSize + x];
                }
            }
        });
        // Restores the newest snapshot by replacing the profile's array outright.
        button(actionsX, top + 245, actionsWidth, 22, "Undo", false, () -> {
            if (!pixelUndo.isEmpty()) {
                config.profile().pixels = pixelUndo.removeFirst();
                rebuildWidgets();
            }
        });
        // Switches the crosshair module to the custom preset and enables it. The pattern already
        // lives in the profile.
        button(contentX, top + ph - 44, contentW, 22, "Use crosshair", true, () -> {
            config.state("crosshair").set("preset", "Custom");
            config.state("crosshair").enabled = true;
            eu.velredex.client.PixoClient.apply();
            status = "Custom crosshair selected";
        });
    }

    /**
     * 28 px rows: (340 - 137) / 28 = 7 profiles visible, each with rename, export and delete icons
     * at its right.
     */
    private void initProfiles() {
        int visible = Math.max(1, (ph - 137) / 28);
        List<String> names = config.names();
        scroll = Math.max(0, Math.min(scroll, Math.max(0, names.size() - visible)));
        scrollRange(top + 48, visible * 28 - 6, names.size(), visible);
        for (int i = scroll; i < Math.min(names.size(), scroll + visible); i++) {
            String name = names.get(i);
            int y = top + 48 + (i - scroll) * 28;
            button(contentX, y, contentW - 96, 22, name + (name.equals(config.active()) ? "  [ACTIVE]" : ""),
                    name.equals(config.active()), () -> {
                        config.select(name);
                        editor.resetSession();
                        eu.velredex.client.PixoClient.apply();
                        rebuildWidgets();
                    });
            // Renaming opens ProfileCodeScreen. Its callback renames, reports, and saves in the
            // background, turning the status into "Saving failed" if the save reports failure.
            addRenderableWidget(new PixelIconButton(
                    contentX + contentW - 90, y, 26, 22, "Rename " + name,
                    PixelIconButton.Icon.EDIT,
                    () -> minecraft.setScreen(ProfileCodeScreen.renameProfile(this, name, renamed -> {
                        config.rename(name, renamed);
                        status = "Profile renamed";
                        PixoClient.saveAsync(ok -> {
                            if (!ok) status = "Saving failed";
                        });
                    }))));
            addRenderableWidget(new PixelIconButton(
                    contentX + contentW - 58, y, 26, 22, "Export " + name,
                    PixelIconButton.Icon.EXPORT,
                    () -> minecraft.setScreen(new ProfileCodeScreen(
                            this, config.exportProfile(name), ignored -> {
                            }))));
            // Deletion needs two clicks. The first sets status to a prompt naming the profile, and
            // the second matches that exact text. Any other status change, including navigate
            // clearing it, cancels the confirmation.
            addRenderableWidget(new PixelIconButton(
                    contentX + contentW - 26, y, 26, 22, "Delete " + name,
                    PixelIconButton.Icon.TRASH, () -> {
                        if (status.equals("Click the trash can again to delete " + name)) {
                            try {
                                config.delete(name);
                                editor.resetSession();
                                eu.velredex.client.PixoClient.apply();
                                status = "Profile deleted";
                                rebuildWidgets();
                            } catch (IllegalArgumentException exception) {
                                status = exception.getMessage();
                            }
                        } else {
                            status = "Click the trash can again to delete " + name;
                        }
                    }));
        }
        // Name box width is max(50, contentW - 166), which is 298 at contentW 464. It is capped at
        // 32 characters.
        input = new EditBox(font, contentX, top + ph - 78, Math.max(50, contentW - 166), 20,
                Component.literal("Profile name"));
        input.setMaxLength(32);
        input.setHint(Component.literal("Profile name"));
        addRenderableWidget(input);
        button(contentX + contentW - 160, top + ph - 78, 76, 20, "New", true, () -> createProfile(false));
        button(contentX + contentW - 78, top + ph - 78, 78, 20, "Duplicate", false, () -> createProfile(true));
        // Import reports the imported profile's name and saves. A failed save replaces the
        // message.
        button(contentX, top + ph - 51, contentW, 20, "Import profile code", false,
                () -> minecraft.setScreen(new ProfileCodeScreen(this, null, code -> {
                    String imported = config.importProfile(code);
                    status = "Imported " + imported;
                    PixoClient.saveAsync(ok -> {
                        if (!ok) status = "Imported; saving failed";
                    });
                })));
    }

    /**
     * Both buttons read the shared name box. An IllegalArgumentException from config.create is
     * shown as the status text instead of propagating.
     */
    private void createProfile(boolean duplicate) {
        try {
            config.create(input.getValue(), duplicate);
            editor.resetSession();
            eu.velredex.client.PixoClient.apply();
            status = "Profile created";
            rebuildWidgets();
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        }
    }

    /**
     * scroll is forced to 0; settings never scroll. Two 224 px columns are used, and x is the
     * right column's left edge.
     */
    private void initSettings() {
        scroll = 0;
        int column = (contentW - 16) / 2;
        int x = contentX + column + 16;
        var profile = config.profile();
        String[] groups = {"Appearance", "HUD & Layout", "Tools"};
        // Group tabs are (464 - 12) / 3 = 150 px wide on a 156 px pitch. Switching restarts the
        // content fade.
        int tabWidth = (contentW - 12) / groups.length;
        for (int i = 0; i < groups.length; i++) {
            int group = i;
            button(contentX + i * (tabWidth + 6), top + 47, tabWidth, 23, groups[i],
                    settingsGroup == i, () -> {
                        settingsGroup = group;
                        contentChanged = System.nanoTime();
                        rebuildWidgets();
                    });
        }
        if (settingsGroup == 0) {
            button(contentX, top + 104, column, 24,
                    "Design: " + (profile.darkMode ? "Classic Dark" : "Classic"), false, () -> {
                        profile.darkMode = !profile.darkMode;
                        eu.velredex.client.PixoClient.apply();
                        rebuildWidgets();
                        PixoClient.saveAsync(null);
                    });
            button(x, top + 104, column, 24, "Fancy GUI settings", false,
                    () -> minecraft.setScreen(moduleSettings("fancy_gui", this)));
            int y = top + 136;
            int spacing = 32;
            // These toggles flip profile flags directly without saving. removed() saves when the
            // screen goes away.
            toggle(contentX, y, column, 24, "Menu Blur",
                    () -> profile.menuBlur, () -> profile.menuBlur = !profile.menuBlur);
            toggle(x, y, column, 24, "Window Shadow",
                    () -> profile.windowShadow, () -> profile.windowShadow = !profile.windowShadow);
            y += spacing;
            toggle(contentX, y, column, 24, "Animations",
                    () -> profile.animations, () -> profile.animations = !profile.animations);
            toggle(x, y, column, 24, "Fade hover effects",
                    () -> profile.hoverFade, () -> profile.hoverFade = !profile.hoverFade);
            y += spacing;
            toggle(contentX, y, column, 24, "Startup Animation",
                    () -> profile.startupAnimation, () -> profile.startupAnimation = !profile.startupAnimation);
            toggle(x, y, column, 24, "Animated Background",
                    () -> profile.animatedBackground, () -> profile.animatedBackground = !profile.animatedBackground);
            y += spacing;
            toggle(contentX, y, column, 24, "Remember Menu",
                    () -> profile.rememberMenu, () -> profile.rememberMenu = !profile.rememberMenu);
            toggle(x, y, column, 24, "UI Sounds",
                    () -> profile.uiSounds, () -> profile.uiSounds = !profile.uiSounds);
        } else if (settingsGroup == 1) {
            toggle(contentX, top + 145, column, 24, "Smooth Text Update",
                    () -> profile.smoothText, () -> profile.smoothText = !profile.smoothText);
            toggle(x, top + 145, column, 24, "Hide HUD in F3",
                    () -> profile.hideHudInDebug, () -> profile.hideHudInDebug = !profile.hideHudInDebug);
            toggle(contentX, top + 177, column, 24, "Screen Sections",
                    () -> profile.sections, () -> profile.sections = !profile.sections);
            toggle(x, top + 177, column, 24, "Snapping",
                    () -> profile.snap, () -> profile.snap = !profile.snap);
            // HUD & Layout puts its buttons at top + 104 and its toggles at top + 145 and top +
            // 177.
            button(contentX, top + 104, column, 24, "Open HUD Editor", false, () -> navigate("hud"));
            button(x, top + 104, column, 24, "Reset HUD positions", false, () -> {
                config.resetLayout();
                editor.resetSession();
                status = "HUD positions reset";
            });
        } else {
            button(contentX, top + 184, column, 24,
                    binding.equals("menu") ? "Press key / mouse (Esc cancels)"
                            : "Menu key: " + PixoKeys.label("menu"), false, () -> {
                        binding = "menu";
                        rebuildWidgets();
                    });
            button(contentX, top + 104, column, 24, "Key Binds", false,
                    () -> minecraft.setScreen(new KeyBindsScreen(
                            this, minecraft.options)));
            button(x, top + 104, column, 24, "Video Settings", false,
                    () -> eu.velredex.client.PixoClient.openSodium(this));
            button(contentX, top + 145, column, 24, "Voice Chat", false,
                    () -> eu.velredex.client.PixoClient.openVoiceChat(this));
            button(x, top + 145, column, 24, "Setup wizard", false,
                    () -> minecraft.setScreen(new SetupScreen(this)));
            button(x, top + 184, column, 24, "Host world", false,
                    () -> minecraft.setScreen(new HostWorldScreen(this)));
        }
    }

    /**
     * Row 0 is twelve greys from black to white (value column / 11). Rows 1 to 3 step hue by
     * column / 12, with saturation 0.9, 0.45 and 0.8. Row 3 is darkened to value 0.48. For
     * example, row 3 column 6 is hue 0.5, saturation 0.8, value 0.48.
     */
    private static int palette(int row, int column) {
        if (row == 0) {
            return Colors.hsv(0f, 0f, column / 11f);
        }
        return Colors.hsv(column / 12f, row == 1 ? 0.9f : row == 2 ? 0.45f : 0.8f, row == 3 ? 0.48f : 1f);
    }

    /**
     * rgbFields is cleared first so syncRgb skips fields from the previous build. After the loop
     * syncRgb fills all three from the current HSV.
     */
    private void initColor() {
        colorX = contentX;
        colorY = top + 55;
        Arrays.fill(rgbFields, null);
        input = new EditBox(font, contentX + 228, top + 65, 208, 20, Component.literal("Hex color"));
        input.setMaxLength(7);
        input.setValue(Colors.hex(pickedColor()));
        // A hex that fails to parse only tints the field. HSV keeps its last valid value.
        input.setResponder(value -> {
            try {
                float[] hsv = Colors.hsv(Colors.parse(value));
                hue = hsv[0];
                saturation = hsv[1];
                this.value = hsv[2];
                input.setTextColor(0xffe0e0e0);
                syncRgb();
            } catch (RuntimeException exception) {
                input.setTextColor(0xffff7777);
            }
        });
        addRenderableWidget(input);
        String[] labels = {"Red", "Green", "Blue"};
        for (int i = 0; i < 3; i++) {
            EditBox field = new EditBox(
                    font, contentX + 228 + i * 72, top + 130, 64, 20,
                    Component.literal(labels[i] + " (0-255)"));
            field.setMaxLength(3);
            rgbFields[i] = field;
            addRenderableWidget(field);
            // Rebuilds RGB from all three fields, shifting each channel in. If any field is not a
            // number from 0 to 255, the field being edited is tinted and nothing changes.
            field.setResponder(value -> {
                if (syncingColor) return;
                try {
                    int rgb = 0;
                    for (EditBox other : rgbFields) {
                        int channel = Integer.parseInt(other.getValue());
                        if (channel < 0 || channel > 255) throw new IllegalArgumentException();
                        rgb = rgb << 8 | channel;
                    }
                    pick(rgb);
                    for (EditBox other : rgbFields) other.setTextColor(0xffe0e0e0);
                } catch (RuntimeException exception) {
                    field.setTextColor(0xffff7777);
                }
            });
        }
        syncRgb();
        // chroma keeps only saturation and value. Turning it on for a near-grey or near-black
        // color would give a dull cycle, so both are raised to 1.
        toggle(contentX + 228, top + 157, 208, 22, "Chroma", () -> chroma, () -> {
            chroma = !chroma;
            if (chroma && (saturation < 0.01f || value < 0.01f)) {
                saturation = 1f;
                value = 1f;
                pick(pickedColor());
            }
        });
        periodField = new EditBox(font, contentX + 364, top + 184, 72, 20,
                Component.literal("Chroma cycle, 1-60 seconds"));
        periodField.setMaxLength(5);
        periodField.setValue(Float.toString(chromaPeriod));
        periodField.setResponder(value -> {
            try {
                float seconds = Float.parseFloat(value);
                if (!Float.isFinite(seconds) || seconds < 1f || seconds > 60f) throw new IllegalArgumentException();
                chromaPeriod = seconds;
                periodField.setTextColor(0xffe0e0e0);
            } catch (RuntimeException exception) {
                periodField.setTextColor(0xffff7777);
            }
        });
        addRenderableWidget(periodField);
        // Saves to the profile's custom colors. An existing copy is moved to the front, and the
        // list is trimmed to the 16 swatch slots.
        button(contentX, top + 300, 192, 22, "Save color", false, () -> {
            if (!validColorFields()) return;
            String color = colorValue();
            List<String> colors = config.profile().customColors;
            colors.remove(color);
            colors.add(0, color);
            while (colors.size() > 16) colors.removeLast();
            status = "Color saved";
        });
        // Apply validates every field first. Standalone use hands the value to the consumer and
        // leaves; otherwise the value is written to the module option and the detail page is
        // reopened.
        button(contentX + 228, top + 300, 101, 22, "Apply", true, () -> {
            if (!validColorFields()) return;
            if (customColorApply != null) {
                customColorApply.accept(colorValue());
                minecraft.setScreen(returnScreen);
                return;
            }
            config.state(selected).set(colorKey, colorValue());
            PixoClient.apply();
            navigate("detail");
        });
        button(contentX + 335, top + 300, 101, 22, "Cancel", false, () -> {
            if (customColorApply != null) {
                minecraft.setScreen(returnScreen);
            } else {
                navigate("detail");
            }
        });
    }

    /**
     * Validates the hex, all three channels and, only in chroma mode, the period. The first
     * failure sets a combined message.
     */
    private boolean validColorFields() {
        try {
            Colors.parse(input.getValue());
            for (EditBox field : rgbFields) {
                int channel = Integer.parseInt(field.getValue());
                if (channel < 0 || channel > 255) throw new IllegalArgumentException();
            }
            if (chroma) {
                float seconds = Float.parseFloat(periodField.getValue());
                if (!Float.isFinite(seconds) || seconds < 1f || seconds > 60f) throw new IllegalArgumentException();
            }
            return true;
        } catch (RuntimeException exception) {
            status = "Use HEX, RGB 0-255 and cycle 1-60 seconds";
            return false;
        }
    }

    private void renderColor(GuiGraphicsExtractor g) {
        renderColorContents(g);
    }

    /**
     * The saturation/value area is 192 by 120 in 3 px blocks. Saturation is x / 189 and value is 1
     * - y / 117, so the last block reaches exactly 1 and 0. The hue strip uses 2 px columns at hue
     * x / 192.
     */
    private void renderColorContents(GuiGraphicsExtractor g) {
        if (colorArea == null || colorAreaHue != hue) {
            PixelGeometry.Builder builder = new PixelGeometry.Builder();
            for (int y = 0; y < 120; y += 3) {
                for (int x = 0; x < 192; x += 3) {
                    builder.rect(x, y, 3, 3, Colors.hsv(hue, x / 189f, 1f - y / 117f));
                }
            }
            colorArea = builder.build(192, 120);
            colorAreaHue = hue;
        }
        if (hueStrip == null) {
            PixelGeometry.Builder builder = new PixelGeometry.Builder();
            for (int x = 0; x < 192; x += 2) {
                builder.rect(x, 0, 2, 12, Colors.hsv(x / 192f, 1f, 1f));
            }
            hueStrip = builder.build(192, 12);
        }
        colorArea.draw(g, colorX, colorY, 1, -1);
        hueStrip.draw(g, colorX, colorY + 128, 1, -1);
        // Marker positions use the same 189 and 117 spans that colorPick divides by, so the marker
        // follows the pointer.
        int px = colorX + Math.round(saturation * 189);
        int py = colorY + Math.round((1f - value) * 117);
        PixelStyle.box(g, px - 2, py - 2, 5, 5, 0, PixelStyle.WHITE);
        g.fill(colorX + Math.round(hue * 190), colorY + 127, colorX + Math.round(hue * 190) + 2,
                colorY + 141, PixelStyle.WHITE);
        PixelStyle.text(g, "HEX", contentX + 228, top + 49, PixelStyle.MUTED);
        // The preview box fills with the color that Apply or Save would store.
        PixelStyle.box(g, contentX + 228, top + 94, 208, 20, Colors.parse(colorValue()), PixelStyle.LINE);
        for (int i = 0; i < 3; i++) {
            PixelStyle.text(g, new String[] {"R", "G", "B"}[i], contentX + 228 + i * 72, top + 118,
                    PixelStyle.MUTED);
        }
        PixelStyle.text(g, "Cycle (seconds)", contentX + 228, top + 190, PixelStyle.MUTED);
        PixelStyle.text(g, "Palette", contentX, top + 208, PixelStyle.MUTED);
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 12; column++) {
                PixelStyle.box(g, contentX + column * 16, top + 223 + row * 17, 15, 16,
                        palette(row, column), PixelStyle.LINE);
            }
        }
        PixelStyle.text(g, "Your colors", contentX + 228, top + 227, PixelStyle.MUTED);
        // 16 slots in two rows of 8 on a 26 px pitch. Empty slots are drawn in the surface color.
        for (int i = 0; i < 16; i++) {
            int color = i < config.profile().customColors.size()
                    ? Colors.parse(config.profile().customColors.get(i)) : PixelStyle.SURFACE;
            PixelStyle.box(g, contentX + 228 + i % 8 * 26, top + 241 + i / 8 * 26, 23, 23, color,
                    PixelStyle.LINE);
        }
    }

    /**
     * Hue divides by 191 and clamps to 0.999, so dragging to the far right never wraps to red. HSV
     * is saved before setting the hex because the hex responder re-parses it into HSV. Restoring
     * keeps the exact dragged position, for example a hue that a zero saturation would otherwise
     * lose.
     */
    private boolean colorPick(double x, double y) {
        if (hueDragging) {
            hue = (float) Math.max(0.0, Math.min(0.999, (x - colorX) / 191.0));
        } else {
            saturation = (float) Math.max(0.0, Math.min(1.0, (x - colorX) / 189.0));
            value = (float) Math.max(0.0, Math.min(1.0, 1.0 - (y - colorY) / 117.0));
        }
        float keepHue = hue;
        float keepSaturation = saturation;
        float keepValue = value;
        input.setValue(Colors.hex(pickedColor()));
        hue = keepHue;
        saturation = keepSaturation;
        value = keepValue;
        syncRgb();
        return true;
    }

    /**
     * Draws in stages: backdrop, HUD, a new stratum, then the scaled and slid panel, widgets,
     * overlays and tooltips. The live editor is drawn last, outside the scale.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int rawMouseX, int rawMouseY, float delta) {
        int mouseX = rawMouseX;
        int mouseY = rawMouseY;
        // The transition targets visible until closing is set, then fades out.
        float opacity = menuMotion.update(closing == 0L, System.nanoTime(), MenuEffects.animated());
        float pageOpacity = contentProgress();
        panelOffset = (1f - opacity) * 12f;
        contentOffset = liveEditor() ? 0f : (1f - pageOpacity) * 7f;
        // Signals tick that the fully transparent close frame has been drawn.
        if (closing != 0L && opacity == 0f) {
            exitDrawn = true;
        }
        // Backdrop alpha is 56 over the live editor and 102 over the panel, scaled by opacity and
        // combined with a fixed RGB.
        g.fill(
                0, 0, g.guiWidth(), g.guiHeight(),
                (int) (opacity * (liveEditor() ? 56 : 102)) << 24 | 0xb0710);
        // The HUD takes mouse interaction only in the live editor and only while not closing.
        HudRenderer.render(g, liveEditor() && closing == 0L, rawMouseX, rawMouseY);
        g.nextStratum();
        // Converts the mouse into panel coordinates the same way the input handlers do.
        mouseX = (int) (mouseX / uiScale);
        mouseY = (int) (mouseY / uiScale - panelOffset);
        float windowOpacity = UiOpacity.push(g, opacity);
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        g.pose().translate(0f, panelOffset);
        if (!liveEditor()) {
            g.nextStratum();
        }
        if (liveEditor()) {
            if (page.equals("home") && !editor.busy()) {
                int cx = width / 2;
                int cy = height / 2;
                PixelStyle.wordmark(g, cx - 120, cy - 82, 240);
            }
            if (editor.multiSelect() && !editor.busy()) {
                PixelStyle.center(
                        g, "Multi-select [Ctrl]",
                        toolbarX + (page.equals("home") ? 120 : 158),
                        toolbarY + (page.equals("home") ? 26 : -13),
                        PixelStyle.GOLD);
            }
        } else {
            // Panel chrome. The classic theme fills a sidebar panel and moves the logo and
            // wordmark up.
            UiTheme.window(g, left, top, pw, ph);
            if (UiTheme.classic()) g.fill(left + 1, top + 35, left + 103, top + ph - 2, PixelStyle.PANEL);
            g.fill(left + 103, top + 1, left + 104, top + ph - 1, PixelStyle.LINE);
            PixelStyle.logo(g, left + 12, top + (UiTheme.classic() ? 5 : 16), 2);
            PixelStyle.text(g, "Velredex", left + 44, top + (UiTheme.classic() ? 10 : 19), PixelStyle.WHITE);
            PixelStyle.text(
                    g, "Client", left + 44, top + (UiTheme.classic() ? 22 : 31),
                    UiTheme.dark() ? 0xffc38aff : 0xff5311a2);
            // Page body: slid by contentOffset and faded by page opacity, with the body mouse X
            // shifted to match.
            g.pose().pushMatrix();
            g.pose().translate(contentOffset, 0f);
            float previousPageOpacity = UiOpacity.push(g, pageOpacity);
            int bodyMouseX = (int) (mouseX - contentOffset);
            String title = switch (page) {
                case "mods" -> "Mods";
                case "profiles" -> "Profiles";
                case "settings" -> "Settings";
                case "locker" -> "Locker";
                case "friends" -> "Friends";
                case "inbox" -> "Inbox";
                case "pixo+" -> "Pixo+";
                case "detail" -> Modules.get(selected).name();
                case "pixels" -> "Pixel Studio";
                case "color" -> "Color palette";
                default -> page.substring(0, 1).toUpperCase() + page.substring(1);
            };
            PixelStyle.text(g, title, contentX, top + 17, UiTheme.heading());
            if (page.equals("pixo+")) plusView.draw(g);
            if (page.equals("inbox")) inbox.render(g, bodyMouseX, mouseY);
            if (page.equals("gift")) gift.render(g);
            if (page.equals("mods")) renderCards(g, bodyMouseX, mouseY);
            if (page.equals("locker")) locker.render(g, bodyMouseX, mouseY);
            if (page.equals("friends")) friends.render(g, bodyMouseX, mouseY);
            if (page.equals("detail")) {
                PixelStyle.text(
                        g, TextCache.trim(font, description(Modules.get(selected)), contentW),
                        contentX, top + 69, PixelStyle.MUTED);
                renderOptions(g);
            }
            if (page.equals("pixels")) renderPixels(g);
            if (page.equals("color")) renderColor(g);
            // Settings draws a framed panel behind each widget in the content area below top +
            // 100, which skips the group tabs at top + 47.
            if (page.equals("settings")) {
                for (GuiEventListener widget : children()) {
                    if (widget instanceof AbstractWidget settingWidget
                            && settingWidget.getX() >= contentX
                            && settingWidget.getY() >= top + 100) {
                        PixelStyle.box(g, settingWidget.getX() - 3, settingWidget.getY() - 2,
                                settingWidget.getWidth() + 6, settingWidget.getHeight() + 4,
                                PixelStyle.PANEL, PixelStyle.LINE);
                    }
                }
            }
            if (page.equals("settings")) {
                String description = switch (settingsGroup) {
                    case 0 -> "Design, motion, sound and Minecraft menus";
                    case 1 -> "HUD visibility, movement and alignment";
                    default -> "Game shortcuts and setup";
                };
                PixelStyle.text(g, description, contentX, top + 83, PixelStyle.MUTED);
            }
            // Footer precedence: status first. Otherwise a connection status on one chat module's
            // detail page, the module count on mods, or the template hint on modules with HUD
            // templates.
            String footer = status.isEmpty()
                    ? page.equals("detail") && selected.equals("twitch_chat")
                    ? TwitchChat.status()
                    : page.equals("mods") ? filtered().size() + " mods"
                    : page.equals("detail") && HudTemplates.supports(selected)
                    ? "Allowed placeholders: " + HudTemplates.hint(selected) : ""
                    : status;
            PixelStyle.text(g, TextCache.trim(font, footer, contentW), contentX, top + ph - 16, PixelStyle.GOLD);
            UiOpacity.pop(g, previousPageOpacity);
            g.pose().popMatrix();
        }
        // Widgets are drawn here instead of by super, and not at all while the editor is busy.
        // Widgets in the content area (at or right of contentX, at or below top + 35) get the
        // slide offset, page opacity and a shifted mouse; sidebar widgets do not.
        if (!editor.busy()) {
            for (GuiEventListener event : children()) {
                if (event instanceof Renderable renderable) {
                    boolean content = renderable instanceof AbstractWidget widget
                            && widget.getX() >= contentX && widget.getY() >= top + 35;
                    if (content) {
                        g.pose().pushMatrix();
                        g.pose().translate(contentOffset, 0f);
                    }
                    float widgetOpacity = UiOpacity.push(g, content ? pageOpacity : 1f);
                    renderable.extractRenderState(
                            g, content ? (int) (mouseX - contentOffset) : mouseX, mouseY, delta);
                    UiOpacity.pop(g, widgetOpacity);
                    if (content) {
                        g.pose().popMatrix();
                    }
                }
            }
        }
        // Color swatches are drawn after the widgets so they sit on top of the color buttons. The
        // row formula must match initDetail.
        if (page.equals("detail") && !armorDetail()) {
            g.pose().pushMatrix();
            g.pose().translate(contentOffset, 0f);
            var optionList = visibleOptions(Modules.get(selected));
            int extra = detailFooterSpace();
            int visibleOptions = Math.max(1, (ph - 121 - extra - bindingSpace()) / 25);
            for (int i = scroll; i < Math.min(optionList.size(), scroll + visibleOptions); i++) {
                if (optionList.get(i).kind().equals("color")) {
                    int y = top + 84 + bindingSpace() + (i - scroll) * 25;
                    PixelStyle.box(g, contentX + contentW - 132, y + 6, 10, 10,
                            Colors.parse(config.state(selected).text(optionList.get(i).key())), PixelStyle.LINE);
                }
            }
            g.pose().popMatrix();
        }
        scrollbar.render(g, mouseX, mouseY);
        String nextHover = "";
        // A card's tooltip appears once the same card has been hovered for more than 550 ms.
        if (page.equals("mods")) {
            for (Card card : cards) {
                if (inside(mouseX - contentOffset, mouseY, card.x, card.y, card.w, card.h)) {
                    nextHover = card.spec.id();
                    if (nextHover.equals(hovered) && System.currentTimeMillis() - hoverSince > 550) {
                        String description = description(card.spec);
                        if (!description.equals(tooltipDescription)
                                || tooltipFontGeneration != TextCache.generation()) {
                            tooltipDescription = description;
                            tooltipFontGeneration = TextCache.generation();
                            tooltipLines = font.split(Component.literal(description), 240);
                            tooltipWidth = tooltipLines.stream()
                                    .mapToInt(font::width).max().orElse(100) + 12;
                        }
                        List<FormattedCharSequence> lines = tooltipLines;
                        int tooltipWidth = this.tooltipWidth;
                        int tooltipHeight = lines.size() * 11 + 10;
                        // Clamped to stay 4 px inside the logical screen.
                        int tipX = Math.max(4, Math.min(width - tooltipWidth - 4, mouseX + 10));
                        int tipY = Math.max(4, Math.min(height - tooltipHeight - 4, mouseY + 14));
                        g.pose().pushMatrix();
                        g.nextStratum();
                        PixelIconButton.tooltipFrame(g, tipX, tipY, tooltipWidth, tooltipHeight);
                        for (int i = 0; i < lines.size(); i++) {
                            g.text(
                                    font, lines.get(i), tipX + 6, tipY + 5 + i * 11,
                                    PixelStyle.WHITE, false);
                        }
                        g.pose().popMatrix();
                    }
                }
            }
        }
        // A new card, or no card, restarts the hover timer.
        if (!nextHover.equals(hovered)) {
            hovered = nextHover;
            hoverSince = System.currentTimeMillis();
        }
        PixelIconButton.drawTooltips(g, children(), mouseX, mouseY, width, height);
        g.pose().popMatrix();
        UiOpacity.pop(g, windowOpacity);
        // The editor draws with raw coordinates after the pose is popped, because it works in
        // unscaled screen space.
        if (liveEditor() && closing == 0L) {
            editor.render(g, rawMouseX, rawMouseY);
        }
    }

    /**
     * Switch knobs approach their target by 1 - exp(-dt * 24), with dt capped at 0.1 s. A 16.7 ms
     * frame moves about 33 % of the remaining distance. The first frame, with no previous time,
     * jumps straight to the target.
     */
    private void renderCards(GuiGraphicsExtractor g, int mx, int my) {
        long now = System.nanoTime();
        float elapsed = switchFrame == 0L ? 1f
                : (float) (1.0 - Math.exp(-Math.min(0.1, (now - switchFrame) / 1_000_000_000.0) * 24.0));
        switchFrame = now;
        for (Card card : cards) {
            boolean hasCardHover = inside(mx, my, card.x, card.y, card.w, card.h);
            boolean on = config.enabled(card.spec.id());
            float hover = MenuEffects.hover("module:" + card.spec.id(), hasCardHover);
            PixelStyle.box(g, card.x, card.y, card.w, card.h,
                    MenuEffects.mix(PixelStyle.SURFACE, MenuEffects.mix(PixelStyle.SURFACE, PixelStyle.PURPLE, .18f),
                            hover),
                    MenuEffects.mix(PixelStyle.LINE, PixelStyle.PURPLE, hover));
            PixelStyle.icon(g, card.spec.id(), card.x + 9, card.y + 10, 2,
                    UiTheme.classic() ? 0xffe0e0e0 : PixelStyle.GOLD);
            PixelStyle.text(g, TextCache.trim(font, card.spec.name(), card.w - 75), card.x + 32, card.y + 7,
                    PixelStyle.WHITE);
            PixelStyle.text(g, card.spec.category(), card.x + 32, card.y + 21, PixelStyle.MUTED);
            // A card seen for the first time starts at its target, so no switch animation plays on
            // first display. With animations off the state snaps.
            float state = switches.getOrDefault(card.spec.id(), on ? 1f : 0f);
            state = MenuEffects.animated() ? state + ((on ? 1f : 0f) - state) * elapsed : on ? 1f : 0f;
            switches.put(card.spec.id(), state);
            int sw = card.x + card.w - 43;
            if (UiTheme.classic()) {
                UiTheme.toggle(g, sw - 1, card.y + 13, 22, 10, state,
                        inside(mx, my, sw - 1, card.y + 12, 22, 12));
            } else {
                PixelStyle.box(g, sw, card.y + 13, 21, 10, on ? 0xff7505ed : 0xff332b39,
                        on ? PixelStyle.PURPLE : PixelStyle.LINE);
                // The knob moves 10 px from off to on.
                int knob = sw + 2 + Math.round(state * 10f);
                g.fill(knob, card.y + 15, knob + 7, card.y + 21, MenuEffects.mix(PixelStyle.MUTED, PixelStyle.GOLD, state));
            }
            // The pencil marks the card's last 21 px, which mouseClicked treats as "open settings"
            // instead of toggling.
            int ex = card.x + card.w - 17;
            int ey = card.y + 15;
            PixelStyle.pencil(g, ex, ey, hasCardHover ? PixelStyle.WHITE : PixelStyle.MUTED);
        }
        if (cards.isEmpty()) {
            PixelStyle.center(g, "No matching mods", contentX + contentW / 2, top + 130, PixelStyle.MUTED);
        }
    }

    /**
     * The chat module's keybind row binds peek_chat, not the module id.
     */
    private String detailBinding() {
        return selected.equals("chat") ? "peek_chat" : selected;
    }

    /**
     * Height of the keybind row. Chat shows it only while peek is on, fullbright only while
     * use_keybind is on, and hide_armor never.
     */
    private int bindingSpace() {
        if (selected.equals("chat")) return config.state("chat").bool("peek") ? 25 : 0;
        return !armorDetail() && PixoKeys.has(selected)
                && (!selected.equals("fullbright") || config.state(selected).bool("use_keybind")) ? 25 : 0;
    }

    /**
     * Draws row backgrounds, labels and values behind the widgets initDetail placed, using the
     * same scroll window.
     */
    private void renderOptions(GuiGraphicsExtractor g) {
        if (armorDetail()) {
            armor.render(g);
            return;
        }
        if (bindingSpace() > 0) {
            PixelStyle.box(g, contentX - 4, top + 83, contentW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE);
            PixelStyle.text(g, "Keybind", contentX + 3, top + 91, PixelStyle.MUTED);
        }
        ModuleSpec spec = Modules.get(selected);
        int extra = detailFooterSpace();
        int visible = Math.max(1, (ph - 121 - extra - bindingSpace()) / 25);
        for (int i = scroll; i < Math.min(visibleOptions(spec).size(), scroll + visible); i++) {
            var option = visibleOptions(spec).get(i);
            int y = top + 84 + bindingSpace() + (i - scroll) * 25;
            PixelStyle.box(g, contentX - 4, y - 1, contentW + 8, 24, PixelStyle.PANEL, PixelStyle.LINE);
            // Labels are trimmed to leave room for the control: 244 px for the 228 px text field,
            // 154 px for the 138 px controls.
            PixelStyle.text(g, TextCache.trim(font, option.label(), contentW - (option.kind().equals("text") ? 244 : 154)),
                    contentX + 3, y + 7, PixelStyle.MUTED);
            if (option.kind().equals("color")) {
                int color = Colors.parse(config.state(selected).text(option.key()));
                // A 4 px color bar just inside the left edge of the color button.
                g.fill(contentX + contentW - 136, y + 3, contentX + contentW - 132, y + 19, color);
            }
            if (option.kind().equals("number")) {
                PixelStyle.center(g, numberCaption(option), contentX + contentW - 69, y + 7, PixelStyle.WHITE);
            }
        }
    }

    /**
     * The mesh is rebuilt when the cell size, theme or pattern content changes. The copy in
     * gridPixels is needed because edits mutate the profile array in place. Empty cells alternate
     * two colors in a checkerboard.
     */
    private void renderPixels(GuiGraphicsExtractor g) {
        boolean[] pixels = config.profile().pixels;
        int size = pixelSize();
        if (pixelGrid == null || gridCell != cell || pixelGridClassic != UiTheme.classic()
                || !Arrays.equals(gridPixels, pixels)) {
            pixelGridClassic = UiTheme.classic();
            PixelGeometry.Builder builder = new PixelGeometry.Builder();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    builder.box(
                            x * cell, y * cell, cell, cell,
                            pixels[y * size + x] ? PixelStyle.GOLD
                                    : ((x + y) % 2 == 0 ? PixelStyle.SURFACE : PixelStyle.PANEL),
                            PixelStyle.LINE);
                }
            }
            gridPixels = pixels.clone();
            gridCell = cell;
            pixelGrid = builder.build(size * cell, size * cell);
        }
        pixelGrid.drawLayered(g, gridX, gridY);
        // Odd sizes have a true centre cell, which gets an outline. At size 9 that is cell 4 in
        // both directions.
        if (size % 2 == 1) {
            PixelStyle.box(g, gridX + size / 2 * cell, gridY + size / 2 * cell, cell, cell, 0, 0xffeeeeee);
        }
        PixelStyle.center(g, size + " x " + size, contentX + 161, top + 46, PixelStyle.WHITE);

        int previewX = contentX + 234;
        int previewWidth = contentW - 234;
        PixelStyle.text(g, "TRANSPARENT PREVIEW", previewX, top + 74, PixelStyle.MUTED);
        // Checkerboard of 6 px squares, 66 px tall. The edge squares are clipped to the width, and
        // the mesh is rebuilt only when the width changes.
        if (previewGrid == null || this.previewWidth != previewWidth) {
            PixelGeometry.Builder builder = new PixelGeometry.Builder();
            for (int y = 0; y < 66; y += 6) {
                for (int x = 0; x < previewWidth; x += 6) {
                    builder.rect(x, y, Math.min(6, previewWidth - x), Math.min(6, 66 - y),
                            ((x + y) / 6 % 2 == 0 ? 0xff707070 : 0xff909090));
                }
            }
            previewGrid = builder.build(previewWidth, 66);
            this.previewWidth = previewWidth;
        }
        previewGrid.drawLayered(g, previewX, top + 90);
        // The crosshair is centred in the 66 px preview: top + 90 + 33 = top + 123, at scale 2,
        // with the crosshair module's color and outline.
        HudRenderer.pixelCrosshair(
                g, pixels, previewX + previewWidth / 2, top + 123, 2,
                PixelStyle.color(config.state("crosshair").text("color")),
                config.state("crosshair").bool("outline"));
        PixelStyle.text(g, "LMB paint / RMB erase", gridX, gridY + size * cell + 7, PixelStyle.MUTED);
        PixelStyle.text(
                g, size % 2 == 1 ? "Center pixel outlined" : "Even grid: center between pixels",
                gridX, gridY + size * cell + 19, PixelStyle.MUTED);
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Applies the content slide offset only when the point lies in the content area, the same rule
     * mouseClicked uses, so drags and clicks agree.
     */
    private double localX(double mx, double my) {
        double x = mx / uiScale;
        return !liveEditor() && x >= contentX && my / uiScale - panelOffset >= top + 35
                ? x - contentOffset : x;
    }

    /**
     * Order matters: key capture, the menu mouse bind, the live editor with raw coordinates, the
     * scrollbar, then page handlers and widgets in panel coordinates. The first one that consumes
     * the click wins.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (closing != 0L) return true;
        // A pending key capture takes any mouse button as the new binding.
        if (!binding.isEmpty()) {
            PixoKeys.bind(binding, InputConstants.Type.MOUSE.getOrCreate(event.buttonInfo().button()));
            binding = "";
            rebuildWidgets();
            return true;
        }
        double rawMx = event.x();
        double rawMy = event.y();
        int button = event.button();
        if (PixoKeys.mouse("menu", button)) {
            onClose();
            return true;
        }
        // The editor gets raw coordinates because it works in screen space.
        if (liveEditor() && editor.click(rawMx, rawMy, button, this::editModule)) {
            return true;
        }
        double mx = rawMx / uiScale;
        double my = rawMy / uiScale - panelOffset;
        if (scrollbar.click(mx, my, button)) return true;
        // The scrollbar is tested before this shift because it sits at the panel edge, outside the
        // slid content.
        if (!liveEditor() && mx >= contentX && my >= top + 35) mx -= contentOffset;
        if (armorDetail()) {
            armor.shift(event.hasShiftDown());
            if (armor.click(mx, my, button)) return true;
        }
        if (page.equals("inbox") && inbox.click(mx, my, button)) return true;
        // Widgets get a translated event, so their own hit tests use panel coordinates.
        if (super.mouseClicked(new MouseButtonEvent(mx, my, event.buttonInfo()), doubleClick)) return true;
        if (page.equals("friends")) return friends.click(mx, my, button);
        if (page.equals("locker")) return locker.click(mx, my, button, this::rebuildWidgets);
        // On the editor pages, a left click that no widget took starts an area selection.
        if (liveEditor() && button == 0) return editor.beginSelection(rawMx, rawMy);
        if (page.equals("color")) {
            // A press in the area or strip starts a drag. The strip is chosen when the press is at
            // or below colorY + 128.
            if (inside(mx, my, colorX, colorY, 192, 120) || inside(mx, my, colorX, colorY + 128, 192, 12)) {
                colorDragging = true;
                hueDragging = my >= colorY + 128;
                return colorPick(mx, my);
            }
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 12; column++) {
                    if (inside(mx, my, contentX + column * 16, top + 223 + row * 17, 15, 16)) {
                        chroma = false;
                        pick(palette(row, column));
                        return true;
                    }
                }
            }
            for (int i = 0; i < config.profile().customColors.size(); i++) {
                if (inside(mx, my, contentX + 228 + i % 8 * 26, top + 241 + i / 8 * 26, 23, 23)) {
                    // A right click deletes the saved swatch; any other button loads it, period
                    // included.
                    if (button == 1) config.profile().customColors.remove(i);
                    else {
                        loadColor(config.profile().customColors.get(i));
                        periodField.setValue(Float.toString(chromaPeriod));
                    }
                    return true;
                }
            }
        }
        if (page.equals("mods")) {
            for (Card card : cards) {
                if (inside(mx, my, card.x, card.y, card.w, card.h)) {
                    // A right click or the pencil strip opens the module's settings; any other
                    // click toggles it and plays the toggle sound.
                    if (button == 1 || mx > card.x + card.w - 21) {
                        editModule(card.spec.id());
                    } else {
                        config.state(card.spec.id()).enabled = !config.enabled(card.spec.id());
                        PixoClient.apply();
                        UiSounds.toggle(config.enabled(card.spec.id()));
                    }
                    return true;
                }
            }
        }
        // One snapshot per stroke. The right button erases, other buttons paint.
        if (page.equals("pixels") && inside(mx, my, gridX, gridY, cell * pixelSize(), cell * pixelSize())) {
            rememberPixels();
            painting = true;
            paintValue = button != 1;
            lastPixelX = -1;
            lastPixelY = -1;
            paint(mx, my);
            return true;
        }
        return false;
    }

    /**
     * Bresenham line from the last cell to the current one, so a fast drag leaves no gaps. From
     * (0,0) to (3,1) it sets (0,0), (1,0), (2,1) and (3,1). Points off the grid are ignored, and
     * the line resumes from the last cell inside it.
     */
    private void paint(double mx, double my) {
        if (!inside(mx, my, gridX, gridY, cell * pixelSize(), cell * pixelSize())) return;
        int x = (int) ((mx - gridX) / cell);
        int y = (int) ((my - gridY) / cell);
        if (lastPixelX < 0) {
            lastPixelX = x;
            lastPixelY = y;
        }
        int dx = Math.abs(x - lastPixelX);
        int dy = -Math.abs(y - lastPixelY);
        int sx = lastPixelX < x ? 1 : -1;
        int sy = lastPixelY < y ? 1 : -1;
        int error = dx + dy;
        int cx = lastPixelX;
        int cy = lastPixelY;
        while (true) {
            config.profile().pixels[cy * pixelSize() + cx] = paintValue;
            if (cx == x && cy == y) break;
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                cx += sx;
            }
            if (doubled <= dx) {
                error += dx;
                cy += sy;
            }
        }
        lastPixelX = x;
        lastPixelY = y;
    }

    /**
     * Drag order mirrors mouseClicked: armor rows, scrollbar, the list views, then color and paint
     * strokes, the editor, and finally the widgets.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double mxDelta, double myDelta) {
        if (closing != 0L) return true;
        double rawMx = event.x();
        double rawMy = event.y();
        int buttonNumber = event.button();
        if (armorDetail()) {
            armor.shift(event.hasShiftDown());
            if (armor.drag(mxDelta / uiScale)) return true;
        }
        if (scrollbar.drag(rawMy / uiScale - panelOffset)) return true;
        if (page.equals("inbox") && inbox.drag(rawMy / uiScale - panelOffset)) return true;
        if (page.equals("friends") && friends.drag(rawMy / uiScale - panelOffset)) return true;
        if (page.equals("locker")
                && locker.drag(
                mxDelta / uiScale, rawMy / uiScale - panelOffset)) return true;
        // The color drag keeps picking even outside the area, because colorPick clamps the
        // coordinates.
        if (colorDragging) return colorPick(localX(rawMx, rawMy), rawMy / uiScale - panelOffset);
        if (painting) {
            paint(localX(rawMx, rawMy), rawMy / uiScale - panelOffset);
            return true;
        }
        if (editor.drag(rawMx, rawMy)) return true;
        return super.mouseDragged(
                new MouseButtonEvent(
                        localX(rawMx, rawMy), rawMy / uiScale - panelOffset, event.buttonInfo()),
                mxDelta / uiScale, myDelta / uiScale);
    }

    /**
     * Every drag state is released before the closing check, so none survives a release that
     * happens during the fade.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double rawMx = event.x();
        double rawMy = event.y();
        int buttonNumber = event.button();
        scrollbar.release();
        editor.finishPointer();
        locker.release();
        friends.release();
        inbox.release();
        armor.release();
        painting = false;
        colorDragging = false;
        if (closing != 0L) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(
                new MouseButtonEvent(
                        localX(rawMx, rawMy), rawMy / uiScale - panelOffset, event.buttonInfo()));
    }

    /**
     * Hover handling gets the same panel coordinates as clicks.
     */
    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(localX(mx, my), my / uiScale - panelOffset);
    }

    /**
     * One notch moves one row. This does not clamp: refreshCards and each init method clamp
     * scroll. Color and settings consume the wheel without scrolling.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double hz, double vt) {
        if (closing != 0L) return true;
        if (page.equals("inbox")) {
            inbox.scroll(vt);
            return true;
        }
        if (page.equals("friends")) {
            friends.scroll(vt);
            return true;
        }
        if (page.equals("locker")) {
            locker.scroll(vt);
            return true;
        }
        if (page.equals("color") || page.equals("settings")) {
            return true;
        }
        if (liveEditor()) {
            if (editor.scroll(mx, my, vt)) return true;
            return super.mouseScrolled(mx, my, hz, vt);
        }
        scroll += vt > 0 ? -1 : 1;
        if (page.equals("mods")) refreshCards();
        else rebuildWidgets();
        return true;
    }

    /**
     * Order: armor shift state, the closing guard, key capture, friends search submit, the menu
     * key, the live editor, Escape handling, then super.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (armorDetail()) armor.shift(event.hasShiftDown());
        if (closing != 0L) return true;
        if (!binding.isEmpty()) {
            // Key code 256 cancels the capture without binding, matching the "Esc cancels" label.
            // Codes 259 and 261 store InputConstants.UNKNOWN, which unbinds the action.
            if (keyCode != 256) {
                PixoKeys.bind(
                        binding, keyCode == 259 || keyCode == 261
                                ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            }
            binding = "";
            rebuildWidgets();
            return true;
        }
        // Codes 257 and 335 submit the friends search only while its field has focus.
        if (page.equals("friends") && friends.search() != null && getFocused() == friends.search()
                && (keyCode == 257 || keyCode == 335)) {
            friends.submit();
            return true;
        }
        if (PixoKeys.matches("menu", keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (liveEditor() && editor.key(
                keyCode, modifiers, InputConstants.getKey(event).getDisplayName().getString())) {
            return true;
        }
        // When this menu belongs to an outer screen, Escape closes the whole menu instead of
        // stepping back inside it.
        if (keyCode == 256 && (returnScreen != null || (page.equals("inbox") || page.equals("gift")) && detailParent != null)) {
            onClose();
            return true;
        }
        // Otherwise Escape steps back one level: Pixel Studio and the color page go to detail,
        // detail goes to its opener or outer screen, and anything else goes home.
        if (keyCode == 256 && !page.equals("home") && !page.equals("hud")) {
            if (page.equals("detail") && detailParent != null) {
                backFromDetail();
            } else {
                navigate(page.equals("pixels") || page.equals("color") ? "detail"
                        : page.equals("detail") ? detailBack : "home");
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Shift state is tracked on release too, so the armor rows see Shift let go.
     */
    @Override
    public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (armorDetail()) armor.shift(event.hasShiftDown());
        return liveEditor() && closing == 0L && editor.keyReleased(keyCode)
                || super.keyReleased(event);
    }

    /**
     * The game keeps running behind the menu.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because extractRenderState draws its own backdrop.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
    }

    /**
     * Guarded against a second call while the fade runs. With animations on it only starts the
     * fade; tick finishes the close later.
     */
    @Override
    public void onClose() {
        if (closing != 0L) return;
        armor.release();
        UiSounds.close();
        if (MenuEffects.animated()) {
            closing = System.nanoTime();
            menuMotion.update(false, closing, true);
            exitDrawn = false;
            editor.release();
        } else {
            finishClose();
        }
    }

    /**
     * The hud page is reset to home so a reused instance reopens on home. The target is
     * returnScreen, then the parent of inbox or gift, then the title screen when no world is
     * loaded, otherwise null to return to the game.
     */
    private void finishClose() {
        closing = 0L;
        if (page.equals("hud")) {
            page = "home";
        }
        minecraft.setScreen(
                returnScreen != null ? returnScreen
                        : (page.equals("inbox") || page.equals("gift")) && detailParent != null ? detailParent
                        : minecraft.level == null ? new PixoTitleScreen() : null);
    }

    /**
     * Per tick: rebuild the music options when the library list changes, and rebuild account pages
     * when the account revision or friends query changes. A pending close finishes once its last
     * frame has been drawn.
     */
    @Override
    public void tick() {
        if (page.equals("detail") && selected.equals("menu_music") && musicEntries != null
                && musicEntries != MusicLibrary.entries()) {
            rebuildWidgets();
        }
        long revision = AccountService.revision();
        if ((page.equals("locker") || page.equals("friends") || page.equals("inbox")
                || page.equals("gift"))
                && (accountRevision != revision
                || page.equals("friends") && !friendQuery.equals(friends.query()))) {
            // Focus and cursor position of the search and message fields are captured before the
            // rebuild, which recreates the fields, and restored on the new ones afterwards.
            boolean searchFocused = page.equals("friends") && friends.search() != null
                    && getFocused() == friends.search();
            int cursor = searchFocused ? friends.search().getCursorPosition() : 0;
            boolean messageFocused = page.equals("gift") && gift.messageField() != null
                    && getFocused() == gift.messageField();
            int messageCursor = messageFocused ? gift.messageField().getCursorPosition() : 0;
            accountRevision = revision;
            friendQuery = friends.query();
            rebuildWidgets();
            if (searchFocused && friends.search() != null) {
                setFocused(friends.search());
                friends.search().setFocused(true);
                friends.search().moveCursorTo(cursor, false);
            }
            if (messageFocused && gift.messageField() != null) {
                setFocused(gift.messageField());
                gift.messageField().setFocused(true);
                gift.messageField().moveCursorTo(messageCursor, false);
            }
        }
        if (closing != 0L && exitDrawn) {
            finishClose();
        }
    }

    /**
     * Every exit saves the config in the background. This covers the settings toggles that flip
     * profile flags without saving.
     */
    @Override
    public void removed() {
        armor.release();
        PixoClient.saveAsync(null);
    }
}
