// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, WEATHER, PLAYERS }
