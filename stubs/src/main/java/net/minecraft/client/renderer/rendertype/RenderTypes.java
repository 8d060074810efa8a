// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The render types the mod asks for, each named after what it draws and bound to the given texture. */
public class RenderTypes {
    public static RenderType entitySolid(Identifier texture) { return of("entity_solid", texture); }
    public static RenderType entityCutout(Identifier texture) { return of("entity_cutout", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", texture); }
    public static RenderType energySwirl(Identifier texture, float u, float v) { return of("energy_swirl", texture); }
    public static RenderType entityGlint() { return of("entity_glint", null); }
    public static RenderType debugQuads() { return of("debug_quads", null); }
    public static RenderType lines() { return of("lines", null); }

    private static RenderType of(String name, Identifier texture) {
        RenderSetup.Builder setup = RenderSetup.builder(RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name)).build());
        if (texture != null) setup.withTexture("Sampler0", texture);
        return RenderType.create(name, setup.createRenderSetup());
    }
}
