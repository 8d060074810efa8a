package eu.velredex.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ChatSenderNameTest {
    /**
     * VIP is listed as online, so the first case shows that a bracketed rank tag is skipped even
     * when it names a player.
     */
    private static final Set<String> ONLINE = Set.of("Steve", "Alex", "VIP");

    @Test
    void findsTheSenderBeforeTheSeparatorPastRankTags() {
        assertEquals("Steve", ChatSenderName.find("[VIP] Steve: hello Alex", ONLINE::contains));
        assertEquals("Alex", ChatSenderName.find("Alex » Steve: hi", ONLINE::contains));
        // A predicate that accepts no name gives null even though a colon is present.
        assertNull(ChatSenderName.find("Server restarting: Steve", name -> false));
        assertNull(ChatSenderName.find("no separator here Steve", ONLINE::contains));
    }
}
