/*
 * Plays an emote's sound events from OGG bytes kept in memory. play stores the bytes in STREAMS
 * under the resource path that matches the event's identifier and starts a tickable sound
 * instance. stream later serves those bytes back, decoding them off the calling thread. Each
 * Playing instance builds its own sound entry, follows the emoting entity each tick, and stops
 * itself once the emote it belongs to is no longer current or visible.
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

/** OGG bytes are streamed from memory; arbitrary paths are never read. */
public final class EmoteSounds {
    /**
     * Keyed by "sounds/<identifier path>.ogg", the same path stream looks up.
     */
    private static final ConcurrentHashMap<String, byte[]> STREAMS = new ConcurrentHashMap<>();

    public static void play(Avatar entity, Emotes.Instance instance, EmoteContent.Data data, String event) {
        // An event with no sound data in this emote is ignored.
        byte[] bytes = data.sounds().get(event); if (bytes == null) return;
        // The descriptor hash in the path keeps identical event names from different emotes apart.
        Identifier id = Identifier.fromNamespaceAndPath("velredex", "emotes/" + data.descriptor().hash() + "/" + event);
        // Once 64 entries are held, the whole map is emptied before the new one is stored.
        if (STREAMS.size() >= 64) STREAMS.clear(); STREAMS.put("sounds/" + id.getPath() + ".ogg", bytes);
        Minecraft.getInstance().getSoundManager().play(new Playing(entity, instance, id));
    }
    public static CompletableFuture<AudioStream> stream(Identifier id) {
        // Null means the identifier is not an emote sound at all; a known prefix with no stored
        // bytes yields a failed future instead.
        if (!id.getNamespace().equals("velredex") || !id.getPath().startsWith("sounds/emotes/")) return null;
        byte[] bytes = STREAMS.get(id.getPath());
        if (bytes == null) return CompletableFuture.failedFuture(new IOException("Unknown emote sound"));
        // Decoding runs on the non-critical IO pool; an IOException is wrapped so the future
        // completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try { return (AudioStream) new JOrbisAudioStream(new ByteArrayInputStream(bytes)); }
            catch (IOException e) { throw new CompletionException(e); }
        }, Util.nonCriticalIoPool());
    }
    public static void clear() { STREAMS.clear(); }
    private EmoteSounds() {}

    private static final class Playing extends AbstractTickableSoundInstance {
        final Avatar entity; final String nonce;
        Playing(Avatar entity, Emotes.Instance instance, Identifier id) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            // The volume setting is divided by 100, and tick runs once here so the first position
            // is set before playback starts.
            this.entity = entity; nonce = instance.nonce(); volume = (float) PixoClient.number("emotes", "volume") / 100; tick();
        }
        @Override public WeighedSoundEvents getOrResolve(SoundManager manager) {
            // Volume, pitch and weight are fixed at 1; the sound is a streamed file, not
            // preloaded, with an attenuation distance of 16.
            sound = new Sound(identifier, ConstantFloat.of(1), ConstantFloat.of(1), 1, Sound.Type.FILE, true, false, 16);
            // The event is built here, holding only this one sound, instead of being resolved
            // through the manager.
            WeighedSoundEvents event = new WeighedSoundEvents(identifier, null); event.addSound(sound); soundEvent = event; return event;
        }
        @Override public void tick() {
            Emotes.Instance i = Emotes.instance(entity.getUUID());
            // The nonce check stops this sound as soon as the entity starts a different emote
            // instance, even one with the same emote.
            if (entity.isRemoved() || i == null || !i.nonce().equals(nonce) || !Emotes.visible(entity.getUUID()) || !PixoClient.bool("emotes", "sounds")) { stop(); return; }
            // The source follows the entity, placed one block above its position.
            x = entity.getX(); y = entity.getY() + 1; z = entity.getZ();
        }
    }
}
