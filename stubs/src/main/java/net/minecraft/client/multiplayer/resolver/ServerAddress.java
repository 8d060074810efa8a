// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.resolver;

/** A server's host and port. */
public final class ServerAddress {
    private static final int DEFAULT_PORT = 25565;
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) { this.host = host; this.port = port; }
    public String getHost() { return host; }
    public int getPort() { return port; }

    /** Reads "host", "host:port" or "[ipv6]:port"; a missing or unreadable port gives the default port. */
    public static ServerAddress parseString(String text) {
        String s = text.strip(), host = s, port = null;
        if (s.startsWith("[") && s.indexOf(']') > 0) {
            int end = s.indexOf(']');
            host = s.substring(1, end);
            if (s.startsWith(":", end + 1)) port = s.substring(end + 2);
        } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            host = s.substring(0, s.indexOf(':'));
            port = s.substring(s.indexOf(':') + 1);
        }
        int number = DEFAULT_PORT;
        // A bad or out-of-range port becomes 25565 here; Minecraft's parser returns an invalid
        // address instead.
        if (port != null) try { number = Integer.parseInt(port); if (number < 1 || number > 65535) number = DEFAULT_PORT; } catch (NumberFormatException e) { number = DEFAULT_PORT; }
        return new ServerAddress(host, number);
    }

    @Override public boolean equals(Object o) { return o instanceof ServerAddress a && a.host.equals(host) && a.port == port; }
    @Override public int hashCode() { return host.hashCode() * 31 + port; }
    @Override public String toString() { return host + ":" + port; }
}
