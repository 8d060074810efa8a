/*
 * Builds and drives the cosmetics locker panel, which switches between owned and shop listings and
 * can also show a coin-history list or a cape-physics settings page. `init` rebuilds every widget
 * for the current mode from the shared fields (category, shop, history, physicsSettings and the
 * three selection fields), and the button callbacks change those fields and then call the supplied
 * rebuild callback. `filter` turns the catalogs and account state into the sorted, sectioned card
 * list. `render` draws the grid and a loadout preview each frame and calls `updateEquip`, so the
 * equip button tracks ownership and balance. Buying takes two presses of the equip button: the
 * first locks the price, the second sends the purchase.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.Colors;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;
import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.cosmetics.AssetDescriptor;
import eu.velredex.client.cosmetics.BundleOutfit;
import eu.velredex.client.cosmetics.CapeCatalog;
import eu.velredex.client.cosmetics.CapePhysics;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.ContentTextures;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.CosmeticLabels;
import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.cosmetics.IconCatalog;
import eu.velredex.client.cosmetics.PlayerIcons;
import eu.velredex.client.emotes.EmoteContent;
import eu.velredex.client.emotes.EmotePreview;
import eu.velredex.client.emotes.EmoteRenderState;
import eu.velredex.client.emotes.EmoteSlotsScreen;
import eu.velredex.client.hud.AnimatedValue;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.ClientBadge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.class_10055;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import net.minecraft.class_8685;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps all locker state in instance fields that survive widget rebuilds, so a selection or scroll
 * position persists when `init` is called again.
 */
public final class LockerView
{
    /**
     * True while browsing purchasable items instead of owned ones; `listed` checks it to decide
     * which items appear.
     */
    private boolean shop;
    /**
     * While set, the grid is replaced by the coin transaction list and `scroll` counts rows
     * instead of pixels.
     */
    private boolean history;
    /**
     * Set by the first equip press on an unowned, purchasable item; every selection, tab or mode
     * change clears it so a stale confirmation cannot carry over.
     */
    private boolean confirming;
    /**
     * Price captured when confirmation starts; it is shown as "Confirm: N Coins" and sent with the
     * purchase even if the listed price changes in between.
     */
    private int confirmedPrice;
    /**
     * One random request id per item key, created on the first purchase attempt and reused on
     * retries; `filter` drops ids for items that are now owned.
     */
    private final Map<String, String> purchaseIds = new HashMap<>();
    private Runnable rebuild;
    /**
     * `category` is the left-hand tab, and "Cosmetics" mixes every kind. `previewCategory` is the
     * category of the last picked card, which tells the mixed tab which preview panel to use.
     * `selected` holds a cape id, `selectedIcon` an icon id, and `selectedExtra` a full "kind:id"
     * key.
     */
    private String category = "Cosmetics", query = "", selected = "", selectedIcon = "", selectedExtra = "", previewCategory = "Capes";
    /**
     * Base capes (no parent style) that pass `listed` and the query; rebuilt by `filter`.
     */
    private List<CapeCatalog.Cape> visible = List.of();
    private List<IconCatalog.Icon> visibleIcons = List.of();
    /**
     * Tabs whose selection lives in `selectedExtra` and whose preview uses the generic
     * extra-cosmetic panel rather than the cape or icon panels.
     */
    private static final Set<String> EXTRA_CATEGORIES = Set.of("Wings", "Shields", "Accessories", "Bundles", "Emotes");

    /**
     * True on an extra tab, or on "Cosmetics" when the last picked card was an extra; for example
     * category "Cosmetics" with previewCategory "Wings" gives true.
     */
    private boolean extraView()
    {
        return EXTRA_CATEGORIES.contains(category) || category.equals("Cosmetics") && EXTRA_CATEGORIES.contains(previewCategory);
    }

    /**
     * Maps a tab name to the key prefix used by the account and catalogs; any other name,
     * including "Capes" and "Cosmetics", falls back to "cape", and "Accessories" maps to "aura".
     */
    private static String kind(String category)
    {
        return switch (category) { case "Icons" -> "icon"; case "Wings" -> "wing"; case "Shields" -> "shield"; case "Accessories" -> "aura"; case "Bundles" -> "bundle"; case "Emotes" -> "emote"; default -> "cape"; };
    }

    /**
     * One grid card; the short constructor splits the display name at its last space into two
     * caption lines.
     */
    private record Cosmetic(String category, String id, String name, String firstLine, String secondLine)
    {
        /**
         * Example: "Golden Phoenix Cape" becomes first line "Golden Phoenix" and second line
         * "Cape"; a single word such as "Halo" keeps it all on the first line with an empty second
         * line.
         */
        Cosmetic(String category, String id, String name) { this(category, id, name, name.contains(" ") ? name.substring(0, name.lastIndexOf(' ')) : name, name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : ""); }
    }

    /**
     * The cards in section order as returned by `sections.items()`; empty until `filter` has run.
     */
    private List<Cosmetic> inventory = List.of();
    private boolean previewIcon;
    /**
     * Icon counterpart of `extraView`: true on the Icons tab, or on "Cosmetics" after an icon card
     * was picked.
     */
    private boolean iconView() { return category.equals("Icons") || category.equals("Cosmetics") && previewIcon; }
    /**
     * Grid layout in pixels: four columns, 68 px cards, 4 px gaps, a grid that starts 77 px below
     * `y` and a visible window 192 px tall.
     */
    private static final int COLUMNS = 4, CARD_HEIGHT = 68, GAP = 4, GRID_TOP = 77, GRID_HEIGHT = 192;
    /**
     * Starts empty, with every item grouped under an empty section name, until the first `filter`
     * call replaces it.
     */
    private LockerSections<Cosmetic> sections = LockerSections.create(List.of(), item -> "", COLUMNS, CARD_HEIGHT, GAP);
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    /**
     * `x`, `y`, `w` are the content rectangle; `side` is the left edge of the 156 px loadout panel
     * on the right; `scroll` is a pixel offset in the grid but a row index in history mode.
     */
    private int x, y, w, side, scroll;
    private boolean reverse, rotating, elytra, physicsSettings;

    /**
     * Splits the grid width (up to 12 px before the loadout panel) into four columns after
     * removing three gaps; for example side - x = 400 gives (400 - 12 - 12) / 4 = 94 px.
     */
    private int cardWidth() { return (side - x - 12 - (COLUMNS - 1) * GAP) / COLUMNS; }
    /**
     * History shows six receipts at once, so 10 receipts allow a scroll of 4; the grid allows its
     * content height minus the 192 px window, and never less than 0.
     */
    private int maxScroll() { return history ? Math.max(0, AccountService.state().receipts().size() - 6) : Math.max(0, sections.height() - GRID_HEIGHT); }
    /**
     * Switches to the Icons tab and resets query, scroll, rotation and the physics page; it does
     * not rebuild widgets by itself.
     */
    public void showIcons() { category = "Icons"; physicsSettings = false; query = ""; scroll = 0; rotating = false; }
    /**
     * Preview yaw in degrees, changed by dragging and by "Turn around".
     */
    private float yaw = 20;
    private class_342 search;
    private PixelButton equip;
    /**
     * Render state reused every frame for the preview player; `render` refills its fields before
     * each draw.
     */
    private final PreviewState player = new PreviewState();
    private final Vector3f translation = new Vector3f(0, 0.96F, 0);
    private final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
    /**
     * Item stack placed on the preview only while the elytra preview is on and no extra is shown.
     */
    private final class_1799 wings = new class_1799(class_1802.field_8833);

    /**
     * Adds preview-only data to the player render state: an opacity, a cloth rig that is cleared
     * when cape physics is toggled, and the shield key to show.
     */
    public static final class PreviewState extends class_10055
    {
        public float opacity = 1;
        public CapePhysics.Rig cloth;
        public String shield = "";
    }

