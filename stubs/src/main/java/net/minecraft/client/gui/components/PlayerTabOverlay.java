// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The player list shown while the player-list key is held: a header and footer from the server (none here). */
public class PlayerTabOverlay {
    private Component header, footer;
}
