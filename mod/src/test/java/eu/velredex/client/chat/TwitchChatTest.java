/*
 * Runs Twitch chat end to end inside a real client. The test starts a local services server,
 * copies its settings into system properties, joins a singleplayer world and points the chat
 * module at a channel. A second WebSocket then acts as the streamer and sends IRC lines into the
 * channel. The test ticks the chat and the game until the line appears with the sender's own
 * colour and its emote image is drawn. A separate test parses a tagged IRC line whose display name
 * is empty.
 */
package eu.velredex.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.services.Services;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Twitch Chat as the game ticks it, against the services stand-in's Twitch chat. */
class TwitchChatTest {
    /**
     * Static, so both tests in the class share one temporary game directory.
     */
    @TempDir static Path game;
    private static Minecraft mc;

    /**
     * Polls the condition, running a chat tick and a game tick and then sleeping 20 ms between
     * tries; after 15 seconds it fails with the chat's current status in the message.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "status: " + TwitchChat.status());
            TwitchChat.tick();
            mc.runTick(false);
            Thread.sleep(20);
        }
    }

    /** The chat's messages, newest first (the chat's mixins read them as the game draws; no mixins run here). */
    @SuppressWarnings("unchecked")
    private static List<GuiMessage> messages() {
        try {
            // The full message list sits in a private field of the chat component, so it is read
            // by reflection.
            Field all = ChatComponent.class.getDeclaredField("allMessages");
            all.setAccessible(true);
            return (List<GuiMessage>) all.get(mc.gui.getChat());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test
    void aLineSentIntoTheChannelShowsWithItsNameColourAndEmote() throws Exception {
        // The services' settings are set as system properties before the client is built; the
        // streamer later reads velredex.twitch.url from them.
        try (Services services = Services.start(0)) {
            services.settings().forEach(System::setProperty);
            mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Player", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                    new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
            PixoClient.initialize(game);
            mc.joinSingleplayerWorld("New World");
            ClientConfig.State twitch = PixoClient.config().state("twitch_chat");
            twitch.enabled = true;
            // The channel is given as "#Velredex", yet the expected status and the PRIVMSG lines
            // use "velredex", so the chat is expected to drop the hash and lower-case the name.
            twitch.set("channel", "#Velredex");
            until(() -> TwitchChat.status().equals("Connected to velredex"));

            WebSocket streamer = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(System.getProperty("velredex.twitch.url")), new WebSocket.Listener() {}).get();
            // The streamer speaks IRC over its own socket: NICK names it and PRIVMSG posts into
            // the channel, each line ending in CRLF.
            streamer.sendText("NICK Streamer\r\n", true).get();
            streamer.sendText("PRIVMSG #velredex :hello VelSmile\r\n", true).get();
            until(() -> !messages().isEmpty());
            Component line = messages().getFirst().content();
            // Expected shape, for example "[Twitch] [12:34] Streamer: hello VelSmile", with any
            // two-digit hour and minute.
            assertTrue(line.getString().matches("\\[Twitch] \\[\\d\\d:\\d\\d] Streamer: hello VelSmile"), line.getString());
            Component name = line.getSiblings().stream().filter(part -> part.getString().equals("Streamer: ")).findFirst().orElseThrow();
            // 0xB98AFF is the colour used when a sender has none, so any other value shows that
            // the sender's own colour came through.
            assertNotEquals(0xB98AFF, name.getStyle().getColor().getValue(), "the sender's colour, not the fallback");

            // The chat draws the emote's image over its marker once the PNG came from the emote host.
            FormattedCharSequence shown = TwitchImages.display(line).getVisualOrderText();
            // A one-element array lets the lambda build a new frame on each try, so draws from an
            // earlier poll cannot satisfy the check.
            GuiGraphicsExtractor[] frame = new GuiGraphicsExtractor[1];
            until(() -> {
                frame[0] = new GuiGraphicsExtractor(320, 180, new GuiRenderState());
                TwitchImages.draw(frame[0], mc.font, shown, 255);
                return frame[0].drawn.stream().anyMatch(d -> d.text().equals("velredex:twitch/velsmile"));
            });
            // a viewer's words are no server command: a line saying RECONNECT shows and the chat stays connected
            streamer.sendText("PRIVMSG #velredex :please RECONNECT\r\n", true).get();
            until(() -> messages().getFirst().content().getString().endsWith("Streamer: please RECONNECT"));
            assertEquals("Connected to velredex", TwitchChat.status());
            // abort drops the streamer's socket immediately, before the try block closes the
            // services.
            streamer.abort();
        }
    }

    @Test
    void aLineWithAnEmptyDisplayNameIsShownUnderTheSendersNick() {
        // Both display-name and color tags are empty; the expected user is "viewer", the nick
        // before the '!' in the prefix.
        TwitchMessage.Message message = TwitchMessage.parse("@display-name=;color= :viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #velredex :hi");
        assertEquals("viewer", message.user());
    }
}
