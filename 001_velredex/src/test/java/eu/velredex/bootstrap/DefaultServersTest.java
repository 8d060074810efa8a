package eu.velredex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultServersTest {
    /** servers.dat as the game writes it: uncompressed NBT, a compound holding the list "servers". */
    private static byte[] servers(boolean mine, boolean seeded) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10); out.writeUTF("");
        out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt((mine ? 1 : 0) + (seeded ? 1 : 0));
        if (mine) {
            out.writeByte(8); out.writeUTF("name"); out.writeUTF("My Server");
            out.writeByte(8); out.writeUTF("ip"); out.writeUTF("mine.example");
            out.writeByte(1); out.writeUTF("hidden"); out.writeByte(0);
            out.writeByte(11); out.writeUTF("extra"); out.writeInt(2); out.writeInt(7); out.writeInt(-1);
            out.writeByte(0);
        }
        if (seeded) {
            out.writeByte(8); out.writeUTF("name"); out.writeUTF("Sample Arena");
            out.writeByte(8); out.writeUTF("ip"); out.writeUTF("play.arena.example");
            out.writeByte(0);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    void seedsOnceAfterTheExistingServers(@TempDir Path game) throws IOException {
        Path list = game.resolve("servers.dat");
        Files.write(list, servers(true, false));
        DefaultServers.seed(game, false);
        assertArrayEquals(servers(true, true), Files.readAllBytes(list));

        Files.write(list, servers(true, false)); // the player removed it: it stays removed
        DefaultServers.seed(game, false);
        assertArrayEquals(servers(true, false), Files.readAllBytes(list));
        DefaultServers.seed(game, true);
        DefaultServers.seed(game, true);
        assertArrayEquals(servers(true, true), Files.readAllBytes(list));
    }

    @Test
    void createsAMissingListAndLeavesADamagedOne(@TempDir Path game) throws IOException {
        DefaultServers.seed(game, false);
        assertArrayEquals(servers(false, true), Files.readAllBytes(game.resolve("servers.dat")));

        byte[] damaged = {10, 0, 0, 9, 0, 7};
        Files.write(game.resolve("servers.dat"), damaged);
        assertThrows(IOException.class, () -> DefaultServers.seed(game, true));
        assertArrayEquals(damaged, Files.readAllBytes(game.resolve("servers.dat")));
    }
}
