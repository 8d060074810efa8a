/*
 * Plays the menu soundtrack while no world is loaded, crossfading between tracks. tick() drives
 * everything: it measures real time, drops tracks that stopped or never started, starts the
 * selected track (or the next one when the current one nears its end), and sets both tracks' gains
 * along an equal-power curve. At most two tracks sound at once: current, fading in, and outgoing,
 * fading out. The selected track index lives in the config profile, so skipping and auto-advance
 * both save it.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.MenuSelection;
import eu.velredex.client.mixin.MenuSoundEngineAccess;
import eu.velredex.client.mixin.MenuSoundManagerAccess;

import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4235;
import net.minecraft.class_5862;

public final class MenuMusic {
    public static List<String> selectionKeys() { return MusicLibrary.keys(); }
    public static List<String> titles() { return MusicLibrary.entries().stream().map(MusicLibrary.Entry::title).toList(); }
    /**
     * floorMod keeps a stale or negative saved index within the library's size.
     */
    private static MusicLibrary.Entry selected() { var entries = MusicLibrary.entries(); return entries.get(Math.floorMod(track(), entries.size())); }
    private static final class Track {
        /**
         * elapsed counts unpaused playing seconds, seen records whether the engine ever reported
         * the sound as playing, and age counts ticks since creation.
         */
        final MusicLibrary.Entry entry; final ThemeSound sound; double elapsed; boolean seen; int age;
        Track(MusicLibrary.Entry entry) { this.entry = entry; sound = new ThemeSound(entry); }
    }

    private static Track current;
    private static Track outgoing;
    private static boolean entered;
    /**
     * Crossfade seconds, from 0 up to FADE.
     */
    private static double transition;
    private static long previous;
    /**
     * Ticks to wait before trying to start a track again after one failed to play.
     */
    private static int retry;
    private static final double FADE = 4.0;
    public static void enter() { entered = true; }
    public static int track() { return MenuSelection.current(PixoClient.config().state("menu_music"), selectionKeys(), PixoClient.config().profile().menuMusicTrack); }
    public static String title() { return selected().title(); }
    /**
     * A disabled music module counts as paused.
     */
    public static boolean paused() { return !PixoClient.on("menu_music") || PixoClient.config().profile().menuMusicPaused; }
    public static boolean active() { var client = class_310.method_1551(); return entered && PixoClient.on("menu_music") && client.field_1687 == null && client.field_1755 != null; }

    private static float volume() { return (float) (PixoClient.number("menu_music", "volume") / 100.0); }

    public static String status() {
        if (!PixoClient.on("menu_music")) return "Music disabled";
        if (paused()) return "Paused";
        if (class_310.method_1551().field_1690.method_1630(class_3419.field_15250) == 0f) return "Master volume muted";
        if (volume() == 0f) return "Menu Music volume muted";
        return "Now playing";
    }

    public static void toggle() {
        // Pressing toggle while the module is off turns it on and unpauses it, rather than just
        // flipping the pause flag.
        if (!PixoClient.on("menu_music")) { PixoClient.config().state("menu_music").enabled = true; PixoClient.config().profile().menuMusicPaused = false; }
        else PixoClient.config().profile().menuMusicPaused = !PixoClient.config().profile().menuMusicPaused;
        PixoClient.saveAsync(null);
    }

    public static void skip(int direction) {
        PixoClient.config().profile().menuMusicTrack = MenuSelection.next(PixoClient.config().state("menu_music"), selectionKeys(), track(), direction);
        // Clearing the retry delay lets the new track start on the very next tick.
        retry = 0;
        PixoClient.saveAsync(null);
    }

    /**
     * Does nothing if the selected entry is not available. Any older outgoing track is stopped at
     * once, so only two tracks ever overlap.
     */
    private static void begin() {
        var selectedEntry = selected();
        if (!MusicLibrary.available(selectedEntry)) return;
        var manager = class_310.method_1551().method_1483();
        if (outgoing != null) manager.method_4870(outgoing.sound);
        outgoing = current;
        current = new Track(selectedEntry);
        transition = 0;
        manager.method_4873(current.sound);
    }

    /**
     * gain is stored on the sound for its volume callback, and is also pushed to the live channel
     * when the engine already has one; before that, handle is null and only the stored gain takes
     * effect.
     */
    private static void apply(Track track, float gain, boolean pause) {
        if (track == null) return;
        track.sound.gain = gain;
        var engine = ((MenuSoundManagerAccess) class_310.method_1551().method_1483()).pixo$engine();
        var handle = (class_4235.class_4236) ((MenuSoundEngineAccess) engine).pixo$channels().get(track.sound);
        if (handle != null) handle.method_19735(value -> {
            value.method_19647(volume() * gain);
            if (pause) value.method_19653();
            else value.method_19654();
        });
    }

    public static void tick() {
        MusicLibrary.tick();
        class_310 client = class_310.method_1551();
        var manager = client.method_1483();
        long now = System.nanoTime();
        // The first tick after start or stop gets a delta of 0; later deltas are capped at 0.25 s.
        double delta = previous == 0 ? 0 : Math.min(.25, (now - previous) / 1_000_000_000.0);
        previous = now;
        boolean pause = paused();
        if (current != null) {
            boolean playing = manager.method_4877(current.sound);
            current.seen |= playing;
            current.age++;
            if (playing && !pause) current.elapsed += delta;
            // After 40 ticks, a non-playing track is judged. If it had played and music is not
            // paused, it ended and the selection advances. Otherwise it is taken to have failed,
            // and retries wait 100 ticks.
            if (current.age > 40 && !playing) {
                boolean finished = current.seen;
                manager.method_4870(current.sound);
                current = null;
                if (finished && !pause) {
                    PixoClient.config().profile().menuMusicTrack = MenuSelection.next(PixoClient.config().state("menu_music"), selectionKeys(), track(), 1);
                    PixoClient.saveAsync(null);
                } else retry = 100;
            }
        }
        // retry is decremented only when the checks before it pass, because of short-circuit
        // evaluation.
        if (!pause && client.method_18506() == null && retry-- <= 0 && volume() > 0
                && client.field_1690.method_1630(class_3419.field_15250) > 0) {
            // Within the last 4 seconds of the selected track, the next one starts early so the
            // crossfade overlaps the ending.
            if (current != null && current.entry.id().equals(selected().id()) && current.elapsed >= current.entry.duration() - FADE) {
                PixoClient.config().profile().menuMusicTrack = MenuSelection.next(PixoClient.config().state("menu_music"), selectionKeys(), track(), 1);
                PixoClient.saveAsync(null);
                begin();
            }
            // Also covers a selection change from skip or config. If begin skipped an unavailable
            // entry, this check simply repeats on later ticks.
            if (current == null || !current.entry.id().equals(selected().id())) begin();
        }
        // The fade clock waits until the new track is actually heard, so a slow start does not
        // silence the old one early.
        if (current != null && current.seen && !pause) transition = Math.min(FADE, transition + delta);
        double progress = transition / FADE;
        // Equal-power curve: at 2 s both gains are about 0.707, and the squares of the two gains
        // always add to 1.
        float incoming = (float) Math.sin(progress * Math.PI / 2);
        float leaving = (float) Math.cos(progress * Math.PI / 2);
        apply(current, incoming, pause);
        apply(outgoing, leaving, pause);
        // The outgoing track is released once the fade completes or it stops on its own.
        if (outgoing != null && (transition >= FADE || !manager.method_4877(outgoing.sound))) {
            manager.method_4870(outgoing.sound);
            outgoing = null;
        }
    }

    public static void stop() {
        var manager = class_310.method_1551().method_1483();
        if (current != null) manager.method_4870(current.sound);
        if (outgoing != null) manager.method_4870(outgoing.sound);
        outgoing = current = null;
        // Zeroing previous makes the first delta after a restart 0 instead of the whole stopped
        // period.
        previous = 0;
        transition = 0;
        retry = 0;
    }

    private static final class ThemeSound extends class_1109 {
        /**
         * volatile makes gain writes from tick visible to any other thread that reads the volume.
         */
        volatile float gain; private final boolean cached;
        ThemeSound(MusicLibrary.Entry entry) {
            this(entry, MusicLibrary.cached(entry));
        }
        private ThemeSound(MusicLibrary.Entry entry, boolean cached) {
            // Cached entries load from "music_cache/" plus the entry hash; others use the entry's
            // own sound path.
            super(class_2960.method_60655("velredex", cached ? "music_cache/" + entry.hash() : entry.sound()), class_3419.field_15250,
                    1f, 1f, class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 0, 0, 0, true);
            this.cached = cached;
        }
        // Cached files are not registered sounds, so the event is built here as a streamed file sound.
        @Override
        public class_1146 method_4783(class_1144 manager) {
            if (!cached) return super.method_4783(manager);
            field_5444 = new class_1111(field_5448, class_5862.method_33908(1), class_5862.method_33908(1),
                    1, class_1111.class_1112.field_5474, true, false, 16);
            class_1146 complete = new class_1146(field_5448, null);
            complete.method_4885(field_5444);
            return complete;
        }
        /**
         * Volume always combines the current Menu Music volume with this track's crossfade gain.
         */
        @Override public float method_4781() { return volume() * gain; }
        @Override public boolean method_4785() { return true; }
    }

    private MenuMusic() {}
}
