/*
 * Holds chosen name effects, subtitle, subtitle scale and per-context switches, and keeps them in
 * bounds. normalize reconciles the effect field with the effects list; toggle and
 * NameEffects.accept run it before values are used, and combined joins the list with '+' for
 * NameEffects.color.
 */
package eu.velredex.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** User-authored name decorations. */
public final class NameStyle {
    public static final String[] EFFECTS = {"None","Shaking","Waving","Iterating","Flipping","Skewing","Growing","Gradient","Rainbow","Metallic","Fade","Shimmer","Chromatic","Fire","Outline","Glowing","Aurora","Golden","Pulse"};
    public String effect = "None";
    public String subtitle = "";
    public java.util.List<String> effects;
    public boolean nametag = true, tab = true, chat = true, scoreboard = true, showSelf = true, showOthers = true, background = true;
    public double scale = 0.65;
    /**
     * Memo for combined; transient keeps it out of serialized state.
     */
    private transient String combinedValue, first, second, third;
    private transient int combinedCount = -1;

    public void normalize() {
        var valid = java.util.Arrays.asList(EFFECTS);
        if (effects == null) effects = valid.contains(effect) && !"None".equals(effect) ? new ArrayList<>(java.util.List.of(effect)) : new ArrayList<>();
        // Unknown and "None" entries go, duplicates collapse and at most three stay, in order.
        effects = new ArrayList<>(effects.stream().filter(e -> valid.contains(e) && !"None".equals(e)).distinct().limit(3).toList());
        effect = effects.isEmpty() ? "None" : effects.getFirst();
        if (subtitle == null) subtitle = "";
        // Section signs are removed so the subtitle cannot carry legacy formatting codes.
        subtitle = subtitle.replaceAll("[\\p{Cntrl}§]", "").strip();
        if (subtitle.length() > 120) subtitle = subtitle.substring(0, 120);
        // NaN or infinite falls back to 0.65; other values clamp to 0.4–1.0.
        scale = Double.isFinite(scale) ? Math.clamp(scale, 0.4, 1.0) : 0.65;
    }
    public String combined() {
        if (effects == null) return effect;
        int n = effects.size();
        String a = n > 0 ? effects.get(0) : null, b = n > 1 ? effects.get(1) : null, c = n > 2 ? effects.get(2) : null;
        // Rebuilt only when the count or one of three entries changed, enough since normalize caps
        // the list; ["Rainbow","Fire"] gives "Rainbow+Fire".
        if (n != combinedCount || !java.util.Objects.equals(a, first) || !java.util.Objects.equals(b, second) || !java.util.Objects.equals(c, third)) {
            combinedCount = n; first = a; second = b; third = c; combinedValue = n == 0 ? "None" : String.join("+", effects);
        }
        return combinedValue;
    }
    /**
     * Adds an absent valid effect while fewer than three are set, removes a present one, or clears
     * all on "None"; false when full or unknown.
     */
    public boolean toggle(String value) {
        normalize();
        if ("None".equals(value)) { effects.clear(); effect = "None"; return true; }
        if (effects.remove(value)) { normalize(); return true; }
        if (effects.size() < 3 && java.util.Arrays.asList(EFFECTS).contains(value)) { effects.add(value); normalize(); return true; }
        return false;
    }
}
