/*
 * Plays emote sound clips held as OGG bytes in memory. play stores the clip bytes under the
 * resource path its identifier will resolve to, then starts a tickable sound. stream turns that
 * path back into a decoded audio stream on the I/O pool. Each sound follows its entity and stops
 * itself once the emote instance that started it is no longer current.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.PixoClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.Avatar;

public final class EmoteSounds {
   /**
    * Keyed by resource path, such as "sounds/emotes/HASH/KEY.ogg"; written by play and read by
    * stream from the decode pool.
    */
   private static final ConcurrentHashMap<String, byte[]> STREAMS = new ConcurrentHashMap<>();

   public static void play(Avatar entity, Emotes.Instance instance, EmoteContent.Data data, String key) {
      byte[] sound = (byte[])data.sounds().get(key);
      if (sound != null) {
         Identifier id = Identifier.fromNamespaceAndPath("velredex", "emotes/" + data.descriptor().hash() + "/" + key);
         // The cache is bounded by dropping every entry once 64 are stored.
         if (STREAMS.size() >= 64) {
            STREAMS.clear();
         }

         STREAMS.put("sounds/" + id.getPath() + ".ogg", sound);
         Minecraft.getInstance().getSoundManager().play(new Playing(entity, instance, id));
      }
   }

   public static CompletableFuture<AudioStream> stream(Identifier id) {
      // Returns null for identifiers outside this namespace and prefix; a matching path with no
      // stored bytes gives a failed future instead.
      if (id.getNamespace().equals("velredex") && id.getPath().startsWith("sounds/emotes/")) {
         byte[] data = (byte[])STREAMS.get(id.getPath());
         return data == null ? CompletableFuture.failedFuture(new IOException("Unknown emote sound")) : CompletableFuture.supplyAsync(() -> {
            try {
               return new JOrbisAudioStream(new ByteArrayInputStream(data));
            } catch (IOException e) {
               // The checked decode error is rethrown unchecked so that it completes the future
               // exceptionally.
               throw new CompletionException(e);
            }
         }, Util.nonCriticalIoPool());
      } else {
         return null;
      }
   }

   public static void clear() {
      STREAMS.clear();
   }

   private EmoteSounds() {
   }

   private static final class Playing extends AbstractTickableSoundInstance {
      final Avatar entity;
      final String nonce;

      Playing(Avatar entity, Emotes.Instance instance, Identifier id) {
         super(SoundEvent.createVariableRangeEvent(id), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
         this.entity = entity;
         // The nonce ties the sound to the instance that started it, so a restarted emote on the
         // same entity stops the old sound.
         this.nonce = instance.nonce();
         // The setting is a percentage, so 100 gives full volume.
         this.volume = (float)PixoClient.number("emotes", "volume") / 100.0F;
         // Ticked once here so the first position is set before playback starts.
         this.tick();
      }

      public WeighedSoundEvents resolve(SoundManager sounds) {
         // The Sound and its one-entry event are built here from the identifier rather than looked
         // up.
         this.sound = new Sound(this.identifier, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, true, false, 16);
         WeighedSoundEvents event = new WeighedSoundEvents(this.identifier, (String)null);
         event.addSound(this.sound);
         return event;
      }

      public void tick() {
         Emotes.Instance current = Emotes.instance(this.entity.getUUID());
         // Stops when the entity is removed, the current instance is missing or different, emotes
         // are hidden, or sounds are turned off; otherwise the sound tracks the entity one block
         // above its feet.
         if (!this.entity.isRemoved() && current != null && current.nonce().equals(this.nonce) && Emotes.visible(this.entity.getUUID()) && PixoClient.bool("emotes", "sounds")) {
            this.x = this.entity.getX();
            this.y = this.entity.getY() + 1.0D;
            this.z = this.entity.getZ();
         } else {
            this.stop();
         }
      }
   }
}
