/*
 * Loads sky layers, sun and moon layers, lightmaps, colour palettes and a few hex constants from
 * resources under "optifine" in the minecraft namespace. method_18789 builds an immutable Data
 * from them. method_18788 publishes that Data as the static current snapshot and resets the sky,
 * lightmap and colour users. Any file that fails to read or validate is logged and skipped, so one
 * bad file leaves the rest loaded.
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

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;
import net.minecraft.class_638;

public final class EnvironmentPack extends class_4080<EnvironmentPack.Data> {
    public record Data(List<SkyLayer> skies, Map<String, PackMath.Pixels> lightmaps,
                       Map<String, Palette> colors, List<Palette> blocks,
                       Map<String, Integer> constants, Map<String, SkyLayer> celestials) {
        static final Data EMPTY = new Data(List.of(), Map.of(), Map.of(), List.of(), Map.of(), Map.of());
    }
    /**
     * volatile so readers on other threads see the whole new record as soon as method_18788 stores
     * it.
     */
    private static volatile Data current = Data.EMPTY;
    public static Data data() { return current; }
    /**
     * Both the custom_sky switch and the named feature option must be true.
     */
    public static boolean enabled(String feature) { return PixoClient.on("custom_sky") && PixoClient.bool("custom_sky", feature); }
    /**
     * A null level or any unlisted dimension key yields Integer.MIN_VALUE, which matches no world
     * number parsed from file names.
     */
    public static int dimension() { class_638 level = class_310.method_1551().field_1687; return level == null ? Integer.MIN_VALUE : switch (level.method_27983().method_29177().toString()) {
        case "minecraft:overworld" -> 0; case "minecraft:the_nether" -> -1; case "minecraft:the_end" -> 1; default -> Integer.MIN_VALUE; }; }
    public static class_2960 path(String path) { return class_2960.method_60656("optifine/" + path); }
    /**
     * Resolves a "source" value against the properties file that named it. "assets/ns/x.png"
     * becomes ns:x.png, a namespaced id keeps its namespace, and "~/a.png" maps to optifine/a.png.
     * "./a.png" or a bare name resolves to the properties file's folder, and a leading "/" is
     * dropped. Every result goes through clean().
     */
    public static class_2960 source(class_2960 properties, String value) {
        String text = value.replace('\\', '/').trim();
        if (text.startsWith("assets/")) { text = text.substring(7); int slash = text.indexOf('/'); return class_2960.method_60655(text.substring(0, slash), clean(text.substring(slash + 1))); }
        if (text.contains(":")) { var id = class_2960.method_60654(text); return class_2960.method_60655(id.method_12836(), clean(id.method_12832())); }
        if (text.startsWith("~/")) text = "optifine/" + text.substring(2); else if (text.startsWith("./") || !text.contains("/")) text = properties.method_12832().substring(0, properties.method_12832().lastIndexOf('/') + 1) + (text.startsWith("./") ? text.substring(2) : text); else if (text.startsWith("/")) text = text.substring(1);
        return class_2960.method_60655(properties.method_12836(), clean(text));
    }
    /**
     * "." and empty segments are dropped and ".." removes the previous one, so "a/./b/../c"
     * becomes "a/c". A ".." with nothing left to remove throws instead of escaping the namespace.
     */
    private static String clean(String path) { var out = new ArrayDeque<String>(); for (String s : path.split("/")) if (s.equals("..")) { if (out.isEmpty()) throw new IllegalArgumentException("Path leaves asset namespace"); out.removeLast(); } else if (!s.equals(".") && !s.isEmpty()) out.add(s); return String.join("/", out); }
    private static Properties properties(class_3300 manager, class_2960 id) throws IOException { var props = new Properties(); try (InputStream in = manager.open(id)) { props.load(in); } return props; }
    private static PackMath.Pixels image(class_3300 manager, class_2960 id) throws IOException {
        try (InputStream in = manager.open(id); MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(in)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream); if (!readers.hasNext()) throw new IOException("Not an image"); ImageReader reader = readers.next();
            // Dimensions come from the header before decoding. Each side must be 1..8192 and the
            // area at most 16,777,216 pixels. getRGB then returns row-major ARGB ints with stride
            // w.
            try { reader.setInput(stream); int w = reader.getWidth(0), h = reader.getHeight(0); if (w < 1 || h < 1 || w > 8192 || h > 8192 || (long) w * h > 16_777_216L) throw new IOException("Image dimensions exceed limit"); BufferedImage image = reader.read(0); return new PackMath.Pixels(w, h, image.getRGB(0, 0, w, h, null, 0, w)); } finally { reader.dispose(); }
        }
    }
    /**
     * Group 1 is the world number, which may be negative; group 2 is the layer index.
     */
    private static final Pattern SKY = Pattern.compile("optifine/sky/world(-?\\d+)/sky(\\d+)\\.properties");
    private static final Pattern LIGHT = Pattern.compile("optifine/lightmap/(world-?\\d+(?:_rain|_thunder)?)\\.png");
    private static final Pattern CELESTIAL = Pattern.compile("optifine/sky/world(-?\\d+)/(sun|moon_phases)\\.properties");
    @Override protected Data method_18789(class_3300 manager, class_3695 profiler) {
        // skies is a TreeMap, so its values come out ordered by dimension, then by layer index.
        var skies = new TreeMap<Long, SkyLayer>(); var lights = new HashMap<String, PackMath.Pixels>(); var colors = new HashMap<String, Palette>(); var blocks = new ArrayList<Palette>(); var constants = new HashMap<String, Integer>(); var celestials = new HashMap<String, SkyLayer>();
        // Only minecraft-namespace .properties and .png files are listed.
        Map<class_2960, class_3298> resources = manager.method_14488("optifine", id -> id.method_12836().equals("minecraft") && (id.method_12832().endsWith(".properties") || id.method_12832().endsWith(".png")));
        Properties global = new Properties();
        // If color.properties is absent or unreadable, global stays empty and every palette falls
        // back to built-in defaults.
        if (resources.containsKey(path("color.properties"))) try { global = properties(manager, path("color.properties")); } catch (Exception e) { warn(path("color.properties"), e); }
        // Values are hex with an optional '#': "#FF8800" parses to 0xFF8800.
        for (String key : List.of("fog.nether", "fog.end", "sky.end", "lilypad")) if (global.containsKey(key)) try { constants.put(key, Integer.parseInt(global.getProperty(key).trim().replace("#", ""), 16)); } catch (Exception e) { warn(path("color.properties"), e); }
        // Sorting by id string fixes the processing order, which also sets the order of the blocks
        // list.
        var ids = new ArrayList<>(resources.keySet()); ids.sort(Comparator.comparing(class_2960::toString));
        for (var id : ids) try {
            Matcher sky = SKY.matcher(id.method_12832()); Matcher light = LIGHT.matcher(id.method_12832()); Matcher celestial = CELESTIAL.matcher(id.method_12832());
            // The atlas must be 3:2, e.g. 768x512 gives 1536 == 1536. The key puts the dimension
            // in the high 32 bits and the index in the low 32 bits; world0 sky3 gives 3 and world1
            // sky1 gives 0x1_0000_0001.
            if (sky.matches()) { var props = properties(manager, id); String png = id.method_12832().substring(id.method_12832().lastIndexOf('/') + 1).replace(".properties", ".png"); var texture = source(id, props.getProperty("source", png)); var img = image(manager, texture); if (img.width() * 2 != img.height() * 3) throw new IOException("Sky atlas must contain 3 by 2 square faces"); int dim = Integer.parseInt(sky.group(1)), index = Integer.parseInt(sky.group(2)); skies.put(((long) dim << 32) | (index & 0xffff_ffffL), SkyLayer.parse(texture, dim, props)); continue; }
            // Moon images must be twice as wide as tall, sun images square. Weather defaults to
            // all three states, and the key is like "0:sun".
            if (celestial.matches()) { var props = properties(manager, id); var texture = source(id, props.getProperty("source", celestial.group(2) + ".png")); var img = image(manager, texture); boolean moon = celestial.group(2).equals("moon_phases"); if (moon ? img.width() != 2 * img.height() : img.width() != img.height()) throw new IOException("Invalid celestial image layout"); int dim = Integer.parseInt(celestial.group(1)); props.putIfAbsent("weather", "clear rain thunder"); celestials.put(dim + ":" + celestial.group(2), SkyLayer.parse(texture, dim, props)); continue; }
            // Keys are like "world-1_rain"; heights of 32 or 64 are accepted, as is a direct 16x16
            // table.
            if (light.matches()) { var pixels = image(manager, id); if (pixels.height() != 32 && pixels.height() != 64 && (pixels.width() != 16 || pixels.height() != 16)) throw new IOException("Lightmap must have 32/64 rows or be a direct 16 by 16 table"); lights.put(light.group(1), pixels); continue; }
            // Files under colormap/blocks/, or any with a "blocks" key, are block palettes; the
            // rest are keyed by base name.
            if (id.method_12832().startsWith("optifine/colormap/") && id.method_12832().endsWith(".properties")) { var props = properties(manager, id); var palette = palette(manager, id, props, global); if (id.method_12832().startsWith("optifine/colormap/blocks/") || props.containsKey("blocks")) blocks.add(palette); else colors.put(baseName(id), palette); }
        } catch (Exception e) { warn(id, e); }
        // A PNG directly in colormap/ with no matching .properties and no palette yet gets one
        // from empty properties, so its format comes from global.
        for (var id : ids) if (id.method_12832().startsWith("optifine/colormap/") && !id.method_12832().substring("optifine/colormap/".length()).contains("/") && id.method_12832().endsWith(".png") && !colors.containsKey(baseName(id))) try { if (!resources.containsKey(class_2960.method_60655(id.method_12836(), id.method_12832().replace(".png", ".properties")))) colors.put(baseName(id), palette(manager, id, new Properties(), global)); } catch (Exception e) { warn(id, e); }
        // The text after "palette.block." is resolved as a path next to color.properties, and the
        // value becomes that palette's blocks list.
        for (String key : global.stringPropertyNames()) if (key.startsWith("palette.block.")) try { var id = source(path("color.properties"), key.substring("palette.block.".length())); var props = new Properties(); props.setProperty("blocks", global.getProperty(key)); blocks.add(palette(manager, id, props, global)); } catch (Exception e) { warn(path("color.properties"), e); }
        // Immutable copies keep the published snapshot from changing after publication.
        return new Data(List.copyOf(skies.values()), Map.copyOf(lights), Map.copyOf(colors), List.copyOf(blocks), Map.copyOf(constants), Map.copyOf(celestials));
    }
    /**
     * "optifine/colormap/water.png" gives "water".
     */
    private static String baseName(class_2960 id) { var s = id.method_12832(); return s.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.')); }
    private static Palette palette(class_3300 manager, class_2960 id, Properties props, Properties global) throws IOException {
        // The format comes from the palette's properties, then from global palette.format, then
        // defaults to "vanilla".
        String format = props.getProperty("format", global.getProperty("palette.format", "vanilla")); if (!Set.of("fixed", "grid", "vanilla").contains(format)) throw new IOException("Unknown palette format");
        var texture = source(id, props.getProperty("source", baseName(id) + ".png")); var pixels = format.equals("fixed") ? null : image(manager, texture);
        if (format.equals("vanilla") && (pixels.width() != 256 || pixels.height() != 256)) throw new IOException("Climate palette must be 256 by 256");
        // An explicit hex color wins. Otherwise fixed uses 0xffffff, grid samples at(1, 64) and
        // vanilla samples at(127, 127).
        int color = props.containsKey("color") ? Integer.parseInt(props.getProperty("color").trim().replace("#", ""), 16) : pixels == null ? 0xffffff : pixels.at(format.equals("grid") ? 1 : 127, format.equals("grid") ? 64 : 127);
        // yVariance falls back to global palette.yVariance, then 0, and is clamped to 0..256. The
        // blocks value defaults to the base name.
        return new Palette(format, pixels, color, (int) PackMath.number(props, "yOffset", 0), (int) Math.max(0, Math.min(256, PackMath.number(props, "yVariance", PackMath.number(global, "palette.yVariance", 0)))), props.getProperty("blocks", baseName(id)));
    }
    private static void warn(class_2960 id, Exception e) { PixoClient.LOG.warn("Custom Sky: ignoring {} ({})", id, e.getMessage()); }
    /**
     * The new data is stored before the dependents are reset, so they rebuild from it. The logged
     * colour-map count adds named and block palettes.
     */
    @Override protected void method_18788(Data data, class_3300 manager, class_3695 profiler) { current = data; SkyCanvas.close(); PackLightmap.close(); PackColors.reload(); PixoClient.LOG.info("Custom Sky: {} layers, {} lightmaps, {} color maps", data.skies.size(), data.lightmaps.size(), data.colors.size() + data.blocks.size()); }
}
