// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.render;

/** Which textures a GUI element samples; noTexture() for plain colour. */
public record TextureSetup() {
    private static final TextureSetup NONE = new TextureSetup();
    public static TextureSetup noTexture() { return NONE; }
}
