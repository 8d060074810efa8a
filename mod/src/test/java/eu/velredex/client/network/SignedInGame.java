package eu.velredex.client.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hosting.HostingService;
import eu.velredex.client.social.VoiceFallback;
import eu.velredex.services.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

/** A game signed in to the services stand-in, ticked as the game ticks the account, hosting and voice services. */
public final class SignedInGame {
    private static Path game;
    private static Services services;
    private static Minecraft mc;

    /** Starts the services stand-in, points the game at it and starts the mod signed in as Alice. */
    public static void start(Path dir) throws Exception {
        game = dir;
        services = Services.start(0);
        services.settings().forEach(System::setProperty);
        // Signing in happens before initialize: with no config yet, signIn returns without waiting
        // for a connection.
        signIn("Alice");
        PixoClient.initialize(game);
    }

    public static void stop() { services.close(); }

    public static Minecraft mc() { return mc; }

    /** The game of this player (a fresh Minecraft, as a switched account), ticked until the account service is connected. */
    public static UUID signIn(String name) {
        // The same name always yields the same UUID, so tests can sign a player in again and
        // compare UUIDs.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        if (mc != null) until(() -> !AccountService.busy() && !AccountService.mutationPending()); // the last game's tasks run
        mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User(name, uuid, "access-token-of-" + name + "-0123456789", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        // This waits only once the mod is initialized, until the service reports the new player
        // and is connected.
        if (PixoClient.config() != null) until(() -> uuid.equals(AccountService.state().uuid()) && AccountService.connected());
        return uuid;
    }

    /** Ticks the game (with the services PixoClient.tick ticks) until done. */
    public static void until(BooleanSupplier done) {
        // Each wait has a 15 second deadline, and its failure message shows the account, hosting
        // and voice statuses.
        long end = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "status: " + AccountService.status() + " / " + HostingService.status() + " / " + VoiceFallback.status());
            HostingService.tick(mc);
            AccountService.tick();
            VoiceFallback.tick();
            mc.runTick(false);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private SignedInGame() {}
}
