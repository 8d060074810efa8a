/*
 * Turns UI events into short sounds through one shared UiSoundQueue. Each public method queues a
 * cue only while the profile's uiSounds setting is on. endFrame takes at most one cue, passing in
 * the current enabled flag and the time. It then plays that cue with a sound event, pitch and
 * volume chosen for it.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

public final class UiSounds
{
    private static final UiSoundQueue QUEUE = new UiSoundQueue();

    private static boolean enabled()
    {
        final ClientConfig config = PixoClient.config();
        // A missing config counts as disabled.
        return config != null && config.profile().uiSounds;
    }

    private static void request(final UiSoundQueue.Cue cue)
    {
        if (enabled()) QUEUE.request(cue);
    }

    public static void click() { request(UiSoundQueue.Cue.CLICK); }
    public static void drop() { request(UiSoundQueue.Cue.DROP); }
    public static void tab() { request(UiSoundQueue.Cue.TAB); }
    public static void open() { request(UiSoundQueue.Cue.OPEN); }
    public static void close() { request(UiSoundQueue.Cue.CLOSE); }
    public static void ready() { request(UiSoundQueue.Cue.READY); }

    public static void toggle(final boolean on)
    {
        request(on ? UiSoundQueue.Cue.TOGGLE_ON : UiSoundQueue.Cue.TOGGLE_OFF);
    }

    public static void endFrame()
    {
        final UiSoundQueue.Cue cue = QUEUE.take(enabled(), System.nanoTime());
        if (cue == null) return;
        final class_3414 event = switch (cue)
        {
            // OPEN and READY share one event and CLOSE has its own; every other cue uses
            // field_15015.comp_349().
            case OPEN, READY -> class_3417.field_14561;
            case CLOSE -> class_3417.field_14641;
            default -> class_3417.field_15015.comp_349();
        };
        // This switch has no default, so a new Cue constant will not compile until it gets a pitch
        // here.
        final float pitch = switch (cue)
        {
            case OPEN, CLOSE -> 1.6f;
            case READY -> 1.2f;
            case CLICK -> 1.15f;
            case DROP -> 0.9f;
            case TAB -> 1.35f;
            case TOGGLE_ON -> 1.3f;
            case TOGGLE_OFF -> 0.85f;
        };
        // Opening, ready and closing cues play at 0.12, drop and tab at 0.1, and click and both
        // toggles at 0.16.
        final float volume = switch (cue)
        {
            case OPEN, READY, CLOSE -> 0.12f;
            case DROP, TAB -> 0.1f;
            default -> 0.16f;
        };
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, volume));
    }

    private UiSounds()
    {
    }
}
