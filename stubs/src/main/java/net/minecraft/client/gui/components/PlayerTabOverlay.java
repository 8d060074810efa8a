// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/** The player list shown while the player-list key is held: a header and footer from the server (none here). */
public class PlayerTabOverlay {
    private Component header, footer;

    /** A player's name as the list shows it. */
    public Component getNameForDisplay(PlayerInfo info) { return Component.literal(info.getProfile().name()); }

    /** The list itself; the stand-in shows no player list. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, Scoreboard scoreboard, Objective objective) { }
}
