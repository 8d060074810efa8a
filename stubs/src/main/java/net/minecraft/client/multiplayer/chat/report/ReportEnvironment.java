// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat.report;

/** Where a player report would be made from: a server's address, or null for the client's own world. */
public record ReportEnvironment(String server) {
    public static ReportEnvironment local() { return new ReportEnvironment(null); }
}
