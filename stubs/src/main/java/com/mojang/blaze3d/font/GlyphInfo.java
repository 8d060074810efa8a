// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.font;

public class GlyphInfo {
}
