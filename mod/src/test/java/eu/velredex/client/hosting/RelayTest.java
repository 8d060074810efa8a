/*
 * Uses a signed-in game from SignedInGame, against local services, to check the world relay and a
 * voice call between friends. Both tests share one game and sign in by name, so each test signs in
 * as the account it needs before acting. until polls a condition until it holds.
 */
package eu.velredex.client.hosting;

import static eu.velredex.client.network.SignedInGame.signIn;
import static eu.velredex.client.network.SignedInGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.SignedInGame;
import eu.velredex.client.social.VoiceFallback;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hosting and voice calls as the game ticks them, against the services stand-in's world and voice relays. */
class RelayTest {
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception { SignedInGame.start(game); }

    @AfterAll
    static void stop() { SignedInGame.stop(); }

    @Test
    void aConnectionToTheRelayedAddressReachesThePublishedWorldUntilSharingStops() throws Exception {
        signIn("Alice");
        SignedInGame.mc().joinSingleplayerWorld("Alice's world");
        IntegratedServer server = SignedInGame.mc().getSingleplayerServer();
        // The LAN server is started before internet sharing is requested.
        HostingService.startLan(GameType.SURVIVAL, false, null, 8);
        HostingService.startInternet();
        // Publishing finishes asynchronously, so the test waits for internet() before reading the
        // address.
        until(HostingService::internet);
        String address = HostingService.address();
        assertTrue(WorldAddress.internet(address), address);
        // Takes the text after the first colon as the port; for example, "host:25570" gives 25570.
        int relayed = Integer.parseInt(address.substring(address.indexOf(':') + 1));
        // Connects to the relayed port locally. The server's connection count reaching one shows
        // that the relay forwarded the connection.
        try (Socket guest = new Socket("127.0.0.1", relayed)) {
            until(() -> server.getConnection().getConnections().size() == 1);
            HostingService.stopInternet();
            // A 10-second read timeout makes the test fail if the socket is kept open, instead of
            // hanging.
            guest.setSoTimeout(10_000);
            // -1 means the relay closed the guest's connection when sharing stopped.
            assertEquals(-1, guest.getInputStream().read());
        }
        until(() -> server.getConnection().getConnections().isEmpty());
        // Once sharing has stopped, the relayed port refuses new connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", relayed).close());
    }

    @Test
    void aFriendsCallRingsConnectsAndEnds() throws Exception {
        // Signing both in records their UUIDs; the last sign-in leaves Alice as the current
        // account.
        UUID bob = signIn("Bob"), alice = signIn("Alice");
        AccountService.addFriend("Bob");
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(bob)));
        signIn("Bob");
        // Bob accepts Alice's request, so the two are friends before the call.
        AccountService.friend(alice, "accept");
        until(() -> AccountService.state().friends().stream().anyMatch(f -> f.uuid().equals(alice) && f.accepted()));
        // Bob's relay token is taken while he is signed in, so the test can open its own voice
        // connection as him.
        String bobToken = AccountService.relayToken();
        signIn("Alice");
        VoiceFallback.close(); // Bob's voice connection may still be up: wait for Alice's own
        until(() -> VoiceFallback.status().equals("Voice ready"));

        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener queues each text message and calls request(1), because java.net.http
        // WebSocket delivers only the messages that have been requested.
        WebSocket bobVoice = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer " + bobToken)
                .buildAsync(URI.create(System.getProperty("velredex.voice.url") + "/v1/voice"), new WebSocket.Listener() {
                    @Override public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) { heard.add(text.toString()); socket.request(1); return null; }
                }).get(10, TimeUnit.SECONDS);
        VoiceFallback.call(bob);
        until(() -> VoiceFallback.status().equals("Calling..."));
        String ringing = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(ringing.contains("\"type\":\"ringing\"") && ringing.contains(alice.toString()), ringing);
        // Pulls the call id out of the ringing JSON by taking the value of its id field.
        String call = ringing.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        bobVoice.sendText("{\"type\":\"accept\",\"id\":\"" + call + "\"}", true);
        until(VoiceFallback::inCall);
        assertEquals(bob.toString(), VoiceFallback.peer());
        assertTrue(heard.poll(10, TimeUnit.SECONDS).contains("\"type\":\"connected\""));
        // Bob's audio reaches Alice's playback (the stand-in has no Opus natives to decode it)
        until(() -> { bobVoice.sendBinary(ByteBuffer.allocate(12).put((byte) 1).putLong(1).put(new byte[3]).flip(), true).join(); return VoiceFallback.status().equals("Voice playback unavailable"); });
        VoiceFallback.hangup();
        // Hanging up sends the peer an ended message.
        assertEquals("{\"type\":\"ended\"}", heard.poll(10, TimeUnit.SECONDS));
        until(() -> VoiceFallback.status().equals("Call ended"));
    }
}
