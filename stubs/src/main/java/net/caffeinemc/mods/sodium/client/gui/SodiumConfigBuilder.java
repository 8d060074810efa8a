// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui;

/** Builds the entries of Sodium's options screen; the stand-in screen lays out its own. */
public class SodiumConfigBuilder {
}
