// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The built-in pipelines the mod draws GUI elements with, known by name. */
public class RenderPipelines {
    public static final RenderPipeline GUI = named("gui");
    public static final RenderPipeline GUI_TEXTURED = named("gui_textured");
    public static final RenderPipeline CROSSHAIR = named("crosshair");

    private static RenderPipeline named(String name) {
        return RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name)).build();
    }
}
