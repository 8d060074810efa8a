/*
 * Shows the directory snapshot held by DiscoverServers as a scrollable list of fixed-height rows,
 * lets the user pick a row by id, and then join it or add it to the saved server list.
 * method_25426 sets the layout fields x, w, top and visible, which every drawing and input method
 * reads, so it must run before them. Each method_25393 call asks for a fetch, swaps in a new row
 * list when the snapshot object changes, and recomputes which buttons are active. Clicks, the
 * wheel and the scrollbar all write one scroll offset, which is kept between zero and maxScroll.
 */
package eu.velredex.client.servermedia;

import eu.velredex.client.PixoClient;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelIconButton;
import eu.velredex.client.ui.PixelScrollbar;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.PlayNavigation;
import eu.velredex.client.ui.UiTheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;

public final class DiscoverScreen extends class_437 {
	private final class_500 parent;
	private List<DiscoverServers.Row> rows = List.of();
	/**
	 * Id of the selected row, empty when there is none; the row is looked up again by id, so a
	 * selection lasts through a new snapshot only if that id is still in it.
	 */
	private String selected = "";
	private String added = "";
	private int scroll, x, w, visible, top;
	private final PixelScrollbar bar = new PixelScrollbar();
	private PixelButton join, save;
	private PlayNavigation navigation;
	/**
	 * One MOTD layout per row id, created while drawing and pruned to the current ids whenever the
	 * row list changes.
	 */
	private final Map<String, ServerMotdLayout> layouts = new HashMap<>();

	private ListViewport viewport() { return ListViewport.inside(this.x - 6, this.top, PlayNavigation.panelWidth(this.field_22789), this.visible, this.field_22789, this.field_22790); }
	/**
	 * The scroll range is content height minus viewport height, never below zero; 10 rows give 10
	 * * 52 - 4 = 516 pixels, so a 200 pixel viewport allows scrolling to 316.
	 */
	private int maxScroll() { return Math.max(0, ListViewport.contentHeight(this.rows.size()) - this.viewport().height()); }

	public DiscoverScreen(class_500 parent) {super(class_2561.method_43471("multiplayer.title")); this.parent = parent;}

	@Override protected void method_25426() {
		this.navigation = new PlayNavigation(this, "discover", b -> this.method_37063(b));
		this.top = this.navigation.position(this.field_22789);
		int panel = PlayNavigation.panelWidth(this.field_22789);
		// The list starts 6 pixels inside a centred panel and rows are 24 pixels narrower than the
		// panel, leaving room for the scrollbar at x + w + 6.
		this.x = (this.field_22789 - panel) / 2 + 6;
		this.w = panel - 24;
		this.visible = Math.max(1, this.field_22790 - 64 - this.top);
		// Re-clamps a scroll value kept from before a resize, because the new viewport may allow
		// less.
		this.scroll = Math.min(this.scroll, this.maxScroll());
		this.join = this.method_37063(new PixelButton(this.field_22789 / 2 - 154, this.field_22790 - 52, 152, 20, "Join Server", false, () -> {var row = this.selection(); if (row != null) this.connect(row);}));
		// Adds the row only when no saved entry already has its address, then records it as added
		// and disables the button until another row is clicked.
		this.save = this.method_37063(new PixelButton(this.field_22789 / 2 + 2, this.field_22790 - 52, 152, 20, "Add to my servers", false, () -> {var row = this.selection(); if (row == null) return; var list = new class_641(this.field_22787); list.method_2981(); if (list.method_44295(row.address()) == null) {list.method_2988(data(row), false); list.method_2987();} this.added = row.id(); this.save.method_25355(class_2561.method_43470("Added")); this.save.field_22763 = false;}));
		this.method_37063(new PixelButton(this.field_22789 / 2 - 154, this.field_22790 - 28, 152, 20, "Refresh", false, () -> DiscoverServers.update(true)));
		this.method_37063(new PixelButton(this.field_22789 / 2 + 2, this.field_22790 - 28, 152, 20, "Back", false, this::method_25419).icon(null));
		this.method_37063(new PixelIconButton(this.field_22789 / 2 - 178, this.field_22790 - 28, 20, 20, "Friends on servers", PixelIconButton.Icon.FRIENDS, () -> {var profile = PixoClient.config().profile(); profile.serverFriendHeads = !profile.serverFriendHeads; PixoClient.saveAsync(null);}));
		this.save.field_22763 = this.join.field_22763 = false;
		DiscoverServers.update(false);
	}

	private static class_642 data(DiscoverServers.Row row) {return new class_642(row.name(), row.address(), class_642.class_8678.field_45611);}
	/**
	 * Builds a new entry from the row and parses its address, so joining does not depend on the
	 * saved list.
	 */
	private void connect(DiscoverServers.Row row) {var server = data(row); class_412.method_36877(this, this.field_22787, class_639.method_2950(server.field_3761), server, false, null);}
	/**
	 * Linear search by id; returns null when nothing is selected or the selected id has left the
	 * list.
	 */
	private DiscoverServers.Row selection() {return this.rows.stream().filter(row -> row.id().equals(this.selected)).findFirst().orElse(null);}

