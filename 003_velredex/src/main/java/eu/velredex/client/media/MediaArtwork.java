/*
 * Passes album art, as Base64 PNG text, from the media reader thread to the render thread, and
 * keeps at most one texture under ID. update() may run on any thread and only queues a changed
 * string in PENDING. draw() takes the queued string once, releases the previous texture, and
 * checks and uploads the new image. It then draws the texture scaled to a square.
 */
package eu.velredex.client.media;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class MediaArtwork {
   private static final class_2960 ID = class_2960.method_60655("velredex", "spotify/cover");
   private static final AtomicReference<String> PENDING = new AtomicReference<>();
   private static volatile String latest = "";
   private static boolean loaded;
   private static int width;
   private static int height;

   private MediaArtwork() {
   }

   /**
    * encoded must not be null. Text over 100000 characters counts as no artwork, and a repeat of
    * latest queues nothing.
    */
   public static void update(String encoded) {
      if (encoded.length() > 100000) {
         encoded = "";
      }

      if (!encoded.equals(latest)) {
         latest = encoded;
         PENDING.set(encoded);
      }
   }

   public static boolean draw(class_332 g, int x, int y, int size) {
      // getAndSet(null) consumes the string, so a failed decode is not retried until different
      // text arrives. An empty string decodes to zero bytes, fails the length check and leaves no
      // texture.
      String encoded = PENDING.getAndSet(null);
      if (encoded != null) {
         class_1060 textures = class_310.method_1551().method_1531();
         if (loaded) {
            textures.method_4615(ID);
         }

         loaded = false;

         try {
            byte[] data = Base64.getDecoder().decode(encoded);
            // PNG signature; the IHDR width and height follow at bytes 16 and 20
            if (data.length < 24 || ByteBuffer.wrap(data).getLong() != -8552249625308161526L) {
               return false;
            }

            int w = ByteBuffer.wrap(data, 16, 4).getInt();
            int h = ByteBuffer.wrap(data, 20, 4).getInt();
            // The header size is checked before the full decode, so an image wider or taller than
            // 128 is refused without being decoded.
            if (w <= 0 || h <= 0 || w > 128 || h > 128) {
               return false;
            }

            class_1011 image = class_1011.method_49277(data);
            width = image.method_4307();
            height = image.method_4323();
            textures.method_4616(ID, new class_1043(() -> "Spotify album cover", image));
            loaded = true;
         } catch (Exception e) {
            return false;
         }
      }

      if (loaded) {
            g.method_25302(class_10799.field_56883, ID, x, y, 0.0F, 0.0F, size, size, width, height, width, height);
      }

      return loaded;
   }
}
