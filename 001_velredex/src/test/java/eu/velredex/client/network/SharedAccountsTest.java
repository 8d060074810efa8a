package eu.velredex.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedAccountsTest {
    private static final String ALICE = "10920508d5d83eed93d292f193afe7d7", BOB = "2bb8f2a6d40e3bbf8a3fd61d5ca4b2c9";

    @Test
    void listsTheLaunchersAccountsAndSelectsOne(@TempDir Path data) throws Exception {
        // Opened once, the launcher stand-in writes %APPDATA%/Velredex/account-bridge.json ($APPDATA is set by the build for tests).
        assertEquals(0, new ProcessBuilder(Path.of("../stubs/velredex-launcher").toAbsolutePath().toString(), "--data-dir", data.toString()).start().waitFor());
        long later = System.currentTimeMillis() / 1000L + 3_600L;
        Files.writeString(data.resolve("accounts.json"), "{\"accounts\":[{\"uuid\":\"" + ALICE + "\",\"name\":\"Alice\",\"token\":\"alice-token-of-forty-three-characters-xyz\",\"expiresAt\":" + later
                + "},{\"uuid\":\"" + BOB + "\",\"name\":\"Bob\",\"token\":\"bob-token-expired\",\"expiresAt\":1}]}");
        List<SharedAccounts.Account> accounts = SharedAccounts.list().get(60, TimeUnit.SECONDS);
        assertEquals(List.of("Alice", "Bob"), accounts.stream().map(SharedAccounts.Account::name).toList());
        assertEquals(List.of("Session valid", "Refresh needed"), accounts.stream().map(SharedAccounts.Account::status).toList());
        JsonObject alice = SharedAccounts.request("select", ALICE).get(60, TimeUnit.SECONDS);
        assertEquals("alice-token-of-forty-three-characters-xyz", alice.get("token").getAsString());
        // Bob's session ended: the launcher signs it in again before handing it over.
        JsonObject bob = SharedAccounts.request("select", BOB).get(60, TimeUnit.SECONDS);
        assertEquals("Bob", bob.get("name").getAsString());
        assertNotEquals("bob-token-expired", bob.get("token").getAsString());
        assertEquals(List.of("Alice", "Bob"), SharedAccounts.list().get(60, TimeUnit.SECONDS).stream().filter(SharedAccounts.Account::valid).map(SharedAccounts.Account::name).toList());
    }
}
