package eu.velredex.bootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

/** Adds the Velredex server to the game's server list once, after the entries already there. */
public final class DefaultServers {
    private static final String NAME = "Sample Arena", ADDRESS = "play.arena.example";

    /** Seeds once per game directory (a marker remembers it, so a server the user removed stays removed); {@code force} seeds again. */
    public static void seed(Path gameDirectory, boolean force) throws IOException {
        // Seeding is recorded by whether this marker file exists, not by its content. It is
        // written even when the address was already listed.
        Path marker = gameDirectory.resolve("config/velredex-test/default-servers.v1");
        if (!force && Files.exists(marker)) return;
        ServerList list = new ServerList(Minecraft.getInstance());
        list.load();
        // An existing entry with this address prevents the add, so even a forced seed never
        // creates a duplicate.
        if (list.get(ADDRESS) == null) {
            list.add(new ServerData(NAME, ADDRESS, ServerData.Type.OTHER), false);
            list.save();
        }
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "");
    }

    private DefaultServers() {}
}
