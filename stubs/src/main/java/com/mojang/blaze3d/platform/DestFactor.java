// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

public enum DestFactor { ZERO, SRC_COLOR, ONE_MINUS_SRC_COLOR, ONE_MINUS_SRC_ALPHA }