    /**
     * Must be called again whenever a mode field changes, because each call adds only the widgets
     * of the current mode. After the shared tab and balance buttons it returns early for history,
     * then builds either the physics page or the search row, runs `filter`, and finally adds one
     * of three panels: extra, icon or cape. `filter` has to run before `selectionListed`,
     * `selectFirst` and `updateEquip`, which all read `inventory`.
     */
    public void init(int left, int top, int contentX, int contentWidth, Consumer<class_339> add, Runnable rebuild, Runnable changed, Runnable back, Runnable iconSettings)
    {
        // The loadout panel takes the rightmost 156 px of the content width.
        x = contentX; y = top; w = contentWidth; side = x + w - 156; this.rebuild = rebuild;
        // Switching between Owned and Shop leaves history, drops any pending confirmation and
        // scrolls back to the top before rebuilding.
        add.accept(new PixelButton(left + 10, y + 42, 44, 18, "Owned", !shop, () -> { shop = false; history = false; confirming = false; scroll = 0; rebuild.run(); }));
        add.accept(new PixelButton(left + 58, y + 42, 36, 18, "Shop", shop, () -> { shop = true; history = false; confirming = false; scroll = 0; rebuild.run(); }));
        // Shows "--" instead of a balance while the account is not connected.
        String balance = AccountService.connected() ? Integer.toString(AccountService.state().coins()) : "--";
        // The button is the text width plus 28 px, which leaves room for the coin icon.
        int balanceWidth = class_310.method_1551().field_1772.method_1727(balance) + 28;
        // Toggles the history view and asks the account service for transactions before
        // rebuilding.
        add.accept(new PixelButton(x + w - 30 - balanceWidth, y + 10, balanceWidth, 20, balance, false, () -> { history = !history; scroll = 0; AccountService.transactions(); rebuild.run(); }).icon("coins"));
        // Defaults come from the currently equipped cape and icon only when nothing is chosen yet,
        // so a user's pick survives rebuilds.
        if (selected.isEmpty()) selected = AnimatedCapes.localCape();
        if (selectedIcon.isEmpty()) selectedIcon = PlayerIcons.selected().id();
        String[] categories = {"Cosmetics", "Capes", "Icons", "Wings", "Shields", "Accessories", "Emotes", "Bundles"};
        for (int i = 0; i < categories.length; i++)
        {
            String next = categories[i];
            // One tab button per category, stacked 29 px apart and highlighted when it is the
            // current tab.
            add.accept(new PixelButton(left + 10, y + 65 + i * 29, 84, 22, next, category.equals(next), () -> {
                // Clicking the active tab does nothing unless it is used to leave the physics page
                // or the history view.
                if (category.equals(next) && !physicsSettings && !history) return;
                history = false; confirming = false; category = next; query = ""; physicsSettings = false; scroll = 0; rotating = false;
                changed.run(); rebuild.run();
            }));
        }
        add.accept(new PixelButton(left + 10, y + 308, 84, 20, "< Mods", false, back));
        // History mode adds only a back button and returns, so filtering and the panel widgets are
        // skipped.
        if (history) { add.accept(new PixelButton(x, y + 46, 100, 20, "< Locker", false, () -> { history = false; scroll = 0; rebuild.run(); })); return; }
        if (physicsSettings)
        {
            int row = 0;
            // One slider for each numeric option of the "capes" module, stacked 30 px apart from
            // the top of the page.
            for (ModuleSpec.Option option : Modules.get("capes").options()) if (option.kind().equals("number")) add.accept(new CapeSlider(x, y + 71 + row++ * 30, 296, option));
            add.accept(new PixelToggle(x, y + 255, 296, 20, "World Collision (Beta)", () -> PixoClient.bool("capes", "collision"), () -> option("collision")));
            // Puts every numeric cape option back to its initial value and turns collision off,
            // then saves and rebuilds so the sliders show the new values.
            add.accept(new PixelButton(x + 206, y + 44, 90, 22, "Reset physics", false, () -> { ClientConfig.State state = PixoClient.config().state("capes"); for (ModuleSpec.Option option : Modules.get("capes").options()) if (option.kind().equals("number")) state.set(option.key(), option.initial()); state.set("collision", false); PixoClient.saveAsync(null); rebuild.run(); }));
        }
        else
        {
            String searchLabel = "Search " + category.toLowerCase(Locale.ROOT);
            // The text box spans from the content edge to 67 px before the loadout panel, leaving
            // room for the clear and sort buttons.
            search = new class_342(class_310.method_1551().field_1772, x + 5, y + 47, side - x - 67, 18, class_2561.method_43470(searchLabel));
            // Limits input to 64 characters and restores the previous query after a rebuild; each
            // change refilters and resets scroll without rebuilding widgets.
            search.method_1880(64); search.method_47404(class_2561.method_43470(searchLabel + "...")); search.method_1852(query); search.method_1863(value -> { query = value; scroll = 0; filter(); });
            add.accept(search);
            // Setting the text to empty goes through the change callback above, which refilters;
            // focus stays in the box for new input.
            add.accept(new PixelIconButton(side - 58, y + 44, 20, 22, "Clear search", () -> { search.method_1852(""); search.method_25365(true); }));
            add.accept(new PixelButton(side - 34, y + 44, 22, 22, reverse ? "Z-A" : "A-Z", false, () -> { reverse = !reverse; filter(); rebuild.run(); }));
        }
        // Runs on every rebuild so the list reflects the current tab, the shop flag and the sort
        // order.
        filter();
        // If the current selection has no card in the list, the first card becomes selected; an
        // empty list leaves the selection untouched.
        if (!inventory.isEmpty() && !selectionListed()) selectFirst();
        // The Chroma toggle appears only while an aura is selected; it does nothing for items that
        // are not usable.
        if (!physicsSettings && chosenItem().startsWith("aura:")) add.accept(new PixelToggle(x + 5, y + 294, 136, 20, "Chroma", () -> CosmeticColors.enabled(chosenItem()), () -> {
            String key = chosenItem();
            if (!AccountService.usable(key)) return;
            Set<String> set = PixoClient.config().cosmetics().cosmeticChroma;
            // `remove` returns false when the key was absent, so these two calls toggle
            // membership.
            if (!set.remove(key)) set.add(key);
            PixoClient.saveAsync(null);
            AccountService.refresh();
        }));
        if (extraView())
        {
            // On the mixed tab the kind comes from the last picked card; otherwise it comes from
            // the tab itself.
            String wanted = kind(category.equals("Cosmetics") ? previewCategory : category);
            // A selection of another kind is replaced by the first listed item of the wanted kind,
            // or by "" when there is none.
            if (!selectedExtra.startsWith(wanted + ":"))
                selectedExtra = inventory.stream().filter(entry -> kind(entry.category()).equals(wanted)).map(entry -> wanted + ":" + entry.id()).findFirst().orElse("");
            if (wanted.equals("aura"))
            {
                // Opens a color editor that starts from the saved aura color or white; picking a
                // chroma color also adds the aura to the chroma set, and any other color removes
                // it.
                add.accept(new PixelButton(x + 150, y + 294, 120, 20, "Color palette", false, () -> {
                    String key = selectedExtra;
                    ClientConfig.Profile profile = PixoClient.config().cosmetics();
                    String initial = profile.auraColors.getOrDefault(key, "#FFFFFF");
                    class_310.method_1551().method_1507(PixelScreen.colorEditor(class_310.method_1551().field_1755, initial, color -> {
                        profile.auraColors.put(key, color);
                        if (Colors.isChroma(color)) profile.cosmeticChroma.add(key); else profile.cosmeticChroma.remove(key);
                        PixoClient.saveAsync(null);
                    }));
                }));
            }
            // Stops when nothing is selected or when `buyIfNeeded` handled the press. Emotes open
            // the slot screen and bundles request an outfit change. Other designs toggle: pressing
            // on the design already equipped for its kind clears that kind, otherwise the design
            // is selected.
            equip = new PixelButton(side + 10, y + 274, 136, 22, "Equip", true, () -> {
                if (selectedExtra.isEmpty() || buyIfNeeded(selectedExtra)) return;
                if (selectedExtra.startsWith("emote:")) { class_310.method_1551().method_1507(new EmoteSlotsScreen(class_310.method_1551().field_1755, selectedExtra)); return; }
                if (selectedExtra.startsWith("bundle:")) { AccountService.outfit(selectedExtra); return; }
                ExtraCosmetics.Design d = ExtraCosmetics.get(selectedExtra); if (d == null) return;
                boolean same = ExtraCosmetics.selected(d.kind()).equals(d.id());
                ExtraCosmetics.select(d.kind(), same ? "" : d.id()); PixoClient.saveAsync(null); AccountService.refresh(); UiSounds.toggle(!same); updateEquip();
            });
            // `addGift` resizes `equip`, so `equip` must be assigned first.
            add.accept(equip); addGift(add); updateEquip();
            // Adds 180 degrees and wraps, so a yaw of 270 becomes 90.
            add.accept(new PixelButton(side + 10, y + 244, 136, 20, "Turn around", false, () -> yaw = (yaw + 180) % 360));
            return;
        }
        if (iconView())
        {
            // Toggles the icon: pressing on the equipped icon clears it, and equipping a new one
            // also turns on the icons module.
            equip = new PixelButton(side + 10, y + 274, 136, 22, "Equip icon", true, () -> {
        if (buyIfNeeded("icon:" + selectedIcon)) return;
        ClientConfig config = PixoClient.config();
        boolean same = config.cosmetics().iconId.equals(selectedIcon);
        config.cosmetics().iconId = same ? "" : selectedIcon;
        if (!same) config.state("icons").enabled = true;
        PixoClient.apply(); PixoClient.saveAsync(null); UiSounds.toggle(!same); updateEquip();
    });
            add.accept(equip);
            addGift(add);
            updateEquip();
            add.accept(new PixelButton(side + 10, y + 244, 136, 20, "Icon settings", false, iconSettings));
            // Only variants the account can use are offered as styles.
            List<IconCatalog.Icon> styles = IconCatalog.styles(selectedIcon).stream().filter(entry -> AccountService.usable("icon:" + entry.id())).toList();
            // Cycles to the next usable style and wraps; with styles a, b, c and c selected, index
            // 2 gives (2 + 1) % 3 = 0, which is a. A selection missing from the list leaves index
            // 0, so the press moves to the second style.
            PixelButton styleButton = new PixelButton(side + 10, y + 197, 136, 18, "Style: " + CapeCatalog.styleName("icon:" + selectedIcon, IconCatalog.get(selectedIcon).parent().isEmpty() ? "Default" : IconCatalog.get(selectedIcon).name()), false, () -> { int index = 0; for (int i = 0; i < styles.size(); i++) if (styles.get(i).id().equals(selectedIcon)) index = i; selectedIcon = styles.get((index + 1) % styles.size()).id(); confirming = false; rebuild.run(); });
            // The style button stays visible but disabled when there is only one usable style.
            styleButton.field_22763 = styles.size() > 1; add.accept(styleButton);
            add.accept(new PixelToggle(x, y + 291, 145, 22, "My own icon", () -> PixoClient.bool("icons", "self"), () -> iconOption("self")));
            add.accept(new PixelToggle(x + 151, y + 291, 145, 22, "Other players", () -> PixoClient.bool("icons", "others"), () -> iconOption("others")));
            add.accept(new PixelToggle(x, y + 314, 296, 18, "Share my icon with other clients", () -> PixoClient.config().cosmetics().shareIcon, () -> iconOption("share")));
            return;
        }
        // Counts as "same" only when the selected cape is the saved one and capes are enabled, so
        // pressing then removes it. Equipping sets bit 1 of the cape flags, and the capes module
        // is switched on in both cases.
        equip = new PixelButton(side + 10, y + 274, 136, 22, "Equip", true, () -> {
        if (buyIfNeeded("cape:" + selected)) return;
        ClientConfig config = PixoClient.config();
        boolean same = config.cosmetics().capeId.equals(selected) && config.enabled("capes");
        config.cosmetics().capeId = same ? "" : selected; if (!same) config.cosmetics().capeFlags |= 1;
        config.state("capes").enabled = true; PixoClient.apply(); PixoClient.saveAsync(null); UiSounds.toggle(!same); updateEquip();
    });
        add.accept(equip);
        addGift(add);
        updateEquip();
        // Usable style variants of the selected cape; the style button is added only when there
        // are at least two.
        List<CapeCatalog.Cape> styles = CapeCatalog.styles(selected).stream().filter(c -> AccountService.usable("cape:" + c.id())).toList();
        if (styles.size() > 1) add.accept(new PixelButton(side + 10, y + 224, 136, 16, "Style: " + CapeCatalog.styleName("cape:" + selected, "Default"), false, () -> { int index = 0; for (int i = 0; i < styles.size(); i++) if (styles.get(i).id().equals(selected)) index = i; selected = styles.get((index + 1) % styles.size()).id(); confirming = false; rebuild.run(); }));
        add.accept(new PixelButton(side + 10, y + 244, 136, 20, elytra ? "Preview: Elytra" : "Preview: Cape", false, () -> { elytra = !elytra; rebuild.run(); }));
        add.accept(new PixelToggle(side + 10, y + 303, 136, 18, "Other players", () -> PixoClient.bool("capes", "others"), () -> option("others")));
        // Clearing the cloth rig discards the preview's physics state whenever physics is
        // switched.
        add.accept(new PixelToggle(x, y + 314, 145, 18, "Cape Physics", () -> PixoClient.bool("capes", "physics"), () -> { option("physics"); player.cloth = null; }));
        add.accept(new PixelButton(x + 151, y + 314, 145, 18, physicsSettings ? "< Capes" : "Physics settings", physicsSettings, () -> { physicsSettings = !physicsSettings; rotating = false; changed.run(); rebuild.run(); }));
        // "Animate" reads bit 2 and "Matching Elytra" bit 4 of the cape flags; `option` flips the
        // same bits.
        add.accept(new PixelToggle(x, y + 291, 145, 22, "Animate", () -> (PixoClient.config().cosmetics().capeFlags & 2) != 0, () -> option("animate")));
        add.accept(new PixelToggle(x + 151, y + 291, 145, 22, "Matching Elytra", () -> (PixoClient.config().cosmetics().capeFlags & 4) != 0, () -> option("elytra")));
    }

