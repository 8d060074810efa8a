// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

public enum SourceFactor { ZERO, ONE, DST_COLOR, ONE_MINUS_DST_COLOR }
