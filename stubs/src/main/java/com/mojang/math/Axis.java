// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.math;

public class Axis {
}
