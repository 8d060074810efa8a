package eu.velredex.client.config;

import java.util.HexFormat;
import java.util.Locale;

/** Colour strings, either {@code #RRGGBB} or a chroma cycle {@code chroma:<seconds>:<saturation>:<value>}, and HSV conversions. */
public final class Colors {
    private static final String CHROMA = "chroma:";

    public static boolean isChroma(String color) { return color != null && color.strip().regionMatches(true, 0, CHROMA, 0, CHROMA.length()); }

    /** Opaque ARGB; a chroma colour gives its hue at the current wall-clock time, so every client shows the same phase. */
    public static int parse(String color) {
        if (isChroma(color)) {
            float[] chroma = chromaSettings(color);
            // Seconds to milliseconds. The period is clamped to 1..60 s, so it is 1000..60000 ms
            // and never zero; 2.5 gives 2500.
            long period = Math.round(chroma[0] * 1000.0);
            // Wall-clock time modulo the period gives a phase in [0, 1); 1250 ms into a 2500 ms
            // cycle is hue 0.5.
            return hsv(System.currentTimeMillis() % period / (float) period, chroma[1], chroma[2]);
        }
        String hex = color == null ? "" : color.strip();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6 || !hex.chars().allMatch(HexFormat::isHexDigit)) throw new IllegalArgumentException("Invalid color: " + color);
        // The alpha byte is forced to FF, so "#ff8000" gives 0xFFFF8000.
        return 0xFF000000 | HexFormat.fromHexDigits(hex);
    }

    /** The canonical form of a valid colour string: upper-case {@code #RRGGBB} or a clamped chroma spec. */
    public static String normalize(String color) {
        if (!isChroma(color)) return hex(parse(color));
        float[] chroma = chromaSettings(color);
        return chroma(chroma[0], chroma[1], chroma[2]);
    }

    public static String hex(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF); }

    /** {period seconds 1..60, saturation 0..1, value 0..1} of a chroma spec. */
    public static float[] chromaSettings(String chroma) {
        // The -1 limit keeps trailing empty fields, so "chroma:2:1:1:" has four parts and is
        // rejected.
        String[] parts = isChroma(chroma) ? chroma.strip().substring(CHROMA.length()).split(":", -1) : new String[0];
        if (parts.length != 3) throw new IllegalArgumentException("Invalid chroma color: " + chroma);
        float[] settings = new float[3];
        for (int i = 0; i < 3; i++) {
            settings[i] = Float.parseFloat(parts[i]);
            // NaN and infinity are rejected here; clamp alone would turn them into a bound.
            if (!Float.isFinite(settings[i])) throw new IllegalArgumentException("Invalid chroma color: " + chroma);
        }
        return new float[] {clamp(settings[0], 1, 60), clamp(settings[1], 0, 1), clamp(settings[2], 0, 1)};
    }

    public static String chroma(float periodSeconds, float saturation, float value) {
        return CHROMA + number(clamp(periodSeconds, 1, 60)) + ":" + number(clamp(saturation, 0, 1)) + ":" + number(clamp(value, 0, 1));
    }

    /** {hue 0..1 (below 1), saturation 0..1, value 0..1}; alpha is ignored. */
    public static float[] hsv(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int max = Math.max(r, Math.max(g, b)), delta = max - Math.min(r, Math.min(g, b));
        // Hue is computed in sixths of the circle, from -1 to below 6, before it is scaled.
        float hue = delta == 0 ? 0 : max == r ? (g - b) / (float) delta : max == g ? 2 + (b - r) / (float) delta : 4 + (r - g) / (float) delta;
        // A negative hue wraps into 0..1. For r=255, g=0, b=128 it is about -0.502, which gives
        // about 0.916.
        return new float[] {hue < 0 ? hue / 6 + 1 : hue / 6, max == 0 ? 0 : delta / (float) max, max / 255f};
    }

    /** Opaque ARGB; the hue wraps, saturation and value are clamped to 0..1. */
    public static int hsv(float hue, float saturation, float value) {
        // Only the fractional part of the hue is kept, so 1.25 acts as 0.25 (h = 1.5). A
        // non-finite hue becomes red.
        float h = Float.isFinite(hue) ? (hue - (float) Math.floor(hue)) * 6 : 0, s = clamp(saturation, 0, 1), v = clamp(value, 0, 1);
        float f = h - (int) h, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        // A fraction that rounds up to 1.0 gives h = 6. The % 6 maps it back to sector 0.
        return 0xFF000000 | switch ((int) h % 6) {
            case 0 -> rgb(v, t, p);
            case 1 -> rgb(q, v, p);
            case 2 -> rgb(p, v, t);
            case 3 -> rgb(p, q, v);
            case 4 -> rgb(t, p, v);
            default -> rgb(v, p, q);
        };
    }

    private static int rgb(float r, float g, float b) { return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255); }
    /**
     * NaN fails the comparison and becomes min.
     */
    private static float clamp(float n, float min, float max) { return n >= min ? Math.min(n, max) : min; }
    /**
     * Trailing zeros are trimmed: 2.500 becomes "2.5" and 1.000 becomes "1".
     */
    private static String number(float n) { return String.format(Locale.ROOT, "%.3f", n).replaceAll("\\.?0+$", ""); }
    private Colors() {}
}
