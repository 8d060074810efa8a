/*
 * Starts Services and builds a game signed in as Alice, then records a session join for Bob so
 * that the services have his profile. It then draws Bob's head on every tick until one draw
 * carries the texture id made from his skin. The test allows 300 tries, 20 ms apart.
 */
package eu.velredex.client.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velredex.client.PixoClient;
import eu.velredex.services.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A friend's head as the friends list draws it, from the profile and skin the services stand-in has for a player who signed in. */
class FriendHeadsTest {
    @Test
    void aFriendsHeadIsDrawnFromTheirSkin(@TempDir Path game) throws Exception {
        try (Services services = Services.start(0)) {
            services.settings().forEach(System::setProperty);
            Minecraft mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Alice", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                    new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
            PixoClient.initialize(game);
            // A name-based UUID, so Bob's id is the same on every run.
            UUID bob = UUID.nameUUIDFromBytes("Bob".getBytes(StandardCharsets.UTF_8));
            mc.services().sessionService().joinServer(bob, "bob-access-token-0123456789", "a-server-id"); // Bob signed in once
            // The head isn't counted as drawn from his skin until a draw carries this id.
            String head = "velredex:friend/" + bob + "/color";
            boolean drawn = false;
            for (int i = 0; i < 300 && !drawn; i++) {
                // A fresh extractor each pass, so only this pass's draws are searched.
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240, new GuiRenderState());
                FriendHeads.draw(g, bob, "Bob", false, 10, 10, 18);
                drawn = g.drawn.stream().anyMatch(d -> d.text().equals(head));
                // The game ticks between passes, as it would between frames, while the head loads.
                mc.runTick(false);
                Thread.sleep(20);
            }
            assertTrue(drawn, "Bob's head from his skin");
        }
    }
}
