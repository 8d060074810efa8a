// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

import org.joml.Vector3fc;
import org.joml.Vector4f;

/** The frame's fog: where it starts and ends, and its colour. Nothing is drawn here. */
public class FogRenderer {
    private final FogEnvironment environment = new FogEnvironment();
    private float start, end;

    /** Fog from the render distance; the stand-in's open air adds none closer in. */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float darkness, ClientLevel level) {
        FogData data = new FogData();
        data.environmentalStart = data.renderDistanceStart = renderDistance * 16.0F;
        data.environmentalEnd = data.renderDistanceEnd = data.skyEnd = data.cloudEnd = renderDistance * 16.0F;
        start = Math.min(data.environmentalStart, data.renderDistanceStart);
        end = Math.min(data.environmentalEnd, data.renderDistanceEnd);
        return data;
    }

    public Vector4f computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkness) {
        Vector3fc base = environment.getBaseColor(level, camera, renderDistance, partialTick);
        return new Vector4f(base.x() * (1.0F - darkness), base.y() * (1.0F - darkness), base.z() * (1.0F - darkness), 1.0F);
    }
}
