/*
 * Shows a full screen with the current track and previous, play/pause and next buttons that send
 * SpotifyMedia commands, plus a Back button to the parent screen. On every method_25393 call,
 * update() copies the button enabled states and the toggle label from the latest snapshot.
 */
package eu.velredex.client.media;

import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelButton;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SpotifyScreen extends class_437 {
   private final class_437 parent;
   private PixelButton previous;
   private PixelButton toggle;
   private PixelButton next;

   public SpotifyScreen(class_437 parent) {
      super(class_2561.method_43470("Spotify"));
      this.parent = parent;
   }

   public boolean method_25421() {
      return false;
   }

   protected void method_25426() {
      // The three buttons span 220 pixels centred on the screen: 66, 74 and 66 wide with 7-pixel
      // gaps. Back fills the same width one row below.
      int x = this.field_22789 / 2 - 110;
      int y = this.field_22790 / 2 + 8;
      this.previous = this.method_37063(new PixelButton(x, y, 66, 22, "Previous", false, () -> SpotifyMedia.command("previous")));
      this.toggle = this.method_37063(new PixelButton(x + 73, y, 74, 22, "Play", true, () -> SpotifyMedia.command("toggle")));
      this.next = this.method_37063(new PixelButton(x + 154, y, 66, 22, "Next", false, () -> SpotifyMedia.command("next")));
      this.method_37063(new PixelButton(x, y + 32, 220, 22, "Back", false, this::method_25419));
      // update() must come after the buttons are created, since it writes to all three fields.
      this.update();
   }

   private void update() {
      MediaSnapshot snapshot = SpotifyMedia.snapshot();
      // Each button's field_22763 follows snapshot.supports for its own action.
      this.previous.field_22763 = snapshot.supports("previous");
      this.toggle.field_22763 = snapshot.supports("toggle");
      this.next.field_22763 = snapshot.supports("next");
      this.toggle.method_25355(class_2561.method_43470(snapshot.playing() ? "Pause" : "Play"));
   }

   public void method_25393() {
      this.update();
   }

   public void method_25394(class_332 g, int mx, int my, float delta) {
      UiTheme.sync();
      MenuEffects.blur(g, delta);
      int x = this.field_22789 / 2 - 122;
      int y = this.field_22790 / 2 - 61;
      // The offset box is drawn first, so the panel covers it and leaves an edge visible to the
      // right and below.
      PixelStyle.box(g, x + 3, y + 4, 244, 133, 1610612736, 1610612736);
      PixelStyle.box(g, x, y, 244, 133, PixelStyle.PANEL, PixelStyle.LINE);
      MediaSnapshot snapshot = SpotifyMedia.snapshot();
      g.method_25300(this.field_22793, "Spotify", this.field_22789 / 2, y + 10, PixelStyle.WHITE);
      // Without an active track, the snapshot message replaces the title and a fixed line replaces
      // the artist. Both are trimmed to 222 to fit inside the 244-wide panel.
      g.method_25300(this.field_22793, TextCache.trim(this.field_22793, snapshot.active() ? snapshot.title() : snapshot.message(), 222), this.field_22789 / 2, y + 29, PixelStyle.WHITE);
      g.method_25300(this.field_22793, TextCache.trim(this.field_22793, snapshot.active() ? snapshot.artist() : "Windows desktop app", 222), this.field_22789 / 2, y + 42, PixelStyle.MUTED);
      // super.method_25394 runs last, so the buttons are drawn over the panel.
      super.method_25394(g, mx, my, delta);
   }

   public void method_25419() {
      // Returns to the screen given at construction.
      this.field_22787.method_1507(this.parent);
   }
}
