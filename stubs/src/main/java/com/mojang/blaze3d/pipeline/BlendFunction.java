// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;

/** How drawn colour is mixed with what is already there: a named preset or a pair of factors. */
public final class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent", null, null);
    public static final BlendFunction ADDITIVE = new BlendFunction("additive", null, null);
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning", null, null);
    public static final BlendFunction GLINT = new BlendFunction("glint", null, null);

    private final String name;
    private final SourceFactor source;
    private final DestFactor dest;

    public BlendFunction(SourceFactor source, DestFactor dest) { this(source + "/" + dest, source, dest); }

    private BlendFunction(String name, SourceFactor source, DestFactor dest) { this.name = name; this.source = source; this.dest = dest; }

    @Override public String toString() { return name; }
}
