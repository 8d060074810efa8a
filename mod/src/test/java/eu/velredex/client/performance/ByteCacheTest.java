/*
 * Checks ByteCache with a budget of 10 where each value weighs its string length and every
 * released value is recorded. It covers least-recently-used eviction, refusal of an oversized
 * value, replacement and clear.
 */
package eu.velredex.client.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteCacheTest {
    @Test
    void dropsTheLeastRecentlyUsedAndReleasesWhatItOwns() {
        List<String> released = new ArrayList<>();
        ByteCache<String, String> cache = new ByteCache<>(10, String::length, released::add);
        assertTrue(cache.put("a", "aaaa"));
        assertTrue(cache.put("b", "bbbb"));
        // Reading a makes b the least recently used, so adding c (4+4+4=12, over 10) evicts b
        // alone.
        cache.get("a");
        assertTrue(cache.put("c", "cccc"));
        assertEquals(List.of("bbbb"), released);
        assertNull(cache.get("b"));
        assertEquals("aaaa", cache.get("a"));

        // A value of 11 is over the whole budget: put returns false and nothing is released.
        assertFalse(cache.put("d", "d".repeat(11)));
        assertEquals(List.of("bbbb"), released);
        // Replacing a key releases its old value.
        assertTrue(cache.put("a", "AAAA"));
        assertEquals(List.of("bbbb", "aaaa"), released);
        cache.clear();
        assertEquals(0, cache.size());
        // Clear releases what is left, c first and then the re-put a.
        assertEquals(List.of("bbbb", "aaaa", "cccc", "AAAA"), released);
    }
}
