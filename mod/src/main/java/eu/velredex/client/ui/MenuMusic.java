/*
 * Plays title-screen music from MusicLibrary and crossfades when the selection changes or a track
 * nears its end. tick() drives it all: it tracks how long the current Track has played, advances
 * the saved track index when a track ends, and starts tracks through begin(), which demotes
 * current to outgoing. On each tick it pushes sine and cosine gains to both tracks through the
 * sound engine's channel handles. Selection, pause and volume come from the "menu_music" state and
 * profile and are saved asynchronously when changed; stop() clears all playback state.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.MenuSelection;
import eu.velredex.client.mixin.MenuSoundEngineAccess;
import eu.velredex.client.mixin.MenuSoundManagerAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/** Plays configured title music outside any world and crossfades between tracks. */
public final class MenuMusic {
    /**
     * Crossfade length in seconds; a track is also replaced this many seconds before its duration
     * ends.
     */
    private static final double FADE = 4.0;
    /**
     * current fades in and outgoing fades out, so at most two tracks play at once.
     */
    private static Track current, outgoing;
    /**
     * Set only by enter(); active() requires it.
     */
    private static boolean entered;
    /**
     * Seconds into the crossfade, from 0 up to FADE.
     */
    private static double transition;
    private static long previous;
    /**
     * Ticks to wait before another start attempt; set to 100 when a track never became audible.
     */
    private static int retry;

    /** Stable ids used for selection state. */
    public static List<String> selectionKeys() { return MusicLibrary.keys(); }
    /** Titles of all library entries. */
    public static List<String> titles() { return MusicLibrary.entries().stream().map(MusicLibrary.Entry::title).toList(); }

    private static MusicLibrary.Entry selected() {
        List<MusicLibrary.Entry> list = MusicLibrary.entries();
        // floorMod keeps any track index inside the list; an empty list makes it throw
        // ArithmeticException.
        return list.get(Math.floorMod(track(), list.size()));
    }

    private static final class Track {
        final MusicLibrary.Entry entry;
        final ThemeSound sound;
        double elapsed; boolean seen; int age;
        Track(MusicLibrary.Entry entry) { this.entry = entry; this.sound = new ThemeSound(entry); }
    }
    /** Marks a return to the title menu. */
    public static void enter() { entered = true; }

    public static int track() {
        // Resolves the saved index against the state; this needs a loaded config.
        return MenuSelection.current(PixoClient.config().state("menu_music"), selectionKeys(),
                PixoClient.config().profile().menuMusicTrack);
    }

    public static String title() { return selected().title(); }

