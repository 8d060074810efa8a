/*
 * Queues UI sound cues when the profile enables UI sounds. endFrame, called once per frame, takes
 * at most one cue from the shared queue and plays it through the game's sound manager. Each cue
 * has its own sound, pitch and volume. Open and ready use the toast-in sound, close uses
 * toast-out, and every other cue uses a pitched button click.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class UiSounds {
  private static final UiSoundQueue QUEUE = new UiSoundQueue();

  private static boolean enabled() {
    ClientConfig config = PixoClient.config();
    // A missing config counts as disabled.
    return config != null && config.profile().uiSounds;
  }

  private static void request(UiSoundQueue.Cue cue) {
    if (enabled()) QUEUE.request(cue);
  }

  public static void click() {
    request(UiSoundQueue.Cue.CLICK);
  }

  public static void drop() {
    request(UiSoundQueue.Cue.DROP);
  }

  public static void tab() {
    request(UiSoundQueue.Cue.TAB);
  }

  public static void open() {
    request(UiSoundQueue.Cue.OPEN);
  }

  public static void close() {
    request(UiSoundQueue.Cue.CLOSE);
  }

  public static void ready() {
    request(UiSoundQueue.Cue.READY);
  }

  public static void toggle(boolean on) {
    request(on ? UiSoundQueue.Cue.TOGGLE_ON : UiSoundQueue.Cue.TOGGLE_OFF);
  }

  public static void endFrame() {
    // Enabled is checked again here, so turning sounds off after a request and before the frame
    // ends plays nothing.
    UiSoundQueue.Cue cue = QUEUE.take(enabled(), System.nanoTime());
    if (cue == null) return;
    SoundEvent sound =
        switch (cue) {
          case OPEN, READY -> SoundEvents.UI_TOAST_IN;
          case CLOSE -> SoundEvents.UI_TOAST_OUT;
          // The button click constant is unwrapped with value() to get a SoundEvent.
          default -> SoundEvents.UI_BUTTON_CLICK.value();
        };
    float pitch =
        switch (cue) {
          // Every cue is listed, so this switch needs no default.
          case CLICK -> 1.15f;
          case DROP -> 0.90f;
          case TAB -> 1.35f;
          case TOGGLE_ON -> 1.30f;
          case TOGGLE_OFF -> 0.85f;
          case OPEN, CLOSE -> 1.60f;
          case READY -> 1.20f;
        };
    float volume =
        switch (cue) {
          case OPEN, READY, CLOSE -> 0.12f;
          case DROP, TAB -> 0.10f;
          default -> 0.16f;
        };
    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
  }

  private UiSounds() {}
}
