// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** Hands out one shared sampler per setting. */
public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) { return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler(f, true)); }
}
