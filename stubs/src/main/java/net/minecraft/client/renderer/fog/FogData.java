// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.fog;

/** The fog distances of a frame, in blocks. */
public class FogData {
    public float environmentalStart, renderDistanceStart, environmentalEnd, renderDistanceEnd, skyEnd, cloudEnd;
}