	@Override public void method_25393() {
		DiscoverServers.update(false);
		var next = DiscoverServers.top();
		// Reference check: each successful fetch publishes a new list object, so the same
		// reference means there is nothing to rebuild.
		if (next != this.rows) {
			this.rows = next;
			this.layouts.keySet().retainAll(this.rows.stream().map(DiscoverServers.Row::id).toList());
			this.scroll = Math.min(this.scroll, this.maxScroll());
		}
		this.join.field_22763 = this.selection() != null;
		// Save is active only for a selection that has not already been added from this screen.
		this.save.field_22763 = this.join.field_22763 && !this.selected.equals(this.added);
	}

	@Override public void method_25394(class_332 g, int mx, int my, float delta) {
		UiTheme.sync();
		ServerRows.backdrop(g, PlayNavigation.panelWidth(this.field_22789), this.top, this.top + this.visible);
		ListViewport bounds = this.viewport();
		bounds.clip(g);
		// The clip is undone in finally, so a row that throws cannot leave it applied. With scroll
		// 100 and a 200 pixel viewport, the loop draws from row 100 / 52 = 1 up to (100 + 200 +
		// 51) / 52 = 6 exclusive, that is rows 1 to 5.
		try {
			// Rows are 48 pixels tall with a 52 pixel pitch; only the visible ones are drawn.
			for (int i = Math.max(0, this.scroll / 52); i < Math.min(this.rows.size(), (this.scroll + bounds.height() + 52 - 1) / 52); i++) {
				var row = this.rows.get(i); int y = bounds.top() + i * 52 - this.scroll;
				boolean chosen = this.selected.equals(row.id());
				ServerRows.frame(g, row.address(), this.x, y, this.w, chosen, mx >= this.x && mx < this.x + this.w && my >= y && my < y + 48);
				if (!ServerMediaDraw.icon(g, row.address(), this.x, y + 2)) PixelStyle.icon(g, "world", this.x + 9, y + 8 + 2, 2, PixelStyle.WHITE);
				ServerRows.labels(g, row.name(), row.online() + " / " + row.max(), row.description(), this.x, y, this.w, 5, this.layouts.computeIfAbsent(row.id(), key -> new ServerMotdLayout()));
				ServerFriends.draw(g, row.address(), this.x, y + 2, this.w, mx, my);
				ServerRows.outline(g, this.x, y, this.w, chosen, mx >= this.x && mx < this.x + this.w && my >= y && my < y + 48);
			}
		} finally {g.method_44380();}
		// The scrollbar is given the current sizes on every frame and writes back into scroll
		// through the callback.
		this.bar.configure(this.x + this.w + 6, this.top + 6, Math.max(1, this.visible - 12), ListViewport.contentHeight(this.rows.size()), bounds.height(), this.scroll, value -> this.scroll = value);
		this.bar.render(g, mx, my);
		if (this.rows.isEmpty()) g.method_25300(this.field_22793, DiscoverServers.searching() ? "Finding mapped servers..." : "No mapped servers responded. Try Refresh.", this.field_22789 / 2, this.field_22790 / 2, PixelStyle.MUTED);
		super.method_25394(g, mx, my, delta);
		PixelIconButton.drawTooltips(g, this.method_25396(), mx, my, this.field_22789, this.field_22790);
	}

	@Override public boolean method_25402(class_11909 event, boolean twice) {
		if (this.navigation.mouseClicked(event, twice)) return true;
		if (this.bar.click(event.comp_4798(), event.comp_4799(), event.method_74245())) return true;
		// local is the click's offset into the whole list content, with scrolling included.
		ListViewport bounds = this.viewport(); int local = (int)event.comp_4799() - bounds.top() + this.scroll;
		// Only left clicks on a row body count. An offset whose remainder by 52 is 48 to 51 falls
		// in the gap between rows, so local 130 selects row 2 while local 100 selects nothing.
		if (event.method_74245() == 0 && bounds.contains(event.comp_4798(), event.comp_4799()) && event.comp_4798() >= this.x && event.comp_4798() < this.x + this.w && local >= 0 && local % 52 < 48) {
			int i = local / 52;
			if (i < this.rows.size()) {
				boolean same = this.selected.equals(this.rows.get(i).id());
				this.selected = this.rows.get(i).id();
				// Any row click turns saving back on and restores the label, even for the row that
				// was already added.
				this.save.field_22763 = true; this.save.method_25355(class_2561.method_43470("Add to my servers"));
				// A double click connects only if that row was already selected before the click.
				if (twice && same) this.connect(this.rows.get(i));
				return true;
			}
		}
		return super.method_25402(event, twice);
	}
	/**
	 * Each wheel notch moves 18 pixels, clamped to the scroll range; wheel events outside the
	 * viewport are not consumed.
	 */
	@Override public boolean method_25401(double mx, double my, double horizontal, double vertical) {if (vertical != 0 && this.viewport().contains(mx, my)) {this.scroll = Math.clamp(this.scroll + (vertical > 0 ? -18 : 18), 0, this.maxScroll()); return true;} return false;}
	@Override public boolean method_25403(class_11909 event, double dx, double dy) {return this.bar.drag(event.comp_4799()) || super.method_25403(event, dx, dy);}
	@Override public boolean method_25406(class_11909 event) {this.bar.release(); return super.method_25406(event);}
	@Override public void method_25419() {this.field_22787.method_1507(this.parent);}
}
