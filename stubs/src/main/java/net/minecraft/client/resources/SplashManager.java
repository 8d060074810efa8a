// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

/** Title screen splash lines, read from the game's splashes resource when it is on the class path. */
public class SplashManager {
    private List<String> splashes;

    /** A random splash, or null when there are none. */
    public SplashRenderer getSplash() {
        // Read on first use, unlike Minecraft, which loads splashes on resource reload.
        if (splashes == null) splashes = load();
        return splashes.isEmpty() ? null : new SplashRenderer(Component.literal(splashes.get(ThreadLocalRandom.current().nextInt(splashes.size()))));
    }

    private static List<String> load() {
        try (InputStream in = SplashManager.class.getResourceAsStream("/assets/minecraft/texts/splashes.txt")) {
            if (in == null) return List.of();
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().map(String::strip).filter(line -> !line.isEmpty()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
