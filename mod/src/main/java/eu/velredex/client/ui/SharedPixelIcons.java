/*
 * Builds 36x36 pixel icon meshes from sprite artwork stored as JSON in the mod's resources. The
 * artwork is parsed once, when the nested holder class is first used. Each mesh call maps an icon
 * id to a sprite name and paints that sprite's palette-indexed pixels into an image array. It then
 * merges same-colored horizontal runs into rectangles for the geometry builder.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

final class SharedPixelIcons {
    private static final class Art {
        /**
         * Loaded lazily through the holder class; a missing or unreadable resource throws on first
         * access, failing initialization of Art.
         */
        static final JsonObject SPRITES = load();

        private static JsonObject load() {
            try (InputStream stream = SharedPixelIcons.class.getResourceAsStream("/assets/velredex/ui/shared_icons.json")) {
                if (stream == null) throw new IllegalStateException("Missing shared icon artwork");
                return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("sprites");
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
    }

    /**
     * Returns sprite names as stored, not the alias ids that mesh also accepts.
     */
    static Set<String> names() { return Art.SPRITES.keySet(); }

    static PixelGeometry.Mesh mesh(String id) {
        // Some ids reuse another sprite's art; any other id is looked up unchanged.
        String name = switch (id) {
            case "performance" -> "ram";
            case "time" -> "moon";
            case "fps", "hud" -> "monitor";
            case "language", "world" -> "globe";
            case "locker" -> "chest";
            case "profiles" -> "news";
            case "import" -> "download";
            case "export" -> "upload";
            case "accept" -> "check";
            case "pixo_plus" -> "velredex";
            case "velredex_menu" -> "cube";
            case "notifications" -> "bell";
            case "coins" -> "coin";
            default -> id;
        };
        // Unknown names return null rather than a placeholder, so callers must check.
        if (!Art.SPRITES.has(name)) return null;
        JsonObject sprite = Art.SPRITES.getAsJsonObject(name);
        JsonArray palette = sprite.getAsJsonArray("colors");
        // Each sprite pixel covers a 2x2 block of the 36x36 image.
        int[] image = new int[1296];
        for (JsonElement element : sprite.getAsJsonArray("pixels")) {
            JsonArray pixel = element.getAsJsonArray();
            // Palette entries are parsed as hex RGB, and forcing full alpha keeps every painted
            // pixel nonzero, so 0 marks empty cells below.
            int color = 0xFF000000 | Integer.parseInt(palette.get(pixel.get(2).getAsInt()).getAsString(), 16);
            int x = pixel.get(0).getAsInt();
            int y = pixel.get(1).getAsInt();
            // Fills the 2x2 block whose top-left corner is (x, y); x and y must stay within 0..34
            // for the block to fit in its rows and the array.
            image[(y + 1) * 36 + x + 1] = image[(y + 1) * 36 + x] = image[y * 36 + x + 1] = image[y * 36 + x] = color;
        }
        // Merge horizontal runs of one color, spanning two rows when the next row matches.
        PixelGeometry.Builder builder = new PixelGeometry.Builder();
        for (int y = 0; y < 36; y++) {
            for (int x = 0; x < 36;) {
                int color = image[y * 36 + x], run = x + 1;
                while (run < 36 && image[y * 36 + run] == color) run++;
                if (color != 0) {
                    int bottom = y + 1;
                    // At most two rows merge: if the next row holds the same colors across exactly
                    // this span, the rectangle grows to height 2.
                    if (bottom < 36 && sameRun(image, x, run, y, bottom)) bottom++;
                    builder.rect(x, y, run - x, bottom - y, color);
                    // The merged span of the next row is cleared so it is not emitted again. For
                    // example, a 4-wide run at x=6 on rows 10 and 11 becomes one 4x2 rect, and
                    // columns 6..9 of row 11 become empty.
                    if (bottom > y + 1) Arrays.fill(image, (y + 1) * 36 + x, (y + 1) * 36 + run, 0);
                }
                x = run;
            }
        }
        return builder.build(36, 36);
    }

    /**
     * True when both rows hold identical colors in columns start through end-1.
     */
    private static boolean sameRun(int[] image, int start, int end, int first, int second) {
        for (int x = start; x < end; x++) if (image[first * 36 + x] != image[second * 36 + x]) return false;
        return true;
    }

    private SharedPixelIcons() {}
}
