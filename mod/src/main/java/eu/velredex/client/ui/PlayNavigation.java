/*
 * Builds the play menu's navigation: an account bar from MultiplayerNavigation plus, on the server
 * pages only, a two-tab strip for "My servers" and "Discover". The constructor creates the buttons
 * and hands each to the caller's add callback, and position must then be called with the screen
 * width to lay them out. The static open method rebuilds a whole screen stack from a fresh title
 * screen, and contains tells which screens count as part of this play area.
 */
package eu.velredex.client.ui;

import eu.velredex.client.servermedia.DiscoverScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class PlayNavigation {
    /**
     * Gets a no-op callback; position and both mouse handlers delegate to it, and the y it returns
     * places the tabs directly below it.
     */
    private final MultiplayerNavigation account;
    private final List<PixelButton> tabs = new ArrayList<>();

    public PlayNavigation(Screen origin, String selected, Consumer<Button> add) {
        account = new MultiplayerNavigation(origin, () -> {}, add);
        // Tabs are built only when the selected key is a server page; for any other key the array
        // is empty, so no tabs exist and position adds no height.
        String[] keys = selected.equals("servers") || selected.equals("discover")
                ? new String[]{"servers", "discover"} : new String[0];
        String[] labels = {"My servers", "Discover"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            PixelButton tab = new PixelButton(0, 0, 80, 20, labels[i], selected.equals(key), () -> {
                // Clicking the tab that is already selected does nothing.
                if (selected.equals(key)) return;
                // Where possible, the tab switches within the screens already open: Discover opens
                // over the current server list, and "My servers" closes Discover back to its
                // parent; in any other case open rebuilds the stack from scratch.
                if (key.equals("discover") && origin instanceof JoinMultiplayerScreen multiplayer) {
                    Minecraft.getInstance().setScreen(new DiscoverScreen(multiplayer));
                } else if (key.equals("servers") && origin instanceof DiscoverScreen) {
                    origin.onClose();
                } else {
                    open(key);
                }
            });
            // The tabs stay visible but cannot be clicked when the client does not allow
            // multiplayer.
            tab.active = Minecraft.getInstance().allowsMultiplayer();
            tabs.add(tab);
            add.accept(tab);
        }
    }

    public static void open(String page) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each call builds a new title screen as the bottom of the stack, so Back from any page
        // ends up there and not on the screen that called open.
        Screen title = new PixoTitleScreen();
        if (page.equals("worlds")) {
            minecraft.setScreen(new SelectWorldScreen(title));
            return;
        }
        JoinMultiplayerScreen servers = new JoinMultiplayerScreen(title);
        if (page.equals("discover")) {
            minecraft.setScreen(new DiscoverScreen(servers));
            return;
        }
        if (page.equals("direct")) {
            ServerData data = new ServerData("Minecraft Server", "", ServerData.Type.OTHER);
            minecraft.setScreen(new DirectJoinServerScreen(servers, join -> {
                // data.ip is read inside the callback, not when the screen is built, so it picks
                // up whatever the direct-join screen stored in this shared ServerData.
                if (join) ConnectScreen.startConnecting(minecraft.screen, minecraft,
                        ServerAddress.parseString(data.ip), data, false, null);
                else minecraft.setScreen(servers);
            }, data));
            return;
        }
        // Any page key other than worlds, discover or direct falls back to the plain server list.
        minecraft.setScreen(servers);
    }

    public int position(int width) {
        int y = account.position(width);
        int total = Math.min(244, panelWidth(width));
        int x = (width - total) / 2;
        int gap = 4;
        // Example: width 201 gives panelWidth 177, so total is 177 and x is 12; tabWidth is (177 -
        // 4) / 2 = 86, and the second tab takes the remainder, 177 - 86 - 4 = 87.
        int tabWidth = (total - gap) / 2;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setPosition(x + i * (tabWidth + gap), y);
            tabs.get(i).setWidth(i == 0 ? tabWidth : total - tabWidth - gap);
        }
        // The 28 is the 20-pixel tab height plus spacing; with no tabs, the account bar's y is
        // passed through unchanged.
        return tabs.isEmpty() ? y : y + 28;
    }

    public void outsideClick(double mouseX, double mouseY) {
        account.outsideClick(mouseX, mouseY);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return account.mouseClicked(event, doubleClick);
    }

    public static int panelWidth(int width) {
        // Keeps a 12-pixel margin on each side, clamped to 100..320; for example, width 60 still
        // gives 100.
        return Math.max(100, Math.min(320, width - 24));
    }

    /**
     * These are the screens treated as belonging to the play area.
     */
    public static boolean contains(Screen screen) {
        return screen instanceof JoinMultiplayerScreen
                || screen instanceof SelectWorldScreen
                || screen instanceof DirectJoinServerScreen
                || screen instanceof DiscoverScreen
                || screen instanceof ArcadeScreen;
    }
}
