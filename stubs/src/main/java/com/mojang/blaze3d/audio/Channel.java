// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.audio;

/** One playing sound source: its volume and whether it is paused. */
public class Channel {
    private float volume = 1;
    private boolean paused;

    public void setVolume(float volume) { this.volume = volume; }
    public void pause() { paused = true; }
    public void unpause() { paused = false; }
}