    /**
     * True when some card matches the chosen key exactly, or, for icons and capes, when its id
     * equals the base of the selected style; this makes a selected style variant count as listed
     * through its base card.
     */
    private boolean selectionListed()
    {
        String item = chosenItem();
        return inventory.stream().anyMatch(c -> (kind(c.category()) + ":" + c.id()).equals(item)
                || iconView() && c.category().equals("Icons") && c.id().equals(IconCatalog.base(selectedIcon))
                || !extraView() && !iconView() && c.category().equals("Capes") && c.id().equals(CapeCatalog.base(selected)));
    }

    /**
     * Selects `inventory`'s first card the way a click would; `getFirst` throws on an empty list,
     * so callers check for emptiness first.
     */
    private void selectFirst()
    {
        Cosmetic item = inventory.getFirst();
        previewCategory = item.category();
        previewIcon = item.category().equals("Icons");
        if (previewIcon) selectedIcon = item.id();
        else if (EXTRA_CATEGORIES.contains(item.category())) selectedExtra = kind(item.category()) + ":" + item.id();
        else selected = item.id();
        confirming = false;
    }
    /**
     * Only in the shop: shrinks `equip` to 86 px and puts a 46 px Gift button beside it that opens
     * a gift screen for the chosen item key.
     */
    private void addGift(Consumer<class_339> add)
    {
        if (!shop) return;
        equip.method_25358(86); add.accept(new PixelButton(side + 100, y + 274, 46, 22, "Gift", false, () -> { class_310 mc = class_310.method_1551(); mc.method_1507(PixelScreen.gift(mc.field_1755, chosenItem())); }));
    }
    /**
     * Full key of the current selection: `selectedExtra` already carries its prefix, while icon
     * and cape ids get "icon:" or "cape:" added.
     */
    private String chosenItem() { return extraView() ? selectedExtra : (iconView() ? "icon:" : "cape:") + (iconView() ? selectedIcon : selected); }
    /**
     * Returns false only when the item is usable, which lets the caller equip it. Unknown or
     * unpurchasable items return true and do nothing. Otherwise the first press starts
     * confirmation, and the second sends the purchase with the locked price and the item's stored
     * request id, then clears confirmation.
     */
    private boolean buyIfNeeded(String item)
    {
        if (AccountService.usable(item)) return false;
        AccountService.Product product = AccountService.product(item);
        if (product == null || !product.purchasable()) return true;
        // the first press asks for confirmation and locks in the shown price
        if (!confirming) { confirming = true; confirmedPrice = product.price(); updateEquip(); return true; }
        AccountService.purchase(item, purchaseIds.computeIfAbsent(item, k -> UUID.randomUUID().toString()), confirmedPrice);
        confirming = false; updateEquip(); return true;
    }
    /**
     * Called every frame from `render`, so the caption and enabled state follow balance and
     * ownership changes. Each later step overrides the earlier ones: the base caption, then the
     * shop status, then the extra-item caption, and last the emote caption.
     */
    private void updateEquip()
    {
        if (equip == null) return;
        // With nothing listed, or with a selection that has no card, the button is disabled and
        // explains why.
        if (inventory.isEmpty() || !selectionListed()) { equip.field_22763 = false; equip.method_25355(class_2561.method_43470(inventory.isEmpty() ? "No cosmetics" : "Select a cosmetic")); return; }
        String item = chosenItem(); boolean owned = AccountService.usable(item); AccountService.Product product = AccountService.product(item);
        // Enabled when the item is owned, or when buying is possible, the product is purchasable
        // and the balance covers its price.
        equip.field_22763 = owned || AccountService.canPurchase() && product != null && product.purchasable() && AccountService.state().coins() >= product.price();
        // Owned icons and capes show Remove or Equip depending on whether they are equipped;
        // unowned purchasable items show Buy or, while confirming, Confirm with the locked price;
        // anything else reads "Not owned".
        String caption = owned ? iconView() ? PixoClient.config().cosmetics().iconId.equals(selectedIcon) ? "Remove icon" : "Equip icon" : PixoClient.on("capes") && AnimatedCapes.localCape().equals(selected) ? "Remove cape" : "Equip cape" : product != null && product.purchasable() ? (confirming ? "Confirm: " : "Buy: ") + (confirming ? confirmedPrice : product.price()) + " Coins" : "Not owned";
        // For a shop product that cannot be bought: no remaining stock gives "Sold out", outside
        // its window gives "Not available now", and any other case "Unavailable".
        if (!owned && product != null && !product.purchasable() && product.shop()) caption = product.offer().remaining() == 0 ? "Sold out" : !product.inWindow() ? "Not available now" : "Unavailable";
        equip.method_25355(class_2561.method_43470(caption));
        if (extraView() && owned)
        {
            ExtraCosmetics.Design d = ExtraCosmetics.get(item);
            equip.method_25355(class_2561.method_43470(item.startsWith("bundle:") ? "Equip outfit" : d != null && ExtraCosmetics.selected(d.kind()).equals(d.id()) ? "Remove " + d.kind() : "Equip " + (d == null ? "cosmetic" : d.kind())));
            // Owned extras are enabled only while connected and with no account change pending.
            equip.field_22763 = AccountService.connected() && !AccountService.mutationPending();
        }
        // Owned emotes are always assignable, overriding the pending-change check above.
        if (item.startsWith("emote:") && owned) { equip.method_25355(class_2561.method_43470("Assign to wheel")); equip.field_22763 = true; }
    }

