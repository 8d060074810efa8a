/*
 * Shows the discovery list as a scrollable, selectable column of server rows and lets the player
 * join one or copy it into the saved server list. Rows come from the shared DiscoverServers
 * snapshot. init and every tick ask it to update, and tick swaps in a new list only when the
 * snapshot reference changes, then prunes cached MOTD layouts and clamps the scroll. Rows sit on a
 * 52-pixel pitch (48 drawn plus a 4-pixel gap), and rendering, hit testing and scrolling all take
 * their positions from the same viewport and scroll offset.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelScrollbar;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PlayNavigation;
import eu.velredex.client.ui.UiTheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class DiscoverScreen extends Screen {
    private final JoinMultiplayerScreen parent;
    private List<DiscoverServers.Row> rows = List.of();
    /**
     * Both hold row ids rather than indexes, so a selection stays valid across list refreshes as
     * long as that id is still listed; added is the row last copied into the saved list.
     */
    private String selected = "", added = "";
    /**
     * Recomputed in init from the screen size: x and w are the row column, top is where the list
     * starts below the navigation, visible is its height, and scroll is the pixel offset into the
     * rows.
     */
    private int scroll, x, w, visible, top;
    private final PixelScrollbar bar = new PixelScrollbar();
    private PixelButton join, save;
    private PlayNavigation navigation;
    /**
     * MOTD layout state kept per row id across frames; tick trims it to the ids still listed.
     */
    private final Map<String, ServerMotdLayout> layouts = new HashMap<>();

    /**
     * The visible list area starts 6 pixels left of the row column, at the panel edge, and is then
     * inset and clamped to the screen by ListViewport.
     */
    private ListViewport viewport() {
        return ListViewport.inside(x - 6, top, PlayNavigation.panelWidth(width), visible, width, height);
    }

    /**
     * Largest offset that still shows the last row, or zero when the rows fit; for example, 3 rows
     * give 152 content pixels, so a 200-pixel viewport cannot scroll.
     */
    private int maxScroll() {
        return Math.max(0, ListViewport.contentHeight(rows.size()) - viewport().height());
    }

    public DiscoverScreen(JoinMultiplayerScreen parent) {
        super(Component.translatable("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        navigation = new PlayNavigation(this, "discover", b -> addRenderableWidget(b));
        top = navigation.position(width);
        int panel = PlayNavigation.panelWidth(width);
        // Rows start 6 pixels inside the centered panel and are 24 pixels narrower than it, which
        // leaves room for the scrollbar drawn at x + w + 6.
        x = (width - panel) / 2 + 6;
        w = panel - 24;
        // The list fills the space between the navigation and the 64-pixel button area at the
        // bottom, and is never less than 1 pixel tall.
        visible = Math.max(1, height - 64 - top);
        // A resize re-runs init and can shrink the list, so the kept offset is clamped again.
        scroll = Math.min(scroll, maxScroll());
        join = addRenderableWidget(new PixelButton(width / 2 - 154, height - 52, 152, 20, "Join Server", false, () -> {
            DiscoverServers.Row row = selection();
            if (row != null) connect(row);
        }));
        // Loads the saved list fresh and appends only when no entry has this address, so repeated
        // clicks never add duplicates; the button is then relabeled and disabled until a row is
        // clicked again.
        save = addRenderableWidget(new PixelButton(width / 2 + 2, height - 52, 152, 20, "Add to my servers", false,
                () -> {
                    DiscoverServers.Row row = selection();
                    if (row == null) return;
                    ServerList list = new ServerList(minecraft);
                    list.load();
                    if (list.get(row.address()) == null) {
                        list.add(data(row), false);
                        list.save();
                    }
                    added = row.id();
                    save.setMessage(Component.literal("Added"));
                    save.active = false;
                }));
        addRenderableWidget(new PixelButton(width / 2 - 154, height - 28, 152, 20, "Refresh", false,
                () -> DiscoverServers.update(true)));
        addRenderableWidget(new PixelButton(width / 2 + 2, height - 28, 152, 20, "Back", false, this::onClose)
                .icon(null));
        addRenderableWidget(new PixelIconButton(width / 2 - 178, height - 28, 20, 20, "Friends on servers",
                PixelIconButton.Icon.FRIENDS, () -> {
                    ClientConfig.Profile p = PixoClient.config().profile();
                    p.serverFriendHeads = !p.serverFriendHeads;
                    PixoClient.saveAsync(null);
                }));
        // Both buttons start disabled; tick enables them once a selection exists.
        join.active = save.active = false;
        // Starts a fetch unless one is already running or the last one began under five minutes
        // ago.
        DiscoverServers.update(false);
    }

    private static ServerData data(DiscoverServers.Row row) {
        return new ServerData(row.name(), row.address(), ServerData.Type.OTHER);
    }

    private void connect(DiscoverServers.Row row) {
        ServerData server = data(row);
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    /**
     * Returns null when no row carries the selected id, for example after a refresh dropped it,
     * and tick then disables both buttons.
     */
    private DiscoverServers.Row selection() {
        return rows.stream().filter(row -> row.id().equals(selected)).findFirst().orElse(null);
    }
    @Override
    public void tick() {
        DiscoverServers.update(false);
        var next = DiscoverServers.top();
        // A reference check is enough because DiscoverServers replaces its list wholesale and
        // never mutates it.
        if (next != rows) {
            rows = next;
            layouts.keySet().retainAll(rows.stream().map(DiscoverServers.Row::id).toList());
            scroll = Math.min(scroll, maxScroll());
        }
        join.active = selection() != null;
        // Add stays disabled for the row just added until a click on a row re-enables it.
        save.active = join.active && !selected.equals(added);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        UiTheme.sync();
        ServerRows.backdrop(g, PlayNavigation.panelWidth(width), top, top + visible);
        ListViewport bounds = viewport();
        bounds.clip(g);
        try {
            // Only rows that overlap the viewport are drawn; for example, scroll 110 with a
            // 200-pixel view gives rows 2 through 5 (110/52 = 2, and (110+200+51)/52 = 6,
            // exclusive).
            for (int i = Math.max(0, scroll / 52);
                 i < Math.min(rows.size(), (scroll + bounds.height() + 52 - 1) / 52); i++) {
                var row = rows.get(i);
                // Row top in screen space is its content offset minus the scroll.
                int y = bounds.top() + 52 * i - scroll;
                boolean chosen = selected.equals(row.id());
                ServerRows.frame(g, row.address(), x, y, w, chosen, mx >= x && mx < x + w && my >= y && my < y + 48);
                // The world icon is drawn when no server media icon was drawn.
                if (!ServerMediaDraw.icon(g, row.address(), x, y + 2)) PixelStyle.icon(g, "world", x + 9, y + 10, 2,
                        PixelStyle.WHITE);
                ServerRows.labels(g, row.name(), row.online() + " / " + row.max(), row.description(), x, y, w, 5,
                        layouts.computeIfAbsent(row.id(), ignored -> new ServerMotdLayout()));
                ServerFriends.draw(g, row.address(), x, y + 2, w, mx, my);
                ServerRows.outline(g, x, y, w, chosen, mx >= x && mx < x + w && my >= y && my < y + 48);
            }
        } finally {
            // The scissor is turned off even if a row throws, so the scrollbar and buttons drawn
            // later are not clipped.
            g.disableScissor();
        }
        bar.configure(x + w + 6, top + 6, Math.max(1, visible - 12), ListViewport.contentHeight(rows.size()),
                bounds.height(), scroll, value -> scroll = value);
        bar.render(g, mx, my);
        if (rows.isEmpty()) g.centeredText(font,
                DiscoverServers.searching() ? "Finding mapped servers..." : "No mapped servers responded. Try Refresh.",
                width / 2, height / 2, PixelStyle.MUTED);
        super.extractRenderState(g, mx, my, delta);
        PixelIconButton.drawTooltips(g, children(), mx, my, width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // The navigation tabs and the scrollbar get the click before the rows do.
        if (navigation.mouseClicked(event, twice)) return true;
        if (bar.click(event.x(), event.y(), event.button())) return true;
        ListViewport bounds = viewport();
        // local is the click's offset into the content, and local % 52 < 48 rejects the 4-pixel
        // gaps; for example, local 100 is 48 pixels into row 1, which is a gap, so the click is
        // ignored.
        int local = (int) event.y() - bounds.top() + scroll;
        if (event.button() == 0 && bounds.contains(event.x(), event.y()) && event.x() >= x && event.x() < x + w
                && local >= 0 && local % 52 < 48) {
            int i = local / 52;
            if (i < rows.size()) {
                boolean same = selected.equals(rows.get(i).id());
                selected = rows.get(i).id();
                save.active = true;
                save.setMessage(Component.literal("Add to my servers"));
                // A double click joins only if the same row was already selected before this
                // click.
                if (twice && same) connect(rows.get(i));
                return true;
            }
        }
        return super.mouseClicked(event, twice);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (vertical != 0.0 && viewport().contains(mx, my)) {
            // Each wheel step moves 18 pixels, and the result is clamped to the scroll range.
            scroll = Math.clamp(scroll + (vertical > 0.0 ? -18 : 18), 0, maxScroll());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return bar.drag(e.y()) || super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // The bar is released on every mouse release, so a drag that ends outside the bar still
        // stops.
        bar.release();
        return super.mouseReleased(e);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
