// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/** The frame rate the game loop should hold: the option's limit in a world, 60 in menus. */
public final class FramerateLimitTracker {
    private final Options options;
    private final Minecraft minecraft;

    public FramerateLimitTracker(Options options, Minecraft minecraft) { this.options = options; this.minecraft = minecraft; }

    public int getFramerateLimit() {
        return minecraft.level == null && minecraft.screen != null ? 60 : options.framerateLimit().get();
    }
}
