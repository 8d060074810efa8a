/*
 * Parses one sky layer's properties into an immutable record and answers two questions for the
 * renderer. position tells whether a biome and height select the layer, and brightness tells how
 * bright it is for a time and weather. The fade and range lists come from PackMath helpers.
 */
package eu.velredex.client.sky;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.minecraft.class_2960;

public record SkyLayer(class_2960 texture, int dimension, PackMath.Fade fade, String blend, boolean rotate, double speed,
        float ax, float ay, float az, List<int[]> days, int daysLoop, Set<String> weather,
        Set<String> biomes, boolean invertBiomes, List<int[]> heights, double transition) {

    /**
     * Throws IllegalArgumentException for an axis that is not three numbers or has near-zero
     * length, an unknown blend name, or a negative speed.
     */
    public static SkyLayer parse(class_2960 texture, int dimension, Properties properties) {
        String[] axis = properties.getProperty("axis", "0 0 1").trim().split("\\s+");
        if (axis.length != 3) {
            throw new IllegalArgumentException("Invalid sky axis");
        }
        float x = Float.parseFloat(axis[0]);
        float y = Float.parseFloat(axis[1]);
        float z = Float.parseFloat(axis[2]);
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (!Float.isFinite(length) || length < 0.0001) {
            throw new IllegalArgumentException("Invalid sky axis");
        }
        String biome = properties.getProperty("biomes", "").trim();
        boolean invert = biome.startsWith("!");
        if (invert) {
            biome = biome.substring(1);
        }
        Set<String> biomes = new HashSet<>();
        for (String biomeName : biome.split("\\s+")) {
            if (!biomeName.isBlank()) {
                // Names without a namespace get the minecraft: prefix, so forest and
                // minecraft:forest match the same key.
                biomes.add(biomeName.contains(":") ? biomeName : "minecraft:" + biomeName);
            }
        }
        String blend = properties.getProperty("blend", "add").toLowerCase(Locale.ROOT);
        if (!Set.of("add", "subtract", "multiply", "dodge", "burn", "screen",
                "replace", "overlay", "alpha").contains(blend)) {
            throw new IllegalArgumentException("Invalid blend mode");
        }
        double speed = PackMath.number(properties, "speed", 1.0);
        if (speed < 0.0) {
            throw new IllegalArgumentException("Negative speed");
        }
        // The stored axis is the normalized (z, y, -x), so the default 0 0 1 becomes (1, 0, 0);
        // daysLoop is at least 1 and transition at least 0.
        return new SkyLayer(texture, dimension, PackMath.Fade.parse(properties), blend,
                Boolean.parseBoolean(properties.getProperty("rotate", "true")), speed,
                z / length, y / length, -x / length, PackMath.ranges(properties.getProperty("days")),
                Math.max(1, (int) PackMath.number(properties, "daysLoop", 8.0)),
                Set.copyOf(Arrays.asList(properties.getProperty("weather", "clear").trim().split("\\s+"))),
                Set.copyOf(biomes), invert, PackMath.ranges(properties.getProperty("heights")),
                Math.max(0.0, PackMath.number(properties, "transition", 1.0)));
    }

    public boolean position(String biome, int height) {
        // An empty biome set accepts any biome, and a leading ! flips the match so that the layer
        // shows outside the listed biomes; the height must also pass.
        return (biomes.isEmpty() || biomes.contains(biome) != invertBiomes) && PackMath.includes(heights, height);
    }

    public double brightness(long dayTime, float tick, float rain, float thunder) {
        // Days are counted from the fade's start and wrapped by daysLoop; e.g. value 50000, start
        // 2000 and loop 8 give day 2, which must be in days.
        if (!PackMath.includes(days, Math.floorMod(Math.floorDiv(dayTime - startTime(), 24_000), daysLoop))) {
            return 0.0;
        }
        // With no fade the brightness is 1 before the weather factor is applied.
        return (fade == null ? 1.0 : fade.value(dayTime + tick)) * PackMath.weather(weather, rain, thunder);
    }

    private int startTime() {
        return fade == null ? 0 : fade.start();
    }
}
