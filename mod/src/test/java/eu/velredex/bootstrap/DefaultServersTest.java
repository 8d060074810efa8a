/*
 * Checks seeding of default servers into a game directory's saved server list. The default entry
 * must be appended after the player's own server, added only once across two seed calls, and not
 * brought back after the player empties the list.
 */
package eu.velredex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultServersTest {
    @TempDir Path game;

    @Test
    void seedsOnceAfterTheExistingServersAndRespectsARemoval() throws IOException {
        Minecraft mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        ServerList list = new ServerList(mc);
        list.add(new ServerData("My Server", "mine.example", ServerData.Type.OTHER), false);
        list.save();
        // Two seed calls, one with each flag value, must still leave exactly two entries once the
        // list is reloaded from disk.
        DefaultServers.seed(game, false);
        DefaultServers.seed(game, true);
        list.load();
        assertEquals(2, list.size());
        assertEquals("mine.example", list.get(0).ip);
        assertEquals("play.arena.example", list.get(1).ip);

        // Saving a fresh, empty list is how the player removing every server is modelled; the next
        // seed must leave the list empty.
        new ServerList(mc).save();
        DefaultServers.seed(game, false);
        list.load();
        assertEquals(0, list.size());
    }
}
