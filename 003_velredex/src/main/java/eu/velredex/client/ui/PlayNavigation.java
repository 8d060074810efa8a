/*
 * Builds the row of page tabs shown under a MultiplayerNavigation bar and switches between play
 * pages. The constructor creates the account bar first and then registers each tab through the add
 * callback. position lays out the bar, places the tabs directly below it and returns the next free
 * y. Clicks are forwarded to the account navigation. The static open builds a fresh page stack
 * rooted at a new PixoTitleScreen.
 */
package eu.velredex.client.ui;

import eu.velredex.client.servermedia.DiscoverScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_420;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.class_639;
import net.minecraft.class_642;

public final class PlayNavigation {
    private final MultiplayerNavigation account;
    private final List<PixelButton> tabs = new ArrayList<>();
    public PlayNavigation(class_437 origin, String selected, Consumer<class_4185> add) {
        account = new MultiplayerNavigation(origin, () -> {}, add);
        // Tabs exist only when the selected page is "servers" or "discover"; any other page gets
        // an empty key array, so no tabs are built and position adds no height.
        String[] keys = selected.equals("servers") || selected.equals("discover") ? new String[] { "servers", "discover" } : new String[0];
        String[] labels = { "My servers", "Discover" };
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            PixelButton tab = new PixelButton(0, 0, 80, 20, labels[i], selected.equals(key), () -> {
                if (selected.equals(key)) {
                    return;
                }
                // Going from a class_500 origin to Discover reuses that origin as the Discover
                // parent. Going from a DiscoverScreen to servers just closes it with method_25419.
                // Both keep the existing stack; other cases rebuild it through open.
                if (key.equals("discover") && origin instanceof class_500 servers) {
                    class_310.method_1551().method_1507(new DiscoverScreen(servers));
                } else if (key.equals("servers") && origin instanceof DiscoverScreen) {
                    origin.method_25419();
                } else {
                    open(key);
                }
            });
            tab.field_22763 = class_310.method_1551().method_29043();
            tabs.add(tab);
            add.accept(tab);
        }
    }

    /**
     * Every page sits on a new PixoTitleScreen: "worlds" uses class_526 directly, and any other
     * name, including unknown ones, sits on a new class_500.
     */
    public static void open(String page) {
        class_310 mc = class_310.method_1551();
        class_437 home = new PixoTitleScreen();
        if (page.equals("worlds")) {
            mc.method_1507(new class_526(home));
            return;
        }
        class_500 servers = new class_500(home);
        if (page.equals("discover")) {
            mc.method_1507(new DiscoverScreen(servers));
        } else if (page.equals("direct")) {
            // If the class_420 callback reports true, data.field_3761 is parsed by
            // class_639.method_2950 and passed to class_412.method_36877; otherwise the class_500
            // page is shown.
            class_642 data = new class_642("Minecraft Server", "", class_642.class_8678.field_45611);
            mc.method_1507(new class_420(servers, join -> {
                if (join) {
                    class_412.method_36877(mc.field_1755, mc, class_639.method_2950(data.field_3761), data, false, null);
                } else {
                    mc.method_1507(servers);
                }
            }, data));
        } else {
            mc.method_1507(servers);
        }
    }

    public int position(int width) {
        int y = account.position(width);
        // Tabs share a centred strip at most 244 wide. For example, width 400 gives panelWidth
        // 320, total 244 and x 78, with two tabs of 120 and a 4 gap. The second tab takes the
        // remainder, so total 243 gives 119 and 120.
        int total = Math.min(244, panelWidth(width));
        int x = (width - total) / 2;
        int gap = 4;
        int tabWidth = (total - gap) / 2;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).method_48229(x + i * (tabWidth + gap), y);
            tabs.get(i).method_25358(i == 0 ? tabWidth : total - tabWidth - gap);
        }
        return tabs.isEmpty() ? y : y + 28;
    }

    public void outsideClick(double x, double y) {
        account.outsideClick(x, y);
    }

    public boolean mouseClicked(class_11909 event, boolean twice) {
        return account.mouseClicked(event, twice);
    }

    /**
     * Width minus 24, clamped to 100..320; width 200 gives 176, width 50 gives 100.
     */
    public static int panelWidth(int width) {
        return Math.max(100, Math.min(320, width - 24));
    }

    public static boolean contains(class_437 screen) {
        return screen instanceof class_500 || screen instanceof class_526 || screen instanceof class_420 || screen instanceof DiscoverScreen
                || screen instanceof ArcadeScreen;
    }
}
