// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {}

    /** A TCP port that is free right now, as the system hands one out. */
    public static int getAvailablePort() {
        // On failure this stub throws, while Minecraft's returns a fixed fallback port.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
        catch (IOException e) { throw new UncheckedIOException("No free port", e); }
    }
}
