package eu.velredex.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import eu.velredex.services.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's accounts through SharedAccounts: listed, and switched to once the services stand-in validates the session. */
class SharedAccountsTest {
    private static final String ALICE = "10920508d5d83eed93d292f193afe7d7", BOB = "faa5dca3c3d4354bae1bdde9e5a14b3b";

    /** The game with AccountSessionMixin's part (no mixins run here): it keeps the account a switch hands over. */
    static final class Game extends Minecraft implements AccountSessionAccess {
        User switched;

        Game(Path dir) {
            super(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                    new GameConfig.LocationInfo(dir.toFile()), new GameConfig.GameData("26.1")));
        }

        @Override
        public void pixo$session(User user, UserApiService api, UserApiService.UserProperties properties, ProfileResult profile) { switched = user; }
    }

    @Test
    void listsTheLaunchersAccountsAndSwitchesToOne(@TempDir Path data, @TempDir Path game) throws Exception {
        try (Services services = Services.start(0)) {
            services.settings().forEach(System::setProperty);
            Path settings = game.resolve("services.args");
            Files.writeString(settings, services.settings().entrySet().stream().map(e -> "-D" + e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" ")));
            // Opened once, the launcher stand-in writes %APPDATA%/Velredex/account-bridge.json ($APPDATA is set by the build for tests).
            assertEquals(0, new ProcessBuilder(Path.of("../stubs/velredex-launcher").toAbsolutePath().toString(), "--data-dir", data.toString(), "--services=" + settings).start().waitFor());
            // Alice's saved token was never signed in at the services; Bob's session ended.
            Files.writeString(data.resolve("accounts.json"), "{\"accounts\":[{\"uuid\":\"" + ALICE + "\",\"name\":\"Alice\",\"token\":\"alice-token-never-signed-in\",\"expiresAt\":"
                    + (System.currentTimeMillis() / 1000L + 3_600L) + "},{\"uuid\":\"" + BOB + "\",\"name\":\"Bob\",\"token\":\"bob-token-expired\",\"expiresAt\":1}]}");
            List<SharedAccounts.Account> accounts = SharedAccounts.list().get(60, TimeUnit.SECONDS);
            assertEquals(List.of("Alice", "Bob"), accounts.stream().map(SharedAccounts.Account::name).toList());
            // The listed status follows expiresAt only: Alice's token, which the services never
            // saw, is still listed as valid, and only the switch finds out.
            assertEquals(List.of("Session valid", "Refresh needed"), accounts.stream().map(SharedAccounts.Account::status).toList());
            Game mc = new Game(game);
            // The launcher signs Bob in again before handing him over; the services accept his new token.
            switchTo(mc, BOB).get();
            assertEquals("Bob", mc.switched.getName());
            assertEquals(BOB, mc.switched.getProfileId().toString().replace("-", ""));
            assertNotEquals("bob-token-expired", mc.switched.getAccessToken());
            // A refused switch fails the future, and the account in use stays Bob.
            ExecutionException refused = assertThrows(ExecutionException.class, switchTo(mc, ALICE)::get);
            assertEquals("Unable to validate the Minecraft account. Refresh it or add it again.", SharedAccounts.message(refused));
            assertEquals("Bob", mc.switched.getName());
            // After the refused switch, Alice's cached entry (first in the list) is marked Refresh
            // needed.
            assertEquals("Refresh needed", SharedAccounts.cached().get(0).status());
        }
    }

    /** Selects the account, running the game's frames until the switch is done. */
    private static CompletableFuture<Void> switchTo(Game mc, String uuid) throws InterruptedException {
        CompletableFuture<Void> done = SharedAccounts.select("select", uuid);
        // The game is ticked every 20 ms, for at most 60 seconds, so the work the switch leaves
        // for the game gets run.
        for (long end = System.currentTimeMillis() + 60_000L; !done.isDone(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "switch to " + uuid);
            mc.runTick(false);
        }
        return done;
    }
}
