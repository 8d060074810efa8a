/*
 * Exercises AccountService in a running game signed in through SignedInGame, against local
 * services. It covers sign-in, a friend request seen from both sides, sharing a profile by code,
 * the daily reward and a refused purchase. Calls finish asynchronously, so results are awaited by
 * polling with until rather than read straight after the call. signIn switches the current
 * account, and every test signs in before acting.
 */
package eu.velredex.client.network;

import static eu.velredex.client.network.SignedInGame.signIn;
import static eu.velredex.client.network.SignedInGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ProfileTransfer;

import java.nio.file.Path;
import java.util.UUID;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AccountService as the game ticks it, against the services stand-in: sign-in, friends, profile codes, the shop. */
class AccountServiceTest {
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception { SignedInGame.start(game); }

    @AfterAll
    static void stop() { SignedInGame.stop(); }

    @Test
    void signsInThroughTheSessionServer() {
        UUID uuid = signIn("Dora");
        assertEquals(uuid, AccountService.state().uuid());
        assertEquals("Connected", AccountService.status());
        // Only checks that the token is not trivial, with at least 20 characters.
        assertTrue(AccountService.relayToken().length() >= 20);
    }

    @Test
    void aFriendRequestIsAcceptedAndBothListEachOther() {
        UUID bob = signIn("Bob"), alice = signIn("Alice");
        // The lowercase name still finds Bob, as the next wait shows.
        AccountService.addFriend("bob");
        // Seen from Alice's side, the request is outgoing and not yet accepted.
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(bob) && !f.accepted() && !f.incoming()));
        signIn("Bob");
        // Bob sees one incoming request and an inbox notification whose sender is Alice's UUID.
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
        // The code is ten characters from A-Z and 2-7, the Base32 alphabet.
        assertTrue(code.matches("[A-Z2-7]{10}"), code);
        // Changed after sharing, so the later import must bring back 7.0 from the shared copy
        // rather than from local state.
        PixoClient.config().state("zoom").set("factor", 3.0);
        signIn("Dan");
        // Loading by the lowercased code must still find the document.
        ProfileTransfer.Document document = AccountService.loadProfile(code.toLowerCase()).get();
        PixoClient.config().select(PixoClient.config().importProfile(document));
        assertEquals(7.0, PixoClient.config().state("zoom").number("factor"));
    }

    @Test
    void aDailyClaimIsListedInTheCoinTransactions() {
        signIn("Fay");
        // Waits until a daily offer exists and claimDaily accepts the claim.
        until(() -> AccountService.daily() != null && AccountService.claimDaily());
        until(() -> "Daily reward collected".equals(AccountService.status()));
        until(() -> { AccountService.transactions(); return !AccountService.state().receipts().isEmpty(); }); // the Locker's coin count asks; a poll in flight makes it wait
        AccountService.Receipt receipt = AccountService.state().receipts().getFirst();
        assertEquals("Daily login, day 1", receipt.reason());
        // The first day's reward has a delta of 0, and the receipt's balance matches the account's
        // coins.
        assertEquals(0, receipt.delta());
        assertEquals(AccountService.state().coins(), receipt.balance());
        assertEquals("Daily reward collected", AccountService.status());
    }

    @Test
    void aPurchaseIsRefusedAsUnpaid() {
        signIn("Erin");
        until(AccountService::canPurchase);
        // A fresh random id is used for the purchase, and the price comes from the product
        // listing.
        AccountService.purchase("cape:hd", UUID.randomUUID().toString(), AccountService.product("cape:hd").price());
        // Waits until the mutation is done before reading the status.
        until(() -> !AccountService.mutationPending());
        assertEquals("Purchase refused: unpaid", AccountService.status());
        assertFalse(AccountService.owns("cape:hd"));
        // Nothing is granted or charged: the cape is not owned and coins are still 0.
        assertEquals(0, AccountService.state().coins());
    }
}
