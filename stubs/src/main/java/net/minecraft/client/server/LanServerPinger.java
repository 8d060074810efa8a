// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.server;

/** Announces a world opened to LAN. Announcements are not sent here; the thread is only the handle the host stops. */
public class LanServerPinger extends Thread {
    private final String motd, serverAddress;

    public LanServerPinger(String motd, String serverAddress) {
        super("LanServerPinger");
        this.motd = motd; this.serverAddress = serverAddress;
        setDaemon(true);
    }
}
