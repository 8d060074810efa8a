/*
 * Reload listener that scans the minecraft namespace's optifine/ resources. prepare() builds an
 * immutable Data snapshot of sky layers, sun and moon layers, lightmaps, named and block color
 * palettes, and hex constants from color.properties. apply() publishes that snapshot through the
 * volatile current field and resets the sky, lightmap and color helpers. Each resource that fails
 * to read or validate is logged through warn() and skipped, so one bad file leaves the others
 * loaded. source() and clean() turn texture references in properties files into identifiers, and
 * they refuse paths that climb out of their namespace.
 */
package eu.velredex.client.sky;

import eu.velredex.client.PixoClient;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class EnvironmentPack extends SimplePreparableReloadListener<EnvironmentPack.Data> {
    /**
     * skies is ordered by world then layer index. celestials is keyed "world:kind", e.g. "0:sun".
     * lightmaps and colors are keyed by file base name.
     */
    public record Data(List<SkyLayer> skies, Map<String, PackMath.Pixels> lightmaps,
                       Map<String, Palette> colors, List<Palette> blocks,
                       Map<String, Integer> constants,
                       Map<String, SkyLayer> celestials) {
        static final Data EMPTY = new Data(List.of(), Map.of(), Map.of(), List.of(), Map.of(),
                Map.of());
    }

    /**
     * Starts as EMPTY so readers never see null before the first reload. volatile makes a snapshot
     * assigned in apply() visible to other threads reading data().
     */
    private static volatile Data current = Data.EMPTY;

    public static Data data() {
        return current;
    }

    /**
     * Both the master custom_sky toggle and the named feature must be on.
     */
    public static boolean enabled(String feature) {
        return PixoClient.on("custom_sky") && PixoClient.bool("custom_sky", feature);
    }

    /**
     * Uses the world numbers from sky file names: overworld 0, nether -1, end 1. MIN_VALUE stands
     * for no level or any other dimension.
     */
    public static int dimension() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Integer.MIN_VALUE;
        return switch (level.dimension().identifier().toString()) {
            case "minecraft:overworld" -> 0;
            case "minecraft:the_nether" -> -1;
            case "minecraft:the_end" -> 1;
            default -> Integer.MIN_VALUE;
        };
    }

    /**
     * E.g. path("color.properties") gives minecraft:optifine/color.properties.
     */
    public static Identifier path(String path) {
        return Identifier.withDefaultNamespace("optifine/" + path);
    }

    /**
     * For a properties file at minecraft:optifine/sky/world0/sky1.properties, "sky1.png" and
     * "./sky1.png" resolve beside it to optifine/sky/world0/sky1.png. "~/a/b.png" resolves to
     * optifine/a/b.png, and "/a/b.png" to a/b.png in the same namespace. "assets/ns/x.png" and
     * "ns:x.png" both give ns:x.png. Backslashes count as slashes.
     */
    public static Identifier source(Identifier properties, String value) {
        String p = value.replace('\\', '/').trim();
        if (p.startsWith("assets/")) {
            p = p.substring(7);
            int slash = p.indexOf('/');
            return Identifier.fromNamespaceAndPath(p.substring(0, slash),
                    clean(p.substring(slash + 1)));
        }
        if (p.contains(":")) {
            Identifier id = Identifier.parse(p);
            return Identifier.fromNamespaceAndPath(id.getNamespace(), clean(id.getPath()));
        }
        if (p.startsWith("~/")) p = "optifine/" + p.substring(2);
        else if (p.startsWith("./") || !p.contains("/")) p = properties.getPath()
                .substring(0, properties.getPath().lastIndexOf('/') + 1) + (p.startsWith("./")
                ? p.substring(2) : p);
        else if (p.startsWith("/")) p = p.substring(1);
        return Identifier.fromNamespaceAndPath(properties.getNamespace(), clean(p));
    }

    /**
     * Normalizes segments: "." and empty parts are dropped and ".." removes the previous one, e.g.
     * "a/./b/../c" becomes "a/c". A ".." with nothing left to remove, as in "../x", throws.
     */
    private static String clean(String path) {
        java.util.ArrayDeque<String> out = new java.util.ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.equals("..")) {
                if (out.isEmpty()) throw new IllegalArgumentException("Path leaves asset namespace");
                out.removeLast();
            } else if (!s.equals(".") && !s.isEmpty()) out.add(s);
        }
        return String.join("/", out);
    }

    private static Properties properties(ResourceManager manager, Identifier id) throws IOException {
        Properties p = new Properties();
        try (InputStream in = manager.open(id)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Reads the size from the image header before decoding, so images over 8192 per side or
     * 16,777,216 pixels are rejected before their pixels are allocated. getRGB returns ARGB ints
     * row by row with stride w. The reader is disposed even when reading fails.
     */
    private static PackMath.Pixels image(ResourceManager manager, Identifier id) throws IOException {
        try (InputStream in = manager.open(id);
             MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(in)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("Not an image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                if (w < 1 || h < 1 || w > 8192 || h > 8192 || (long) w * h > 16_777_216L)
                    throw new IOException("Image dimensions exceed limit");
                BufferedImage image = reader.read(0);
                return new PackMath.Pixels(w, h, image.getRGB(0, 0, w, h, null, 0, w));
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Group 1 is the possibly negative world number and group 2 the layer index.
     */
    private static final Pattern SKY = Pattern.compile(
            "optifine/sky/world(-?\\d+)/sky(\\d+)\\.properties");
    /**
     * Group 1 is the lightmap key, e.g. "world0" or "world-1_rain".
     */
    private static final Pattern LIGHT = Pattern.compile(
            "optifine/lightmap/(world-?\\d+(?:_rain|_thunder)?)\\.png");
    private static final Pattern CELESTIAL = Pattern.compile(
            "optifine/sky/world(-?\\d+)/(sun|moon_phases)\\.properties");

    @Override
    protected Data prepare(ResourceManager manager, ProfilerFiller profiler) {
        // A TreeMap keyed by packed world and index gives skies in sorted order without a separate
        // sort.
        TreeMap<Long, SkyLayer> skies = new TreeMap<>();
        HashMap<String, PackMath.Pixels> lights = new HashMap<>();
        HashMap<String, Palette> colors = new HashMap<>();
        ArrayList<Palette> blocks = new ArrayList<>();
        HashMap<String, Integer> constants = new HashMap<>();
        HashMap<String, SkyLayer> celestials = new HashMap<>();
        Map<Identifier, Resource> resources = manager.listResources("optifine", id ->
                id.getNamespace().equals("minecraft") && (id.getPath().endsWith(".properties")
                        || id.getPath().endsWith(".png")));
        Properties global = new Properties();
        // If color.properties is absent or unreadable, global stays empty and every lookup falls
        // back to its default.
        if (resources.containsKey(path("color.properties"))) try {
            global = properties(manager, path("color.properties"));
        } catch (Exception e) {
            warn(path("color.properties"), e);
        }
        // Values are hex with an optional '#', e.g. "#FF8000" gives 0xFF8000. A bad value skips
        // only that key.
        for (String key : java.util.List.of("fog.nether", "fog.end", "sky.end", "lilypad"))
            if (global.containsKey(key)) try {
                constants.put(key, Integer.parseInt(global.getProperty(key).trim().replace("#", ""),
                        16));
            } catch (Exception e) {
                warn(path("color.properties"), e);
            }
        ArrayList<Identifier> ids = new ArrayList<>(resources.keySet());
        // Sorting by full identifier makes the block palette order, and which file wins a shared
        // name in colors, independent of map iteration order.
        ids.sort(Comparator.comparing(Identifier::toString));
        // The try covers one identifier at a time, so an exception only drops that resource.
        for (Identifier id : ids) try {
            var sky = SKY.matcher(id.getPath());
            var light = LIGHT.matcher(id.getPath());
            var celestial = CELESTIAL.matcher(id.getPath());
            if (sky.matches()) {
                Properties p = properties(manager, id);
                // Without a source property, skyN.properties uses skyN.png next to it.
                String png = id.getPath().substring(id.getPath().lastIndexOf('/') + 1)
                        .replace(".properties", ".png");
                Identifier texture = source(id, p.getProperty("source", png));
                PackMath.Pixels img = image(manager, texture);
                // The atlas must have a 3:2 ratio, e.g. 768x512 gives 1536 on both sides.
                if (img.width() * 2 != img.height() * 3)
                    throw new IOException("Sky atlas must contain 3 by 2 square faces");
                // Negative worlds put set bits in the high half, so world-1 keys are negative and
                // sort before world0. Masking the index keeps it from sign-extending into the
                // world half.
                int dim = Integer.parseInt(sky.group(1));
                int index = Integer.parseInt(sky.group(2));
                // Dimension in the high half, layer index in the low half: sorted by world, then layer
                skies.put(((long) dim << 32) | (index & 0xffffffffL),
                        SkyLayer.parse(texture, dim, p));
            } else if (celestial.matches()) {
                Properties p = properties(manager, id);
                Identifier texture = source(id, p.getProperty("source",
                        celestial.group(2) + ".png"));
                PackMath.Pixels img = image(manager, texture);
                boolean moon = celestial.group(2).equals("moon_phases");
                // moon_phases must be twice as wide as tall. sun must be square.
                if (moon ? img.width() != 2 * img.height() : img.width() != img.height())
                    throw new IOException("Invalid celestial image layout");
                int dim = Integer.parseInt(celestial.group(1));
                // Sun and moon layers default to showing in every weather unless the file says
                // otherwise.
                p.putIfAbsent("weather", "clear rain thunder");
                celestials.put(dim + ":" + celestial.group(2), SkyLayer.parse(texture, dim, p));
            } else if (light.matches()) {
                PackMath.Pixels pixels = image(manager, id);
                // Any width is accepted with 32 or 64 rows. A 16-row image must also be exactly 16
                // wide.
                if (pixels.height() != 32 && pixels.height() != 64
                        && (pixels.width() != 16 || pixels.height() != 16))
                    throw new IOException("Lightmap must have 32/64 rows or be a direct 16 by 16 table");
                lights.put(light.group(1), pixels);
            } else if (id.getPath().startsWith("optifine/colormap/")
                    && id.getPath().endsWith(".properties")) {
                Properties p = properties(manager, id);
                Palette palette = palette(manager, id, p, global);
                // Palettes in the blocks folder or with a blocks key apply to blocks. All others
                // are stored by base name, and a later file with the same name replaces an earlier
                // one.
                if (id.getPath().startsWith("optifine/colormap/blocks/")
                        || p.containsKey("blocks")) blocks.add(palette);
                else colors.put(baseName(id), palette);
            }
        } catch (Exception e) {
            warn(id, e);
        }
        // Second pass: a top-level colormap PNG with no properties file and no palette of that
        // name gets a palette built from default properties.
        for (Identifier id : ids) if (id.getPath().startsWith("optifine/colormap/")
                && !id.getPath().substring("optifine/colormap/".length()).contains("/")
                && id.getPath().endsWith(".png")) if (!colors.containsKey(baseName(id))) try {
            // If the matching properties file exists but failed to load, the PNG is still skipped,
            // so no default palette replaces it.
            if (!resources.containsKey(Identifier.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath().replace(".png", ".properties"))))
                colors.put(baseName(id), palette(manager, id, new Properties(), global));
        } catch (Exception e) {
            warn(id, e);
        }
        // Each palette.block.<texture> entry in color.properties names a texture relative to
        // optifine/, and its value is the block list.
        for (String key : global.stringPropertyNames()) if (key.startsWith("palette.block.")) try {
            Identifier id = source(path("color.properties"), key.substring("palette.block.".length()));
            Properties p = new Properties();
            p.setProperty("blocks", global.getProperty(key));
            blocks.add(palette(manager, id, p, global));
        } catch (Exception e) {
            warn(path("color.properties"), e);
        }
        // Immutable copies, so the published snapshot can't change after apply().
        return new Data(java.util.List.copyOf(skies.values()), Map.copyOf(lights),
                Map.copyOf(colors), java.util.List.copyOf(blocks), Map.copyOf(constants),
                Map.copyOf(celestials));
    }

    /**
     * Text between the last slash and the last dot, e.g. optifine/colormap/grass.png gives
     * "grass".
     */
    private static String baseName(Identifier id) {
        String s = id.getPath();
        return s.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.'));
    }

    private static Palette palette(ResourceManager manager, Identifier id, Properties p,
                                    Properties global) throws IOException {
        // The format comes from the file, else from the global palette.format, else defaults to
        // vanilla. Any other value rejects the palette.
        String format = p.getProperty("format", global.getProperty("palette.format", "vanilla"));
        if (!java.util.Set.of("fixed", "grid", "vanilla").contains(format))
            throw new IOException("Unknown palette format");
        Identifier texture = source(id, p.getProperty("source", baseName(id) + ".png"));
        // The fixed format has no image, so pixels stays null for it.
        PackMath.Pixels pixels = format.equals("fixed") ? null : image(manager, texture);
        if (format.equals("vanilla") && (pixels.width() != 256 || pixels.height() != 256))
            throw new IOException("Climate palette must be 256 by 256");
        // An explicit hex color wins. Otherwise fixed uses 0xffffff, grid samples pixel (1, 64)
        // and vanilla samples (127, 127). yVariance falls back to the global value and is clamped
        // to 0..256. The block list defaults to the base name.
        int color = p.containsKey("color") ? Integer.parseInt(p.getProperty("color").trim()
                .replace("#", ""), 16) : pixels == null ? 0xffffff
                : pixels.at(format.equals("grid") ? 1 : 127, format.equals("grid") ? 64 : 127);
        return new Palette(format, pixels, color, (int) PackMath.number(p, "yOffset", 0),
                (int) Math.max(0, Math.min(256, PackMath.number(p, "yVariance",
                        PackMath.number(global, "palette.yVariance", 0)))),
                p.getProperty("blocks", baseName(id)));
    }

    /**
     * Logs only the exception message, not the stack trace, and loading carries on.
     */
    private static void warn(Identifier id, Exception e) {
        PixoClient.LOG.warn("Custom Sky: ignoring {} ({})", id, e.getMessage());
    }

    /**
     * current is assigned before the helpers are closed and reloaded, so any of them that reads
     * data() sees the new snapshot.
     */
    @Override
    protected void apply(Data data, ResourceManager manager, ProfilerFiller profiler) {
        current = data;
        SkyCanvas.close();
        PackLightmap.close();
        PackColors.reload();
        PixoClient.LOG.info("Custom Sky: {} layers, {} lightmaps, {} color maps",
                data.skies.size(), data.lightmaps.size(), data.colors.size() + data.blocks.size());
    }
}
