// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The surroundings that give the fog its colour; here always open air, with a plain sky blue. */
public class FogEnvironment {
    public Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTick) {
        return new Vector3f(0.75F, 0.85F, 1.0F);
    }
}
