// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

public enum CompareOp { LESS_THAN_OR_EQUAL }