    /**
     * In the shop an item needs a product that is in the shop, not admin-only, inside its time
     * window and not yet owned, so items without a product never show; in the owned view ownership
     * alone decides.
     */
    private boolean listed(String id)
    {
        AccountService.Product p = AccountService.product(id);
        return shop ? p != null && p.shop() && !p.adminOnly() && p.inWindow() && !AccountService.owns(id) : AccountService.owns(id);
    }

    /**
     * "share" flips the profile's share flag; any other key flips that boolean in the icons module
     * state. Settings are applied before the save.
     */
    private static void iconOption(String key)
    {
        ClientConfig.State state = PixoClient.config().state("icons"); if (key.equals("share")) PixoClient.config().cosmetics().shareIcon = !PixoClient.config().cosmetics().shareIcon; else state.set(key, !state.bool(key));
        PixoClient.apply(); PixoClient.saveAsync(null);
    }
    private static void option(String key)
    {
        // "animate" and "elytra" live in the cape flag bits, everything else is a module option
        ClientConfig.State state = PixoClient.config().state("capes"); if (key.equals("animate") || key.equals("elytra")) PixoClient.config().cosmetics().capeFlags ^= key.equals("animate") ? 2 : 4; else state.set(key, !state.bool(key));
        PixoClient.apply(); PixoClient.saveAsync(null);
    }
    /**
     * Rebuilds the card list from the catalogs. Capes and icons come in only on their own tab or
     * on "Cosmetics" and only as base entries. Emotes and extras follow the same tab rule, and
     * bundles appear only on the Bundles tab. Every entry must pass `listed` and contain the
     * query. The list is sorted by name, optionally reversed, and grouped into sections.
     */
    private void filter()
    {
        // Request ids of items that are now owned are discarded, so buying such an item again
        // would get a new id.
        purchaseIds.keySet().removeIf(AccountService::owns);
        // Matching is case-insensitive on a trimmed query, and an empty query matches every name.
        String q = query.toLowerCase(Locale.ROOT).strip();
        ArrayList<Cosmetic> entries = new ArrayList<>();
        visible = !category.equals("Cosmetics") && !category.equals("Capes") ? List.of() : CapeCatalog.ALL.stream().filter(c -> CapeCatalog.parent(c.id()).isEmpty() && listed("cape:" + c.id())).filter(c -> c.name().toLowerCase(Locale.ROOT).contains(q)).toList();
        visibleIcons = !category.equals("Cosmetics") && !category.equals("Icons") ? List.of() : IconCatalog.ALL.stream().filter(c -> c.parent().isEmpty() && listed("icon:" + c.id())).filter(c -> c.name().toLowerCase(Locale.ROOT).contains(q)).toList();
        for (CapeCatalog.Cape cape : visible) entries.add(new Cosmetic("Capes", cape.id(), cape.name()));
        for (IconCatalog.Icon icon : visibleIcons) entries.add(new Cosmetic("Icons", icon.id(), icon.name()));
        // Emote cards use the descriptor's local id while `listed` checks the full id.
        if (category.equals("Emotes") || category.equals("Cosmetics")) for (AssetDescriptor d : EmoteContent.all()) if (listed(d.id()) && d.name().toLowerCase(Locale.ROOT).contains(q)) entries.add(new Cosmetic("Emotes", d.localId(), d.name()));
        for (ExtraCosmetics.Design d : ExtraCosmetics.ALL)
        {
            // "wing" goes to Wings, "aura" to Accessories, and any other kind to Shields.
            String group = d.kind().equals("wing") ? "Wings" : d.kind().equals("aura") ? "Accessories" : "Shields";
            if ((category.equals("Cosmetics") || category.equals(group)) && listed(d.key()) && d.name().toLowerCase(Locale.ROOT).contains(q)) entries.add(new Cosmetic(group, d.id(), d.name()));
        }
        if (category.equals("Bundles"))
        {
            for (AccountService.Product p : AccountService.state().catalog())
                if (p.kind().equals("bundle") && listed(p.id()) && p.name().toLowerCase(Locale.ROOT).contains(q)) entries.add(new Cosmetic("Bundles", p.id().substring("bundle:".length()), p.name()));
        }
        entries.sort(Comparator.comparing(Cosmetic::name));
        if (reverse) Collections.reverse(entries);
        // On the Bundles tab every card shares one section; otherwise the section is the product's
        // offer collection, or a label lookup when there is no product.
        sections = LockerSections.create(entries, item -> {
            if (category.equals("Bundles")) return "Bundles";
            String key = kind(item.category()) + ":" + item.id();
            AccountService.Product p = AccountService.product(key);
            return p == null ? CosmeticLabels.collection(key) : p.offer().collection();
        }, COLUMNS, CARD_HEIGHT, GAP);
        // Scroll is clamped because the new list may be shorter than the old one.
        inventory = sections.items(); scroll = Math.min(scroll, maxScroll());
    }
    /**
     * Draws section headers and cards inside a scissor rectangle around the grid, skipping any row
     * that lies wholly outside the 192 px window. The `finally` block ends the scissor even if
     * drawing throws, before the status line is drawn below the grid.
     */
    private void renderInventory(class_332 g, int mx, int my)
    {
        int cw = cardWidth();
        int top = y + GRID_TOP, bottom = top + GRID_HEIGHT;
        // Hover highlights only apply while the pointer is inside the visible grid, so partly
        // clipped cards cannot light up from outside it.
        boolean pointerInGrid = inside(mx, my, x, top, side - x - 12, GRID_HEIGHT);
        g.method_44379(x, top, side - 12, bottom);
        try
        {
        for (LockerSections.Header header : sections.headers())
        {
            int hy = top + header.y() - scroll;
            // A 16 px header is skipped when it ends at or above the top, or starts at or below
            // the bottom; with top 100, scroll 40 and header y 20, hy is 80 and 96 <= 100, so it
            // is skipped.
            if (hy + 16 <= top || hy >= bottom) continue;
            g.method_25294(x, hy, side - 12, hy + 16, PixelStyle.PANEL); g.method_25294(x, hy, x + 2, hy + 16, PixelStyle.PURPLE);
            PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, header.name(), side - x - 26), x + 7, hy + 6, PixelStyle.GOLD);
        }
        for (LockerSections.Card<Cosmetic> card : sections.cards())
        {
            // Card x comes from the column; card y is its layout offset minus the pixel scroll.
            int cx = x + card.column() * (cw + GAP), cy = top + card.y() - scroll;
            if (cy + CARD_HEIGHT <= top || cy >= bottom) continue;
            Cosmetic item = card.item(); boolean icon = item.category().equals("Icons"), extra = EXTRA_CATEGORIES.contains(item.category()); String key = kind(item.category()) + ":" + item.id();
            // A card is highlighted only in the view that owns its kind, and icons and capes
            // compare base ids so a selected style variant marks its base card.
            boolean chosen = extra ? extraView() && selectedExtra.equals(key) : icon ? iconView() && IconCatalog.base(selectedIcon).equals(item.id()) : !extraView() && !iconView() && CapeCatalog.base(selected).equals(item.id());
            // Extras count as equipped when usable and selected for their kind; icons and capes
            // compare the saved icon, or the local cape while capes are on, by base id.
            boolean equipped = extra ? AccountService.usable(key) && ExtraCosmetics.get(key) != null && ExtraCosmetics.selected(kind(item.category())).equals(item.id()) : AccountService.usable((icon ? "icon:" : "cape:") + item.id()) && (icon ? !PixoClient.config().cosmetics().iconId.isEmpty() && IconCatalog.base(PixoClient.config().cosmetics().iconId).equals(item.id()) : PixoClient.on("capes") && CapeCatalog.base(AnimatedCapes.localCape()).equals(item.id()));
            // Border priority: selected is purple, then hover is gold, otherwise the plain line
            // color.
            PixelStyle.box(g, cx, cy, cw, CARD_HEIGHT, chosen ? MenuEffects.mix(PixelStyle.SURFACE, PixelStyle.PURPLE, 0.16F) : PixelStyle.SURFACE, chosen ? PixelStyle.PURPLE : pointerInGrid && inside(mx, my, cx, cy, cw, CARD_HEIGHT) ? PixelStyle.GOLD : PixelStyle.LINE);
            if (extra) drawExtra(g, key, cx + 5, cy + 6, cw - 10, 26);
            else if (icon) { int size = Math.min(27, cw - 12); drawIcon(g, IconCatalog.get(item.id()), cx + (cw - size) / 2, cy + 5, size); }
            else
            {
            CapeCatalog.Cape cape = CapeCatalog.get(item.id()); class_2960 texture = AnimatedCapes.texture(cape.id(), false);
            // `unit` scales a 64-pixel-wide layout to the texture; a 128 px wide cape gives unit
            // 2, and the 10 by 16 unit region at u = outerU * unit, v = unit is drawn into a 20 by
            // 30 px box.
            if (texture != null) { int unit = cape.width() / 64; g.method_25293(class_10799.field_56883, texture, cx + (cw - 20) / 2, cy + 4, CapeCatalog.outerU(cape.id()) * unit, unit, 20, 30, 10 * unit, 16 * unit, cape.width(), cape.height(), CosmeticColors.tint("cape:" + cape.id(), -1)); }
            }
            class_327 font = class_310.method_1551().field_1772;
            PixelStyle.center(g, TextCache.trim(font, item.firstLine(), cw - 6), cx + cw / 2, cy + (item.secondLine().isEmpty() ? 41 : 36), PixelStyle.WHITE);
            if (!item.secondLine().isEmpty()) PixelStyle.center(g, TextCache.trim(font, item.secondLine(), cw - 6), cx + cw / 2, cy + 46, PixelStyle.WHITE);
            AccountService.Product offer = AccountService.product(key);
            // The top-left badge shows stock left for limited-count offers, or "Limited time" for
            // offers with an end time.
            if (shop && offer != null && (offer.offer().maximum() > 0 || offer.offer().end() > 0L))
            {
                String badge = offer.offer().maximum() > 0 ? offer.offer().remaining() + " left" : "Limited time";
                PixelStyle.text(g, TextCache.trim(font, badge, cw - 6), cx + 3, cy + 2, PixelStyle.GOLD);
            }
            // Sold out wins over a discount; a discount shows the old price struck through
            // followed by the new price.
            if (shop && offer != null && offer.offer().remaining() == 0) { PixelStyle.center(g, "Sold out", cx + cw / 2, cy + 57, PixelStyle.MUTED); }
            else if (shop && offer != null && offer.price() < offer.basePrice())
            {
                String before = String.valueOf(offer.basePrice()), after = String.valueOf(offer.price());
                int tw = font.method_1727(before) + 4 + font.method_1727(after), left = cx + (cw - tw) / 2;
                PixelStyle.text(g, before, left, cy + 57, PixelStyle.MUTED);
                // strike through the original price
                g.method_25294(left, cy + 61, left + font.method_1727(before), cy + 62, PixelStyle.MUTED);
                PixelStyle.text(g, after, left + font.method_1727(before) + 4, cy + 57, PixelStyle.GOLD);
                // The percentage badge is drawn only when no stock or time badge already uses that
                // corner.
                if (offer.offer().maximum() == 0 && offer.offer().end() == 0L) PixelStyle.text(g, "-" + offer.discountPercent() + "%", cx + 3, cy + 2, PixelStyle.GOLD);
            }
            else PixelStyle.center(g, shop ? offer == null ? "Unavailable" : offer.price() + " Coins" : equipped ? "Equipped" : extra ? item.category().equals("Bundles") ? "Outfit" : kind(item.category()) : icon ? "Icon" : "Cape", cx + cw / 2, cy + 57, equipped ? PixelStyle.GOLD : PixelStyle.MUTED);
        }
        if (inventory.isEmpty()) PixelStyle.center(g, "No cosmetics found", x + (side - x - 12) / 2, y + 164, PixelStyle.MUTED);
        }
        finally
        {
        g.method_44380();
        }
        // While connected the line reads the card count, the tab name and the account status; it
        // is trimmed to the grid width.
        PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, AccountService.connected() ? inventory.size() + " " + category.toLowerCase(Locale.ROOT) + " | " + AccountService.status() : AccountService.status(), side - x - 10), x, y + 277, PixelStyle.MUTED);
    }

    /**
     * Draws one frame. The history view shows up to six receipts 35 px apart, starting at the
     * scroll row. Otherwise it draws the grid, then either the icon panel or the player preview
     * with cape, extras, bundle members and emote applied.
     */
    public void render(class_332 g, int mx, int my)
    {
        if (history)
        {
            PixelStyle.text(g, "COIN TRANSACTIONS", x + 110, y + 53, PixelStyle.GOLD);
            List<AccountService.Receipt> rows = AccountService.state().receipts();
            for (int i = scroll; i < Math.min(rows.size(), scroll + 6); i++)
            {
                AccountService.Receipt row = rows.get(i);
                int py = y + 82 + (i - scroll) * 35;
                PixelStyle.box(g, x, py, w - 12, 31, PixelStyle.SURFACE, PixelStyle.LINE);
                PixelStyle.text(g, (row.delta() > 0 ? "+" : "") + row.delta() + " Coins  |  Balance: " + row.balance(), x + 7, py + 5, PixelStyle.WHITE);
                PixelStyle.text(g, TextCache.trim(class_310.method_1551().field_1772, row.reason(), w - 26), x + 7, py + 18, PixelStyle.MUTED);
            }
            if (rows.isEmpty()) PixelStyle.center(g, "No transactions yet", x + w / 2, y + 150, PixelStyle.MUTED);
            // In history mode the scrollbar works in rows: total receipts with six visible.
            scrollbar.configure(x + w - 7, y + 82, 210, rows.size(), 6, scroll, position -> scroll = position);
            scrollbar.render(g, mx, my);
            return;
        }
        // Refreshes the equip button caption before anything is drawn.
        updateEquip();
        if (!physicsSettings)
        {
            renderInventory(g, mx, my);
            scrollbar.configure(side - 9, y + GRID_TOP, GRID_HEIGHT, sections.height(), GRID_HEIGHT, scroll, position -> scroll = position);
            scrollbar.render(g, mx, my);
        }
        // The icon view has its own panel and skips the player preview.
        if (iconView()) { renderIcons(g, mx, my); return; }
        class_310 mc = class_310.method_1551();
        CapeCatalog.Cape chosen = CapeCatalog.get(selected);
        PixelStyle.box(g, side, y + 44, 156, 280, UiTheme.classic() ? PixelStyle.PANEL : 0xFF120C1B, PixelStyle.LINE);
        PixelStyle.text(g, "YOUR LOADOUT", side + 10, y + 53, PixelStyle.GOLD);
        AccountService.Product extraProduct = AccountService.product(selectedExtra);
        ExtraCosmetics.Design localExtra = ExtraCosmetics.get(selectedExtra);
        PixelStyle.center(g, extraView() ? TextCache.trim(mc.field_1772, extraProduct != null ? extraProduct.name() : localExtra != null ? localExtra.name() : "Select a cosmetic", 146) : TextCache.trim(mc.field_1772, chosen.name(), 146), side + 78, y + 70, PixelStyle.WHITE);
        if (physicsSettings)
        {
            PixelStyle.text(g, "CAPE PHYSICS", x, y + 51, PixelStyle.GOLD);
            PixelStyle.text(g, PixoClient.bool("capes", "collision") ? "Beta: blocks, entities & water" : "Live preview - drag to turn", x, y + 279, PixelStyle.MUTED);
        }
        class_8685 base = MenuProfile.skin();
        // Bit 1 is always set; bits 2 and 4 are copied from the saved cape flags.
        int flags = 1 | ((PixoClient.config().cosmetics().capeFlags & 2) != 0 ? 2 : 0) | ((PixoClient.config().cosmetics().capeFlags & 4) != 0 ? 4 : 0);
        // In extra view the preview wears the saved cape only when the local flags are non-zero,
        // and otherwise no cape; the cape views show the selected cape.
        String previewCape = extraView() ? AnimatedCapes.localFlags() != 0 ? PixoClient.config().cosmetics().capeId : "" : selected;
        // Starts from the locally equipped extras so unrelated slots still appear; the selection
        // or bundle members below override their own slot.
        String previewAura = ExtraCosmetics.equipped(mc.method_1548().method_44717(), "aura");
        String previewWing = ExtraCosmetics.equipped(mc.method_1548().method_44717(), "wing");
        String previewShield = ExtraCosmetics.equipped(mc.method_1548().method_44717(), "shield");
        if (extraView())
        {
            // A bundle shows its preview members; any other extra shows just itself.
            List<String> members = selectedExtra.startsWith("bundle:") && extraProduct != null ? bundlePreview(extraProduct) : List.of(selectedExtra);
            for (String member : members)
            {
                // "cape:" is five characters, so the rest is the bare cape id.
                if (member.startsWith("cape:")) previewCape = member.substring(5);
                if (member.startsWith("wing:")) previewWing = member;
                if (member.startsWith("shield:")) previewShield = member;
                if (member.startsWith("aura:")) previewAura = member;
            }
        }
        player.field_53520 = previewCape.isEmpty() ? base : AnimatedCapes.skin(previewCape, base, flags);
        // The cast goes through Object so it compiles whatever the declared type is; it throws
        // ClassCastException at runtime if the state lacks the interface.
        CapeRenderState carrier = (CapeRenderState) (Object) player;
        carrier.pixo$originalSkin(base);
        // Wings are kept unless the matching-elytra bit is set.
        carrier.pixo$preserveWings((flags & 4) == 0);
        carrier.pixo$aura(previewAura); carrier.pixo$chroma(Set.copyOf(PixoClient.config().cosmetics().cosmeticChroma));
        carrier.pixo$wing(previewWing); carrier.pixo$cosmeticTime(ExtraCosmetics.seconds());
        player.shield = previewShield;
        // Fills the base render-state fields the entity renderer reads, including the yaw; the
        // chest slot gets the wings stack only in the cape view with the elytra preview on.
        player.field_58171 = class_1299.field_6097; player.field_53330 = 1.8F; player.field_53329 = 0.6F; player.field_53446 = yaw; player.field_53447 = 0; player.field_53448 = 0; player.field_53537 = 5; player.field_53536 = 2; player.field_53418 = extraView() || !elytra ? class_1799.field_8037 : wings;
        player.field_53415 = 0.2617994F; player.field_53417 = -0.2617994F; player.opacity = UiOpacity.value;
        // The emote is cleared every frame so a previous selection does not linger; a ready emote
        // is then set with time modulo its duration so it loops.
        EmoteRenderState emoteState = (EmoteRenderState) (Object) player; emoteState.pixo$emote(null, 0.0);
        if (extraView() && selectedExtra.startsWith("emote:")) { EmoteContent.Data data = EmoteContent.ready(selectedExtra); if (data != null) emoteState.pixo$emote(data, ExtraCosmetics.seconds() % data.animation().duration()); }
        // A nearly transparent preview is not drawn at all.
        if (player.opacity > 0.001F)
        {
            Matrix3x2fStack pose = g.method_51448();
            float scale = pose.m00();
            // The entity draw takes an absolute box, so GUI coordinates go through the pose scale
            // and translation; with scale 2, no translation and side 300 this gives px = 606.
            int px = Math.round((side + 3) * scale + pose.m20());
            int py = Math.round((y + 86) * scale + pose.m21());
            // The preview is drawn smaller when a wing design is shown, giving room for the wings.
            g.method_70856(player, (ExtraCosmetics.get(previewWing) != null ? 48 : 66) * scale, translation, rotation, null, px, py, px + Math.round(150 * scale), py + Math.round(136 * scale));
        }
        if (extraView() || CapeCatalog.styles(selected).size() < 2) PixelStyle.center(g, "Drag to rotate", side + 78, y + 228, PixelStyle.MUTED);
        if (extraView() && extraProduct != null && selectedExtra.startsWith("bundle:"))
        {
            PixelStyle.text(g, "IN THIS OUTFIT", x, y + 294, PixelStyle.GOLD);
            String contents = extraProduct.members().stream().map(id -> { AccountService.Product p = AccountService.product(id); return p == null ? id : p.name(); }).collect(Collectors.joining(" + "));
            int lineY = y + 307;
            // Lists member names, or raw ids without a product, wrapped to the grid width at 11 px
            // per line; it stops once the next line would start past 330 px below `y`.
            for (class_5481 line : mc.field_1772.method_1728(class_2561.method_43470(contents), side - x - 15)) { g.method_51430(mc.field_1772, line, x, lineY, PixelStyle.MUTED, false); lineY += 11; if (lineY > y + 330) break; }
        }
    }
    /**
     * The scrollbar gets the first chance. After that only left clicks outside history count: a
     * press on the preview box starts rotation outside icon view, and a press in the grid picks
     * the card under the pointer after adding back the scroll offset. Picking stores the id in the
     * selection field of its kind, clears confirmation and runs `refresh`.
     */
    public boolean click(double mx, double my, int button, Runnable refresh)
    {
        if (!physicsSettings && scrollbar.click(mx, my, button)) return true;
        if (history) return false; if (button != 0) return false;
        if (!iconView() && inside(mx, my, side + 3, y + 86, 150, 136)) { rotating = true; return true; }
        if (physicsSettings) return false; int cw = cardWidth(); if (!inside(mx, my, x, y + GRID_TOP, side - x - 12, GRID_HEIGHT)) return false;
        Cosmetic item = sections.hit(mx - x, my - (y + GRID_TOP) + scroll, cw, GAP);
        if (item != null)
        {
            previewCategory = item.category();
            previewIcon = item.category().equals("Icons");
            if (previewIcon) selectedIcon = item.id(); else if (EXTRA_CATEGORIES.contains(item.category())) selectedExtra = kind(item.category()) + ":" + item.id(); else selected = item.id(); rotating = false;
            confirming = false; updateEquip(); UiSounds.click(); refresh.run(); return true;
        } return false;
    }
    /**
     * Scrollbar drags take priority; otherwise an active rotation turns by 1.8 degrees per unit of
     * dx, so yaw 20 with dx 10 becomes 2. The `%` keeps the sign, so yaw can go negative.
     */
    public boolean drag(double dx, double my)
    {
        if (!physicsSettings && scrollbar.drag(my)) return true;
        if (!rotating) return false; yaw = (float) ((yaw - dx * 1.8) % 360); return true;
    }
    public void release() { rotating = false; scrollbar.release(); }
    /**
     * Positive amounts scroll up: one row in history, 28 px in the grid, clamped between 0 and
     * `maxScroll`.
     */
    public void scroll(double amount) { if (!physicsSettings && amount != 0) scroll = Math.max(0, Math.min(maxScroll(), scroll + (amount > 0 ? -1 : 1) * (history ? 1 : 28))); }
    /**
     * Draws the icon loadout panel: the selected icon at 96 px and the account name with the icon
     * prefix, shrunk to fit 136 px; a 272 px wide name gets scale 0.5.
     */
    private void renderIcons(class_332 g, int mx, int my)
    {
        IconCatalog.Icon chosen = IconCatalog.get(selectedIcon); class_310 mc = class_310.method_1551();
        PixelStyle.box(g, side, y + 44, 156, 280, UiTheme.classic() ? PixelStyle.PANEL : 0xFF120C1B, PixelStyle.LINE);
        PixelStyle.text(g, "YOUR ICON", side + 10, y + 53, PixelStyle.GOLD);
        PixelStyle.center(g, TextCache.trim(mc.field_1772, chosen.name(), 146), side + 78, y + 70, PixelStyle.WHITE);
        drawIcon(g, chosen, side + 30, y + 97, 96);
        class_2561 name = ClientBadge.prefix(class_2561.method_43470(mc.method_1548().method_1676()), chosen); float scale = Math.min(1.0F, 136F / Math.max(1, mc.field_1772.method_27525(name)));
        g.method_51448().pushMatrix(); g.method_51448().translate(side + 78, y + 217); g.method_51448().scale(scale, scale); g.method_51439(mc.field_1772, name, -mc.field_1772.method_27525(name) / 2, 0, PixelStyle.WHITE, false); g.method_51448().popMatrix();
    }
    /**
     * Keeps the icon's aspect ratio and centers it vertically; size 27 with an icon 32 wide and 16
     * tall gives a height of 13 and an offset of 7. An icon without a texture draws nothing.
     */
    private static void drawIcon(class_332 g, IconCatalog.Icon icon, int x, int y, int size)
    {
        class_2960 texture = ContentTextures.texture("icon:" + icon.id());
        if (texture == null) return;
        int height = Math.max(1, size * icon.height() / icon.size());
        g.method_25293(class_10799.field_56883, texture, x, y + (size - height) / 2, 0.0F, 0.0F, size, height, icon.size(), icon.height(), icon.size(), icon.height(), CosmeticColors.tint("icon:" + icon.id(), -1));
    }
    private record PreviewKey(String item, int x, int y, int width, int height) {}
    /**
     * Animated emote previews per screen, keyed by item and rectangle so each card keeps its own
     * animation; the weak keys drop a screen's previews once that screen is no longer referenced,
     * and insertion order decides which preview is evicted first.
     */
    private static final Map<class_437, Map<PreviewKey, EmotePreview>> EMOTE_CARDS = new WeakHashMap<>();
    /**
     * Draws an extra cosmetic's thumbnail by key prefix; bundles call it again for each of their
     * members.
     */
    static void drawExtra(class_332 g, String key, int x, int y, int width, int height)
    {
        if (key.startsWith("emote:"))
        {
            Map<PreviewKey, EmotePreview> previews = EMOTE_CARDS.computeIfAbsent(class_310.method_1551().field_1755, ignored -> new LinkedHashMap<>());
            PreviewKey slot = new PreviewKey(key, x, y, width, height);
            // keep at most 64 animated previews per screen, dropping the oldest
            if (previews.size() >= 64 && !previews.containsKey(slot)) previews.remove(previews.keySet().iterator().next());
            previews.computeIfAbsent(slot, ignored -> new EmotePreview()).draw(g, key, x, y, width, height);
            return;
        }
        if (key.startsWith("bundle:"))
        {
            AccountService.Product p = AccountService.product(key);
            if (p == null) return;
            List<String> members = bundlePreview(p);
            int n = Math.min(4, members.size());
            // Up to four members fill a 2 by 2 grid of half-size cells; with width 84, member 1
            // starts 42 px to the right and member 2 one half-height down.
            for (int i = 0; i < n; i++) drawExtra(g, members.get(i), x + i % 2 * width / 2, y + i / 2 * height / 2, width / 2, height / 2);
            return;
        }
        int size = Math.min(width, height);
        // Built-in auras use their own icon drawing; keys starting with "aura:custom_" fall
        // through to the design texture below.
        if (key.startsWith("aura:") && !key.startsWith("aura:custom_")) { AuraIcons.draw(g, key, x + (width - size) / 2, y + (height - size) / 2, size); return; }
        if (key.startsWith("icon:")) { drawIcon(g, IconCatalog.get(key.substring(5)), x + (width - size) / 2, y, size); return; }
        // Uses the same 10 by 16 unit region as the grid cards, stretched to half the width and
        // centered.
        if (key.startsWith("cape:")) { CapeCatalog.Cape cape = CapeCatalog.get(key.substring(5)); class_2960 texture = AnimatedCapes.texture(cape.id(), true); if (texture != null) { int unit = cape.width() / 64; g.method_25293(class_10799.field_56883, texture, x + width / 4, y, CapeCatalog.outerU(cape.id()) * unit, unit, width / 2, height, 10 * unit, 16 * unit, cape.width(), cape.height(), CosmeticColors.tint("cape:" + cape.id(), -1)); } return; }
        ExtraCosmetics.Design d = ExtraCosmetics.get(key);
        if (d == null || d.texture() == null) return;
        // The frame comes from the shared cosmetic clock, so all cards animate in step.
        int frame = d.frame(ExtraCosmetics.seconds()), tint = CosmeticColors.tint(key, -1);
        // Auras without chroma use a fixed default tint, or the saved custom color when it parses;
        // an invalid color string keeps the default.
        if (key.startsWith("aura:") && !CosmeticColors.enabled(key)) { tint = key.equals("aura:hacker") ? 0xFF30FF60 : -1; String custom = PixoClient.config().cosmetics().auraColors.getOrDefault(key, ""); if (!custom.isEmpty()) try { tint = Colors.parse(custom); } catch (IllegalArgumentException ignored) { } }
        // The texture is an atlas of 64 px cells in `columns` by `rows`; the design's u and v
        // fractions are scaled to atlas pixels to pick the frame's cell.
        g.method_25293(class_10799.field_56883, d.texture(), x + (width - size) / 2, y + (height - size) / 2, d.u(frame, 0, 0.0F) * 64.0F * d.columns(), d.v(frame, 0, 0.0F) * 64.0F * d.rows(), size, size, 64, 64, 64 * d.columns(), 64 * d.rows(), tint);
    }
    /**
     * Adds usable style variants that are marked as included and whose parent is a bundle member,
     * then passes the list to `BundleOutfit.select` with the saved cape and icon keys.
     */
    private static List<String> bundlePreview(AccountService.Product product)
    {
        ClientConfig.Profile profile = PixoClient.config().cosmetics();
        ArrayList<String> members = new ArrayList<>(product.members());
        for (AssetDescriptor d : CosmeticAssetManager.descriptors()) if (d.renderer().has("includedStyle") && d.renderer().get("includedStyle").getAsBoolean() && product.members().contains(d.type() + ":" + d.string("parent")) && AccountService.usable(d.id())) members.add(d.id());
        return BundleOutfit.select(members, "cape:" + profile.capeId, "icon:" + profile.iconId);
    }
    /**
     * Slider for one numeric cape option; the slider position is the value mapped onto 0 to 1
     * between the option's min and max.
     */
    private static final class CapeSlider extends class_357
    {
        private final ModuleSpec.Option option; private String caption; private final AnimatedValue thumb = new AnimatedValue();
        /**
         * The start position is (current - min) / (max - min), so min 0, max 200 and a current
         * value of 50 give 0.25. Any key not matched in the switch gets the wind tooltip.
         */
        CapeSlider(int x, int y, int width, ModuleSpec.Option option) { super(x, y, width, 27, class_2561.method_43473(), (PixoClient.number("capes", option.key()) - option.min()) / (option.max() - option.min())); this.option = option; method_25346(); method_47400(class_7919.method_47407(class_2561.method_43470(switch (option.key()) { case "elasticity" -> "Lower: less fabric stretch. The cape can still swing upwards."; case "damping" -> "Higher: less swinging and a faster return to rest."; case "movement" -> "How strongly walking, jumping and turning move the cape."; case "bending" -> "Lower: softer folds. Higher: firmer fabric."; case "weight" -> "Higher: heavier fabric. Lower: easier to lift."; default -> "Wind strength. Zero leaves movement physics active."; }))); }
        /**
         * Wind shows one decimal with an "x"; other options show a rounded percentage, and " (%)"
         * is removed from the label.
         */
        @Override protected void method_25346() { double n = PixoClient.number("capes", option.key()); caption = option.label() + ": " + (option.key().equals("wind") ? String.format(Locale.ROOT, "%.1fx", n) : Math.round(n) + "%"); caption = caption.replace(" (%)", ""); method_25355(class_2561.method_43470(caption)); }
        /**
         * Snaps to the option step and clamps the result; min 0, max 100, step 5 and position 0.53
         * give round(10.6) = 11, so 55. The value is written only when it changed, and saving
         * happens in the event override below.
         */
        @Override protected void method_25344() { double n = option.min() + Math.round(field_22753 * (option.max() - option.min()) / option.step()) * option.step(); n = Math.max(option.min(), Math.min(option.max(), n)); if (PixoClient.number("capes", option.key()) != n) PixoClient.config().state("capes").set(option.key(), n); }
        /**
         * While focused, the two checked keys move the value down or up by one step; other events
         * go to the superclass.
         */
        @Override public boolean method_25404(class_11908 event) { if (field_41796 && (event.method_74232() || event.method_74233())) { double n = PixoClient.number("capes", option.key()) + (event.method_74232() ? -option.step() : option.step()); method_25347((n - option.min()) / (option.max() - option.min())); return true; } return super.method_25404(event); }
        /**
         * Saves the config and plays a click sound.
         */
        @Override public void method_25357(class_11909 event) { PixoClient.saveAsync(null); UiSounds.click(); }
        @Override public void method_48579(class_332 g, int mx, int my, float delta)
        {
            int x = method_46426(), y = method_46427(); PixelStyle.box(g, x, y, field_22758, field_22759, PixelStyle.SURFACE, method_49606() ? PixelStyle.GOLD : PixelStyle.LINE); PixelStyle.text(g, caption, x + 6, y + 5, PixelStyle.WHITE);
            // The thumb eases toward the configured value rather than the slider's own field, so
            // it also follows outside changes such as a reset; the track is filled up to the 4 px
            // thumb.
            int px, track = x + 6, span = field_22758 - 12; g.method_25294(track, y + 19, track + span, y + 22, 0xFF332B39); double target = (PixoClient.number("capes", option.key()) - option.min()) / (option.max() - option.min()); px = track + (int) Math.round(thumb.update(target, System.nanoTime(), MenuEffects.animated()) * (span - 4)); g.method_25294(track, y + 19, px + 2, y + 22, PixelStyle.PURPLE); g.method_25294(px, y + 17, px + 4, y + 24, PixelStyle.GOLD);
        }
    }
    /**
     * Half-open test, so with bx 10 and w 5 an x of 14.9 is inside and 15 is not.
     */
    private static boolean inside(double x, double y, int bx, int by, int w, int h) { return x >= bx && y >= by && x < bx + w && y < by + h; }
}
