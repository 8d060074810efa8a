// Stand-in for Fabric Loader: only what Velredex uses, written from its callers.
package net.fabricmc.loader.api;

public class FabricLoader {
}
