// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a resource pack, opened on demand. */
public final class Resource {
    private final IoSupplier<InputStream> opener;

    public Resource(IoSupplier<InputStream> opener) { this.opener = opener; }

    public InputStream open() throws IOException { return opener.get(); }
}
