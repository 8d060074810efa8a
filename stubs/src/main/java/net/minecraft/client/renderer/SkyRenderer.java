// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

/** Draws the sky: its disc, the dark disc below the horizon, sunrise, sun, moon and stars; nothing is drawn here. */
public class SkyRenderer {
    public void extractRenderState(ClientLevel level, float partialTick, Camera camera, SkyRenderState state) { }

    public void renderSkyDisc() { }

    public void renderDarkDisc() { }

    public void renderEndSky() { }

    public void renderSunriseAndSunset() { }

    public void renderSunMoonAndStars() { }

    private void renderSun(float alpha, PoseStack pose) { }

    private void renderMoon(MoonPhase phase, float alpha, PoseStack pose) { }

    private void renderStars() { }
}
