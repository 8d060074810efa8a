/*
 * Parses one named animation from a JSON document into immutable keyframe data and samples it over
 * time. parse validates the document and builds a Bone for each entry through channel, which reads
 * every keyframe with vec and number. Any malformed or out-of-range value makes these methods
 * throw IllegalArgumentException. During playback, time maps an elapsed time into the animation's
 * range, and Channel.at turns that time into a vector by interpolating between the keys around it.
 * Sound cues are kept sorted by time alongside the bones.
 */
package eu.velredex.client.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.velredex.client.performance.Performance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record EmoteAnimation(double duration, boolean loop, Map<String, Bone> bones, List<Cue> sounds) {
    public record Vec(double x, double y, double z) {
        public static final Vec ZERO = new Vec(0, 0, 0), ONE = new Vec(1, 1, 1);
        /**
         * Linear blend: t = 0 gives this vector and t = 1 gives b; from (0,0,0) to (4,8,0) with t
         * = 0.25 the result is (1,2,0).
         */
        Vec mix(Vec b, double t) { return new Vec(x + (b.x - x) * t, y + (b.y - y) * t, z + (b.z - z) * t); }
    }
    /**
     * pre is the value reached when arriving at this key and post is the value when leaving it;
     * mode sets how the segment ending at this key is interpolated.
     */
    public record Key(double time, Vec pre, Vec post, String mode) {}
    public record Channel(List<Key> keys, Vec fallback) {
        public Vec at(double time) {
            if (keys.isEmpty()) return fallback;
            // At or before the first key, the channel holds that key's pre value.
            if (time <= keys.getFirst().time()) return keys.getFirst().pre();
            int first = 1;
            // Binary search for the first key after the given time on long channels
            if (Performance.keyframes && keys.size() > 8) {
                // Finds the smallest index above 0 whose time exceeds the query; low starts at 1
                // because the loop below reads keys.get(i - 1), so with key times 0..9 and time
                // 4.5 first becomes 5.
                int low = 1, high = keys.size();
                while (low < high) {
                    int mid = (low + high) >>> 1;
                    if (time < keys.get(mid).time()) high = mid; else low = mid + 1;
                }
                first = low;
            }
            // Steps to the first key later than time, starting from index 1 when no search ran;
            // with keys at 0 and 2 and time 0.5, t is 0.25.
            for (int i = first; i < keys.size();) {
                Key b = keys.get(i);
                if (time < b.time()) {
                    Key a = keys.get(i - 1); double t = (time - a.time()) / (b.time() - a.time());
                    // The later key's mode governs the segment, so step holds a.post until b's
                    // time is reached.
                    if (b.mode().equals("step")) return a.post();
                    if (b.mode().equals("catmullrom")) {
                        // At the ends of the channel, a missing neighbour is replaced by the
                        // segment's own end value.
                        Vec p = i > 1 ? keys.get(i - 2).post() : a.post();
                        Vec q = i + 1 < keys.size() ? keys.get(i + 1).pre() : b.pre();
                        return new Vec(cat(p.x, a.post.x, b.pre.x, q.x, t), cat(p.y, a.post.y, b.pre.y, q.y, t), cat(p.z, a.post.z, b.pre.z, q.z, t));
                    }
                    return a.post().mix(b.pre(), t);
                }
                i++;
            }
            // Past the last key, the channel holds that key's post value.
            return keys.getLast().post();
        }
        // Catmull-Rom spline between a and b, with p and q as neighbouring control points
        private static double cat(double p, double a, double b, double q, double t) {
            return .5 * (2 * a + (-p + b) * t + (2 * p - 5 * a + 4 * b - q) * t * t + (-p + 3 * a - 3 * b + q) * t * t * t);
        }
    }
    public record Bone(Channel rotation, Channel position, Channel scale) {}
    public record Cue(double time, String effect) {}

    /**
     * maxDuration is the duration the caller expects, and a slack of 0.001 absorbs rounding.
     */
    public static EmoteAnimation parse(JsonObject document, String name, double maxDuration) {
        JsonObject all = document.getAsJsonObject("animations");
        if (all == null || !all.has(name)) throw new IllegalArgumentException("Missing animation " + name);
        JsonObject a = all.getAsJsonObject(name);
        // The animation length must lie between 0.1 and 60 seconds inclusive.
        double duration = number(a.get("animation_length"), .1, 60);
        if (duration > maxDuration + .001) throw new IllegalArgumentException("Animation exceeds advertised duration");
        // Only a JSON boolean true enables looping; any other value plays the animation once.
        boolean loop = a.has("loop") && a.get("loop").isJsonPrimitive() && a.get("loop").getAsJsonPrimitive().isBoolean() && a.get("loop").getAsBoolean();
        if (a.has("timeline") || a.has("particle_effects")) throw new IllegalArgumentException("Script/particle keyframes are not supported");
        LinkedHashMap<String, Bone> bones = new LinkedHashMap<>(); JsonObject source = a.getAsJsonObject("bones");
        if (source == null || source.size() > 64) throw new IllegalArgumentException("Bone count");
        int keyCount = 0;
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            if (!e.getKey().matches("[A-Za-z0-9_]{1,64}")) throw new IllegalArgumentException("Bone name");
            JsonObject b = e.getValue().getAsJsonObject();
            // Each channel has its own bound: rotation is limited to ±3600, position to ±128 and
            // scale to ±4, and scale keys are also rejected below when negative.
            Channel r = channel(b.get("rotation"), Vec.ZERO, duration, 3600);
            Channel p = channel(b.get("position"), Vec.ZERO, duration, 128);
            Channel s = channel(b.get("scale"), Vec.ONE, duration, 4);
            // The count runs across all bones, so parsing fails on the first bone that pushes the
            // running total past 4096.
            keyCount += r.keys.size() + p.keys.size() + s.keys.size();
            if (keyCount > 4096) throw new IllegalArgumentException("Keyframe limit");
            for (Key k : s.keys) if (k.pre.x < 0 || k.pre.y < 0 || k.pre.z < 0 || k.post.x < 0 || k.post.y < 0 || k.post.z < 0) throw new IllegalArgumentException("Negative scale");
            bones.put(e.getKey(), new Bone(r, p, s));
        }
        ArrayList<Cue> sounds = new ArrayList<>();
        if (a.has("sound_effects")) for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("sound_effects").entrySet()) {
            // Cue times are object keys written as strings; Gson parses them as numbers, which
            // must fall between 0 and duration.
            double at = number(new JsonPrimitive(e.getKey()), 0, duration);
            // A single cue object is wrapped so it iterates like an array.
            JsonArray entries = e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : array(e.getValue());
            for (JsonElement c : entries) {
                JsonObject cue = c.getAsJsonObject(); String effect = cue.get("effect").getAsString();
                if (!effect.matches("[a-z0-9_]{1,48}") || cue.has("pre_effect_script") || sounds.size() >= 32) throw new IllegalArgumentException("Sound cue");
                sounds.add(new Cue(at, effect));
            }
        }
        // Sorted so playback can walk the cues in time order.
        sounds.sort(Comparator.comparingDouble(Cue::time));
        return new EmoteAnimation(duration, loop, Map.copyOf(bones), List.copyOf(sounds));
    }

    private static JsonArray array(JsonElement e) { JsonArray a = new JsonArray(); a.add(e); return a; }
    private static Channel channel(JsonElement e, Vec fallback, double duration, double bound) {
        if (e == null) return new Channel(List.of(), fallback);
        // A bare number or array is a constant: a single linear key at time 0 that at returns for
        // every time.
        if (!e.isJsonObject()) return new Channel(List.of(new Key(0, vec(e, bound), vec(e, bound), "linear")), fallback);
        ArrayList<Key> ks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet()) {
            double t = number(new JsonPrimitive(k.getKey()), 0, duration); JsonElement v = k.getValue(); Vec pre, post; String mode = "linear";
            // An object keyframe reads post, or vector when post is absent; pre defaults to post,
            // so the value is continuous unless both are given.
            if (v.isJsonObject()) { JsonObject o = v.getAsJsonObject(); post = vec(o.has("post") ? o.get("post") : o.get("vector"), bound); pre = o.has("pre") ? vec(o.get("pre"), bound) : post; if (o.has("lerp_mode")) mode = o.get("lerp_mode").getAsString(); if (o.has("easing") && !o.get("easing").getAsString().equals("linear")) throw new IllegalArgumentException("Bake easing into numeric keyframes"); }
            else pre = post = vec(v, bound);
            if (!Set.of("linear", "step", "catmullrom").contains(mode)) throw new IllegalArgumentException("Interpolation"); ks.add(new Key(t, pre, post, mode));
        }
        ks.sort(Comparator.comparingDouble(Key::time));
        if (ks.size() > 1024) throw new IllegalArgumentException("Channel limit");
        // The check comes after sorting, so any keys with equal times sit next to each other.
        for (int i = 1; i < ks.size(); i++) if (ks.get(i).time == ks.get(i - 1).time) throw new IllegalArgumentException("Duplicate keyframe");
        return new Channel(List.copyOf(ks), fallback);
    }
    public static Vec vec(JsonElement e, double bound) {
        if (e == null) throw new IllegalArgumentException("Missing numeric vector");
        // A single number applies to all three axes, so 2 gives (2, 2, 2).
        if (e.isJsonPrimitive()) { double n = number(e, -bound, bound); return new Vec(n, n, n); }
        JsonArray a = e.getAsJsonArray(); if (a.size() != 3) throw new IllegalArgumentException("Vector size");
        return new Vec(number(a.get(0), -bound, bound), number(a.get(1), -bound, bound), number(a.get(2), -bound, bound));
    }
    public static double number(JsonElement e, double min, double max) {
        // NaN and infinities are rejected along with values outside min..max, and both bounds are
        // inclusive.
        double n = e.getAsDouble(); if (!Double.isFinite(n) || n < min || n > max) throw new IllegalArgumentException("Numeric bounds"); return n;
    }
    /**
     * A looping animation wraps, so duration 2 and t 5 give 1; otherwise time is clamped at the
     * end and the last frame is held.
     */
    public double time(double t) { return loop ? t % duration : Math.min(t, duration); }
}
