/*
 * Plays emote sound events as positional sounds fed from bytes held in memory. play stores an
 * event's bytes under a path built from the emote hash and event name, then queues a sound with
 * the matching id. stream later maps that id back to the bytes and builds the audio stream on a
 * background executor. Each playing sound follows its entity every tick and stops when the entity
 * is removed, its emote run's nonce changes, it is hidden, or emote sounds are switched off.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.PixoClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1101;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_11890;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_5862;

public final class EmoteSounds {
    /**
     * Keyed by the resource path that stream receives, such as sounds/emotes/<hash>/<event>.ogg;
     * it is filled by play and read from stream's async task.
     */
    private static final ConcurrentHashMap<String, byte[]> STREAMS = new ConcurrentHashMap<>();

    public static void play(class_11890 entity, Emotes.Instance instance, EmoteContent.Data data, String event) {
        byte[] bytes = data.sounds().get(event); if (bytes == null) return;
        class_2960 id = class_2960.method_60655("velredex", "emotes/" + data.descriptor().hash() + "/" + event);
        // At 64 entries the whole map is emptied before the new entry is added, which keeps its
        // size bounded.
        if (STREAMS.size() >= 64) STREAMS.clear();
        STREAMS.put("sounds/" + id.method_12832() + ".ogg", bytes);
        class_310.method_1551().method_1483().method_4873(new Playing(entity, instance, id));
    }

    public static CompletableFuture<class_4234> stream(class_2960 id) {
        // Returns null for ids outside the velredex sounds/emotes/ path; a matching id with no
        // stored bytes gives a failed future instead.
        if (!id.method_12836().equals("velredex") || !id.method_12832().startsWith("sounds/emotes/")) return null;
        byte[] bytes = STREAMS.get(id.method_12832());
        return bytes == null ? CompletableFuture.failedFuture(new IOException("Unknown emote sound"))
                : CompletableFuture.supplyAsync(() -> {
            // The checked IOException is wrapped so the future completes exceptionally.
            try { return new class_4228(new ByteArrayInputStream(bytes)); }
            catch (IOException error) { throw new CompletionException(error); }
        }, class_156.method_55473());
    }

    public static void clear() { STREAMS.clear(); }

    private static final class Playing extends class_1101 {
        final class_11890 entity; final String nonce;

        Playing(class_11890 entity, Emotes.Instance instance, class_2960 id) {
            // Volume is the emotes volume setting read as a percent (50 gives 0.5). The tick
            // method runs once here so the position is set, or the sound stopped, before it first
            // plays.
            super(class_3414.method_47908(id), class_3419.field_15248, class_1113.method_43221());
            // The nonce ties this sound to one emote run; once the entity's active instance has a
            // different nonce, the tick stops it.
            this.entity = entity; nonce = instance.nonce();
            field_5442 = (float) PixoClient.number("emotes", "volume") / 100f; method_16896();
        }

        @Override public class_1146 method_4783(class_1144 loader) {
            // The loader is not consulted; the entry is built directly from this sound's own id
            // with fixed values.
            field_5444 = new class_1111(field_5448, class_5862.method_33908(1.0F), class_5862.method_33908(1.0F), 1, class_1111.class_1112.field_5474, true, false, 16);
            class_1146 result = new class_1146(field_5448, null); result.method_4885(field_5444); return result;
        }

        @Override public void method_16896() {
            var active = Emotes.instance(entity.method_5667());
            if (entity.method_31481() || active == null || !active.nonce().equals(nonce) || !Emotes.visible(entity.method_5667()) || !PixoClient.bool("emotes", "sounds")) { method_24876(); return; }
            // The source follows the entity each tick, placed 1 above its Y coordinate.
            field_5439 = entity.method_23317(); field_5450 = entity.method_23318() + 1; field_5449 = entity.method_23321();
        }
    }

    private EmoteSounds() {}
}
