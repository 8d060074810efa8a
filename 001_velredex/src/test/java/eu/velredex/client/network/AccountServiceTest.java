package eu.velredex.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ProfileTransfer;
import eu.velredex.services.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AccountService as the game ticks it, against the services stand-in: sign-in, friends, profile codes, the shop. */
class AccountServiceTest {
    @TempDir static Path game;
    private static Services services;
    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        services = Services.start(0);
        services.settings().forEach(System::setProperty);
        signIn("Alice");
        PixoClient.initialize(game);
    }

    @AfterAll
    static void stop() { services.close(); }

    /** The game of this player (a fresh Minecraft, as a switched account), ticked until the account service is connected. */
    private static UUID signIn(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        if (mc != null) until(() -> !AccountService.busy() && !AccountService.mutationPending()); // the last game's tasks run
        mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User(name, uuid, "access-token-of-" + name + "-0123456789", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        if (PixoClient.config() != null) until(() -> uuid.equals(AccountService.state().uuid()) && AccountService.connected());
        return uuid;
    }

    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "status: " + AccountService.status());
            AccountService.tick();
            mc.runTick(false);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Test
    void signsInThroughTheSessionServer() {
        UUID uuid = signIn("Dora");
        assertEquals(uuid, AccountService.state().uuid());
        assertEquals("Connected", AccountService.status());
        assertTrue(AccountService.relayToken().length() >= 20);
    }

    @Test
    void aFriendRequestIsAcceptedAndBothListEachOther() {
        UUID bob = signIn("Bob"), alice = signIn("Alice");
        AccountService.addFriend("bob");
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(bob) && !f.accepted() && !f.incoming()));
        signIn("Bob");
        until(() -> AccountService.incomingRequests() == 1 && AccountService.inbox().stream().anyMatch(n -> n.type().equals("friend_request") && n.sender().equals(alice.toString())));
        AccountService.friend(alice, "accept");
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(alice) && f.accepted()));
        signIn("Alice");
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(bob) && f.accepted() && f.online() && f.name().equals("Bob")));
    }

    @Test
    void aSharedProfileIsImportedByItsCode() throws Exception {
        signIn("Carol");
        PixoClient.config().state("zoom").set("factor", 7.0);
        String code = AccountService.shareProfile(PixoClient.config().exportProfile("Default")).get().get("code").getAsString();
        assertTrue(code.matches("[A-Z2-7]{10}"), code);
        PixoClient.config().state("zoom").set("factor", 3.0);
        signIn("Dan");
        ProfileTransfer.Document document = AccountService.loadProfile(code.toLowerCase()).get();
        PixoClient.config().select(PixoClient.config().importProfile(document));
        assertEquals(7.0, PixoClient.config().state("zoom").number("factor"));
    }

    @Test
    void aPurchaseIsRefusedAsUnpaid() {
        signIn("Erin");
        until(AccountService::canPurchase);
        AccountService.purchase("cape:hd", UUID.randomUUID().toString(), AccountService.product("cape:hd").price());
        until(() -> !AccountService.mutationPending());
        assertEquals("Purchase refused: unpaid", AccountService.status());
        assertFalse(AccountService.owns("cape:hd"));
        assertEquals(0, AccountService.state().coins());
    }
}
