/*
 * Reads a cape animation's JSON into canvas size, frame rate and an immutable list of frame paths,
 * taking either an HD variant whose names are generated or an explicit list, and rejecting values
 * outside fixed limits. frameAt maps a nanosecond clock reading to an index into that list.
 */
package eu.velredex.client.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record CapeManifest(int width, int height, int fps, List<String> frames) {
    public static CapeManifest parse(JsonObject json) {
        // Missing or mistyped fields throw instead of defaulting.
        int rate = json.get("fps").getAsInt();
        int declared = json.get("frame_count").getAsInt();
        ArrayList<String> values = new ArrayList<>();
        int canvasWidth, canvasHeight;
        if (json.has("variants")) {
            JsonObject hd = json.getAsJsonObject("variants").getAsJsonObject("HD");
            JsonArray size = hd.getAsJsonArray("size");
            canvasWidth = size.get(0).getAsInt();
            canvasHeight = size.get(1).getAsInt();
            JsonObject numbers = json.getAsJsonObject("frame_numbers");
            // HD is accepted only with this exact name pattern and frames numbered 1 to the
            // declared count, 1–240.
            if (!hd.get("frames").getAsString().equals("HD_Frames/frame_%03d.png")
                    || declared < 1 || declared > 240
                    || numbers.get("first").getAsInt() != 1
                    || numbers.get("last").getAsInt() != declared) {
                throw new IllegalArgumentException("Invalid HD sequence");
            }
            // Generated names use a lowercase directory, e.g. three frames give frame_001 to
            // frame_003.
            for (int f = 1; f <= declared; f++)
                values.add(String.format(Locale.ROOT, "hd_frames/frame_%03d.png", f));
        } else {
            canvasWidth = json.get("frame_width").getAsInt();
            canvasHeight = json.get("frame_height").getAsInt();
            for (JsonElement entry : json.getAsJsonArray("frames")) values.add(entry.getAsString());
        }
        // Requires a 2:1 canvas at most 2048 wide, 1–60 fps, a count matching declared, and RGBA
        // size ≤ 8,388,608 bytes; 2048 × 1024 × 4 hits that exactly.
        if (canvasWidth < 1 || canvasHeight < 1 || canvasWidth != canvasHeight * 2
                || canvasWidth > 2048 || rate < 1 || rate > 60
                || values.isEmpty() || values.size() > 240
                || declared != values.size()
                || (long) canvasWidth * canvasHeight * 4 > 8_388_608) {
            throw new IllegalArgumentException("Invalid cape dimensions, frame count or rate");
        }
        for (String relative : values) {
            // Whole-string match: only three-digit names directly under one of the two
            // directories.
            if (!relative.matches("(?:frames|hd_frames)/frame_[0-9]{3}\\.png")) {
                throw new IllegalArgumentException("Invalid cape frame path");
            }
        }
        return new CapeManifest(canvasWidth, canvasHeight, rate, List.copyOf(values));
    }

    public int frameAt(long nanos, boolean movement) {
        if (!movement) return 0;
        // A span of frames.size seconds holds fps full loops, so wrapping is seamless; floorMod
        // keeps negative clocks in range, and 20 fps, 40 frames, 2.5 s gives 50 % 40 = 10.
        long length = 1_000_000_000L * frames.size();
        long position = Math.floorMod(nanos, length);
        return (int) ((position * fps) / 1_000_000_000L % frames.size());
    }
}
