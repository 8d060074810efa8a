/*
 * Lays out the media widget in a fixed 184 by 36 area and turns clicks on its buttons into
 * SpotifyMedia commands. Every call reads the current MediaSnapshot, so the content follows
 * whatever the reader thread last published. render() places right-aligned title and artist text
 * with optional artwork on the right. It can also add control buttons on the left and a progress
 * bar on the bottom row. mouse() maps a click back into that same layout through HudRenderer
 * bounds, so button positions in both methods must stay equal.
 */
package eu.velredex.client.media;

import eu.velredex.client.PixoClient;
import eu.velredex.client.hud.HudRenderer;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiSounds;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;

public final class SpotifyHud {
   private SpotifyHud() {
   }

   public static int width() {
      return 184;
   }

   public static int height() {
      return 36;
   }

   /**
    * A row is visible when its toggle is on and its "_when" setting is not "Never". It also needs
    * one of these: preview is set, the setting is "Always", or the current field_1755 is a
    * class_408.
    */
   private static boolean show(String name, boolean preview) {
      String when = PixoClient.text("spotify", name + "_when");
      return PixoClient.bool("spotify", name) && !when.equals("Never") && (preview || when.equals("Always") || class_310.method_1551().field_1755 instanceof class_408);
   }

   public static boolean expanded(boolean preview) {
      return show("controls", preview) || show("progress", preview);
   }

   public static java.util.List<String> lines(boolean preview) {
      MediaSnapshot snapshot = SpotifyMedia.snapshot();
      // Returns no lines only outside preview, with auto_hide on and nothing active. Otherwise it
      // returns one line: the title, or "Spotify".
      return !preview && PixoClient.bool("spotify", "auto_hide") && !snapshot.active() ? List.of() : List.of(snapshot.active() ? snapshot.title() : "Spotify");
   }

   public static void render(class_332 g, boolean preview) {
      class_310 client = class_310.method_1551();
      MediaSnapshot snapshot = SpotifyMedia.snapshot();
      class_327 font = client.field_1772;
      int color = PixelStyle.color(PixoClient.text("spotify", "color"));
      boolean shadow = PixoClient.bool("spotify", "shadow");
      boolean controls = show("controls", preview);
      boolean progress = show("progress", preview);
      boolean artwork = PixoClient.bool("spotify", "artwork");
      // right is where the text ends. 146 leaves room for the 32-pixel art drawn at 150, and 180
      // is the plain margin. textStart 61 clears the three buttons, which end at 55.
      int right = artwork ? 146 : 180;
      int textStart = controls ? 61 : 5;
      String title = snapshot.active() ? snapshot.title() : "Spotify";
      String artist = snapshot.active() ? snapshot.artist() : (preview ? "Track · Artist" : snapshot.message());
      title = TextCache.trim(font, title, right - textStart);
      artist = TextCache.trim(font, artist, right - textStart);
      g.method_51433(font, title, right - font.method_1727(title), progress ? 3 : 7, color, shadow);
      g.method_51433(font, artist, right - font.method_1727(artist), progress ? 14 : 19, color, shadow);
      // When artwork is wanted but MediaArtwork has no texture, a fallback icon takes its place.
      if (artwork && !MediaArtwork.draw(g, 150, 2, 32)) {
         PixelStyle.icon(g, "menu_music", 158, 10, 2, -1);
      }

      if (controls) {
         String[] icons = new String[]{"previous", snapshot.playing() ? "pause" : "play", "next"};
         String[] actions = new String[]{"previous", "toggle", "next"};

         for (int i = 0; i < 3; i++) {
            // Buttons are 16 wide at x 3, 21 and 39. mouse() uses the same positions, so change
            // both together.
            int x = 3 + i * 18;
            boolean enabled = preview || snapshot.supports(actions[i]);
            if (!enabled) {
               g.method_25294(x, 6, x + 16, 22, 858993459);
            }

            PixelStyle.icon(g, icons[i], x, 6, 2, -1);
         }
      }

      if (progress) {
         // Example: position 30000 of 120000 gives 0.25, and with left 30 and ending 130 the fill
         // ends at 55.
         double fraction = snapshot.duration() > 0L ? (double)snapshot.positionNow() / (double)snapshot.duration() : (preview ? 0.38 : 0.0);
         String first = time(snapshot.positionNow());
         String second = time(snapshot.duration());
         int left = 5 + font.method_1727(first) + 4;
         int ending = right - font.method_1727(second) - 4;
         g.method_51433(font, first, 4, 27, color, false);
         g.method_51433(font, second, right - font.method_1727(second), 27, color, false);
         g.method_25294(left, 28, ending, 33, -2141430692);
         g.method_25294(left, 28, left + (int)Math.round((double)(ending - left) * fraction), 33, -13121671);
      }
   }

   public static boolean mouse(double x, double y, int button, int action) {
      class_310 client = class_310.method_1551();
      // Reacts only to action 1 with button 0, while the screen is a class_408 and the controls
      // row would show outside preview.
      if (action == 1 && button == 0 && client.field_1755 instanceof class_408 && PixoClient.on("spotify") && show("controls", false)) {
         for (HudRenderer.Bounds bounds : HudRenderer.bounds()) {
            if (bounds.id().equals("spotify") && bounds.contains(x, y)) {
               // Scales the click into widget units using the drawn bounds. Bounds at x 100 with w
               // 368 map x 150 to 25, which falls inside the middle button (21 to 37).
               double local = (x - (double)bounds.x()) * (double)width() / (double)bounds.w();
               double vertical = (y - (double)bounds.y()) * (double)height() / (double)bounds.h();
               // A click outside the button rows 5 to 24 returns false at once, without checking
               // any further bounds.
               if (vertical < 5.0 || vertical >= 24.0) {
                  return false;
               }

               String[] actions = new String[]{"previous", "toggle", "next"};

               for (int i = 0; i < 3; i++) {
                  int left = 3 + i * 18;
                  if (local >= (double)left && local < (double)(left + 16)) {
                     // A hit returns true even when the command is refused, such as during the
                     // cooldown, so the click is still consumed. The sound plays only when the
                     // command is sent.
                     if (SpotifyMedia.command(actions[i])) {
                        UiSounds.click();
                     }

                     return true;
                  }
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Formats milliseconds as minutes:seconds with no hour field. 65000 gives 1:05 and 3725000
    * gives 62:05, and negative values show 0:00.
    */
   static String time(long value) {
      long seconds = Math.max(0L, value / 1000L);
      return seconds / 60L + ":" + (seconds % 60L < 10L ? "0" : "") + seconds % 60L;
   }
}
