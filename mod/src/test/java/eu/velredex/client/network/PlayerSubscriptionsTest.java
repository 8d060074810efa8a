/*
 * Checks PlayerSubscriptions.update, which turns the visible players into a list of UUID strings.
 * It drops duplicates and NIL, keeps first-seen order, holds departed players for GRACE and caps
 * the list at LIMIT.
 */
package eu.velredex.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PlayerSubscriptionsTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), NIL = new UUID(0, 0);

    @Test
    void subscribesVisiblePlayersOnceInAStableOrder() {
        PlayerSubscriptions subscriptions = new PlayerSubscriptions();
        // The third argument is the current time, and Function.identity() maps each entry to
        // itself as its UUID.
        List<String> first = subscriptions.update(List.of(B, A, B, NIL), Function.identity(), 0);
        assertEquals(List.of(B.toString(), A.toString()), first);
        // The same set in a different order returns the very same list instance.
        assertSame(first, subscriptions.update(List.of(A, B), Function.identity(), 100));
    }

    @Test
    void keepsLeftPlayersForAGraceAndFullListsKeepTheirPlayers() {
        PlayerSubscriptions subscriptions = new PlayerSubscriptions();
        subscriptions.update(List.of(A, B), Function.identity(), 0);
        // Exactly GRACE after B was last seen, it is still kept; one tick later it is dropped.
        assertEquals(2, subscriptions.update(List.of(A), Function.identity(), PlayerSubscriptions.GRACE).size());
        assertEquals(List.of(A.toString()), subscriptions.update(List.of(A), Function.identity(), PlayerSubscriptions.GRACE + 1));
        List<UUID> crowd = new ArrayList<>();
        for (int i = 0; i < 250; i++) crowd.add(new UUID(1, i));
        List<String> full = subscriptions.update(crowd, Function.identity(), PlayerSubscriptions.GRACE + 2);
        // 250 new players fill the list up to LIMIT, and A, already subscribed, keeps its place at
        // the head.
        assertEquals(PlayerSubscriptions.LIMIT, full.size());
        assertEquals(A.toString(), full.getFirst());
    }
}
