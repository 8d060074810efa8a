/*
 * Holds one sky or celestial layer parsed from a Properties file and decides each frame whether it
 * shows and how strongly. parse validates the axis, blend and speed and normalizes biome names.
 * position gives SkyCanvas its fade target from biome and height, and brightness combines the day
 * cycle, fade curve and weather.
 */
package eu.velredex.client.sky;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.minecraft.resources.Identifier;

public record SkyLayer(Identifier texture, int dimension, PackMath.Fade fade, String blend,
        boolean rotate, double speed, float ax, float ay, float az, List<int[]> days, int daysLoop,
        Set<String> weather, Set<String> biomes, boolean invertBiomes, List<int[]> heights,
        double transition) {
    /**
     * Rejects an axis without three numbers or of near-zero length, a blend outside the nine
     * listed names, and a negative speed. The axis is normalized and remapped to (z, y, -x), so "3
     * 4 0" has length 5 and becomes (0, 0.8, -0.6). daysLoop is held at 1 or more, and transition
     * at 0 or more.
     */
    public static SkyLayer parse(Identifier texture, int dimension, Properties p) {
        String[] x = p.getProperty("axis", "0 0 1").trim().split("\\s+");
        if (x.length != 3) {
            throw new IllegalArgumentException("Invalid sky axis");
        }
        float lx = Float.parseFloat(x[0]);
        float ly = Float.parseFloat(x[1]);
        float lz = Float.parseFloat(x[2]);
        float length = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (!Float.isFinite(length) || length < 0.0001f) {
            throw new IllegalArgumentException("Invalid sky axis");
        }
        String biome = p.getProperty("biomes", "").trim();
        // A leading "!" inverts the whole list, and names without a namespace get "minecraft:", so
        // "!plains foo:bar" excludes minecraft:plains and foo:bar.
        boolean invert = biome.startsWith("!");
        if (invert) biome = biome.substring(1);
        Set<String> biomes = new HashSet<>();
        for (String b : biome.split("\\s+")) if (!b.isBlank()) biomes.add(b.contains(":") ? b : "minecraft:" + b);
        String blend = p.getProperty("blend", "add").toLowerCase(Locale.ROOT);
        if (!Set.of("add", "subtract", "multiply", "dodge", "burn", "screen", "replace", "overlay", "alpha").contains(blend)) {
            throw new IllegalArgumentException("Invalid blend mode");
        }
        double speed = PackMath.number(p, "speed", 1);
        if (speed < 0) {
            throw new IllegalArgumentException("Negative speed");
        }
        return new SkyLayer(texture, dimension, PackMath.Fade.parse(p), blend,
                Boolean.parseBoolean(p.getProperty("rotate", "true")), speed,
                lz / length, ly / length, -lx / length,
                PackMath.ranges(p.getProperty("days")),
                Math.max(1, (int) PackMath.number(p, "daysLoop", 8)),
                Set.copyOf(Arrays.asList(p.getProperty("weather", "clear").trim().split("\\s+"))),
                Set.copyOf(biomes), invert, PackMath.ranges(p.getProperty("heights")),
                Math.max(0.0, PackMath.number(p, "transition", 1)));
    }

    /**
     * An empty biome set matches every biome; otherwise membership is flipped when invertBiomes is
     * set.
     */
    public boolean position(String biome, int height) {
        return (this.biomes.isEmpty() || this.biomes.contains(biome) != invertBiomes)
                && PackMath.includes(heights, height);
    }

    public double brightness(long dayTime, float tick, float rain, float thunder) {
        // The day index is whole days since the fade start, wrapped into 0..daysLoop-1: time 50000
        // with start 0 and loop 8 gives 2, and time -1000 gives 7. Layers without a fade count
        // from 0 and use full strength before weather.
        if (!PackMath.includes(days, Math.floorMod(Math.floorDiv(dayTime - startTime(), 24000), daysLoop))) return 0;
        return (fade == null ? 1 : fade.value(dayTime + tick)) * PackMath.weather(weather, rain, thunder);
    }

    private int startTime() {
        return fade == null ? 0 : fade.start();
    }
}