    public static boolean paused() {
        return !PixoClient.on("menu_music") || PixoClient.config().profile().menuMusicPaused;
    }

    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        // Music counts as active only after enter(), outside a world, and while some screen is
        // open.
        return entered && PixoClient.on("menu_music") && mc.level == null && mc.screen != null;
    }

    /**
     * Converts the percentage option to a fraction, so 50 becomes 0.5.
     */
    private static float volume() { return (float) (PixoClient.number("menu_music", "volume") / 100.0); }

    /** Describes the playback state, including why nothing may be audible. */
    public static String status() {
        // Checked in order, so the first reason that applies is the one reported.
        if (!PixoClient.on("menu_music")) return "Music disabled";
        if (paused()) return "Paused";
        if (Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER) == 0.0F)
            return "Master volume muted";
        if (volume() == 0.0F) return "Menu Music volume muted";
        return "Now playing";
    }

    public static void toggle() {
        // When disabled, toggling switches the music on and unpauses it; otherwise it flips the
        // pause flag.
        if (!PixoClient.on("menu_music")) {
            PixoClient.config().state("menu_music").enabled = true;
            PixoClient.config().profile().menuMusicPaused = false;
        } else PixoClient.config().profile().menuMusicPaused = !PixoClient.config().profile().menuMusicPaused;
        PixoClient.saveAsync(null);
    }

    public static void skip(int direction) {
        PixoClient.config().profile().menuMusicTrack = MenuSelection.next(
                PixoClient.config().state("menu_music"), selectionKeys(), track(), direction);
        // retry is cleared so the new selection can start on the next tick.
        retry = 0;
        PixoClient.saveAsync(null);
    }

    private static void begin() {
        MusicLibrary.Entry selection = selected();
        // An unavailable selection leaves the current playback unchanged; tick() will call begin()
        // again.
        if (!MusicLibrary.available(selection)) return;
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        // An older outgoing track is stopped at once, keeping at most two in play.
        if (outgoing != null) manager.stop(outgoing.sound);
        outgoing = current;
        current = new Track(selection);
        // transition restarts at 0, so the new track starts silent (sin 0) and the previous one at
        // full gain (cos 0).
        transition = 0.0;
        manager.play(current.sound);
    }

    private static void apply(Track t, float gain, boolean pause) {
        if (t == null) return;
        t.sound.gain = gain;
        // The accessor mixins reach the engine's channel map, so the volume and pause of an
        // already-playing channel can change.
        SoundEngine engine = ((MenuSoundManagerAccess) Minecraft.getInstance().getSoundManager()).pixo$engine();
        ChannelAccess.ChannelHandle handle = (ChannelAccess.ChannelHandle) ((MenuSoundEngineAccess) engine)
                .pixo$channels().get(t.sound);
        // Without a handle only gain is stored, and getVolume() picks it up when the channel
        // starts.
        if (handle != null) handle.execute(channel -> {
            channel.setVolume(volume() * gain);
            if (pause) channel.pause(); else channel.unpause();
        });
    }

    public static void tick() {
        MusicLibrary.tick();
        Minecraft mc = Minecraft.getInstance();
        SoundManager manager = mc.getSoundManager();
        long now = System.nanoTime();
        // The first tick uses dt 0, and each delta is capped at 0.25 s.
        double dt = previous == 0L ? 0.0 : Math.min(0.25, (now - previous) / 1_000_000_000.0);
        previous = now;
        boolean pause = paused();

        if (current != null) {
            boolean live = manager.isActive(current.sound);
            current.seen |= live; current.age++;
            if (live && !pause) current.elapsed += dt;
            // The 40-tick grace period keeps a track that is slow to start from counting as ended.
            if (current.age > 40 && !live) {
                // A track that was heard and then stopped advances the index; one that was never
                // heard sets a back-off of 100 ticks.
                boolean finished = current.seen;
                manager.stop(current.sound); current = null;
                if (finished && !pause) {
                    PixoClient.config().profile().menuMusicTrack = MenuSelection.next(
                            PixoClient.config().state("menu_music"), selectionKeys(), track(), 1);
                    PixoClient.saveAsync(null);
                } else retry = 100;
            }
        }
        // Because of short-circuiting, retry counts down only while unpaused and with no overlay.
        if (!pause && mc.getOverlay() == null && retry-- <= 0 && volume() > 0.0F
                && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F) {
            // Within FADE seconds of the end, the next track is selected and started, so it fades
            // in over the last 4 s; the check below then sees a match and does nothing.
            if (current != null && current.entry.id().equals(selected().id())
                    && current.elapsed >= current.entry.duration() - FADE) {
                PixoClient.config().profile().menuMusicTrack = MenuSelection.next(
                        PixoClient.config().state("menu_music"), selectionKeys(), track(), 1);
                PixoClient.saveAsync(null); begin();
            }
            // Also starts a track after skip() or any other change of selection.
            if (current == null || !current.entry.id().equals(selected().id())) begin();
        }
        // The fade advances only once the new track has been heard and while unpaused.
        if (current != null && current.seen && !pause) transition = Math.min(FADE, transition + dt);
        // Equal-power curves: sin² + cos² = 1, so at 2 s of 4 both gains are about 0.707.
        float inGain = (float) Math.sin(transition / FADE * Math.PI / 2.0);
        float outGain = (float) Math.cos(transition / FADE * Math.PI / 2.0);
        apply(current, inGain, pause); apply(outgoing, outGain, pause);
        // The outgoing track is dropped once the fade completes or it stops by itself.
        if (outgoing != null && (transition >= FADE || !manager.isActive(outgoing.sound))) {
            manager.stop(outgoing.sound); outgoing = null;
        }
    }

    public static void stop() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        if (current != null) manager.stop(current.sound);
        if (outgoing != null) manager.stop(outgoing.sound);
        // Resetting previous makes the next tick's dt 0.
        outgoing = null; current = null; previous = 0L; transition = 0.0; retry = 0;
    }

    /** Menu music instance; cached tracks resolve directly to a streamed file. */
    private static final class ThemeSound extends SimpleSoundInstance {
        /**
         * gain multiplies the menu-music volume in getVolume() and on live channels.
         */
        volatile float gain; private final boolean cached;
        ThemeSound(MusicLibrary.Entry entry) { this(entry, MusicLibrary.cached(entry)); }
        private ThemeSound(MusicLibrary.Entry entry, boolean cached) {
            // Cached entries use the id music_cache/<hash>, others the entry's sound path; the
            // sound is non-looping, has no attenuation, and is positioned relative to the
            // listener.
            super(Identifier.fromNamespaceAndPath("velredex",
                    cached ? "music_cache/" + entry.hash() : entry.sound()),
                    SoundSource.MASTER, 1.0F, 1.0F, SoundInstance.createUnseededRandom(),
                    false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            this.cached = cached;
        }
        @Override public WeighedSoundEvents resolve(SoundManager manager) {
            // For cached tracks, this builds a single streamed FILE sound directly instead of
            // looking up a registered event.
            if (!cached) return super.resolve(manager);
            sound = new Sound(identifier, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F),
                    1, Sound.Type.FILE, true, false, 16);
            WeighedSoundEvents event = new WeighedSoundEvents(identifier, null);
            event.addSound(sound); return event;
        }
        public float getVolume() { return MenuMusic.volume() * gain; }
        /**
         * Lets the engine start the sound even though the fade-in makes its volume 0 at first.
         */
        public boolean canStartSilent() { return true; }
    }

    private MenuMusic() { }
}
