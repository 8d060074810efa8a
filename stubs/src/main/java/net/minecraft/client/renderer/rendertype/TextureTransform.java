// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.renderer.rendertype;

/** A named texture-coordinate animation. */
public final class TextureTransform {
    public static final TextureTransform ARMOR_ENTITY_GLINT_TEXTURING = new TextureTransform("armor_entity_glint_texturing");

    private final String name;

    private TextureTransform(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
