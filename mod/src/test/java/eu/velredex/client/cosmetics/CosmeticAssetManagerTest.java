/*
 * Runs a headless game against a local Services instance to check that cosmetic packages are
 * downloaded, verified and decoded, and that changed bytes are refused. Setup copies the services'
 * settings into system properties before the game and client start. It then ticks until the
 * catalogue arrives. The tests share the started client and its cache directory.
 */
package eu.velredex.client.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import eu.velredex.client.PixoClient;
import eu.velredex.services.Services;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cosmetics catalogue and packages as the game ticks them, against the services stand-in. */
class CosmeticAssetManagerTest {
    @TempDir static Path game;
    private static Services services;
    private static Path cache;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and settings() is copied into system properties
        // before the client starts.
        services = Services.start(0);
        services.settings().forEach(System::setProperty);
        Minecraft mc = new Minecraft(new GameConfig(new GameConfig.UserData(new User("Alice", UUID.randomUUID(), "", Optional.empty(), Optional.empty())),
                new GameConfig.LocationInfo(game.toFile()), new GameConfig.GameData("26.1")));
        PixoClient.initialize(game);
        // Polls for up to 15 seconds, ticking the animated capes and the game every 20 ms, until
        // exactly one cape and the custom_blank aura are known. The assertion fails setup if they
        // never appear.
        long end = System.currentTimeMillis() + 15_000L;
        while (CapeCatalog.ALL.size() != 1 || ExtraCosmetics.get("aura:custom_blank") == null) {
            assertTrue(System.currentTimeMillis() < end, "no catalogue");
            AnimatedCapes.tick();
            mc.runTick(false);
            Thread.sleep(20);
        }
        // The tests below find package files here by hash: ".dat" for a complete file and ".part"
        // for a download to resume.
        cache = game.resolve("velredex/cache/cosmetics");
    }

    @AfterAll
    static void stop() { services.close(); }

    @Test
    void aCataloguePackageIsDownloadedDecryptedAndDecoded() throws Exception {
        assertEquals("Sonix Doodle Cape", CapeCatalog.get("hd").name());
        AssetDescriptor cape = CosmeticAssetManager.descriptor("cape:hd");
        CosmeticPackage pack = CosmeticAssetManager.request(cape).get(15, TimeUnit.SECONDS);
        // Decodes the frame with the width and height the descriptor gives; try-with-resources
        // frees the native image.
        try (NativeImage frame = ContentTextures.decode(pack.read("frames/000.png"), cape.integer("width"), cape.integer("height"))) {
            assertEquals(64, frame.getWidth());
        }
        // The completed download stays in the cache under its hash and still verifies against the
        // same descriptor.
        assertTrue(CosmeticAssetManager.verified(cache.resolve(cape.hash() + ".dat"), cape));
        assertTrue(Files.isRegularFile(cache.resolve("catalog.json")));
    }

    /** A changed package is refused: by its hash, and by its records' tag when the catalogue names the changed bytes. */
    @Test
    void aPackageWhoseBytesChangedIsRefused() throws Exception {
        AssetDescriptor icon = CosmeticAssetManager.descriptor("icon:custom_blank");
        byte[] bytes = HttpClient.newHttpClient().send(HttpRequest.newBuilder(icon.url()).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // Flipping the low bit of the last byte changes the content but keeps the size.
        bytes[bytes.length - 1] ^= 1;
        Files.write(cache.resolve(icon.hash() + ".part"), bytes); // a download to resume, complete but changed
        // With the original descriptor, the SHA-256 of the resumed file no longer matches, so the
        // request fails with the hash message.
        assertEquals("Asset hash mismatch", refusal(icon));
        // Hashing the changed bytes gives a descriptor whose hash accepts them, so only the
        // records' authentication tag can refuse them.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        Files.write(cache.resolve(hash + ".part"), bytes);
        assertEquals("Asset authentication failed", refusal(new AssetDescriptor(icon.id(), icon.name(), icon.type(), icon.version(), hash, icon.size(), icon.url(), icon.key(), icon.renderer())));
    }

    private static String refusal(AssetDescriptor asset) {
        // The request future fails with ExecutionException, and the message of its cause is the
        // refusal reason.
        return assertThrows(ExecutionException.class, () -> CosmeticAssetManager.request(asset).get(15, TimeUnit.SECONDS)).getCause().getMessage();
    }
}
