/*
 * Holds the server's restrictions on client modules and their boolean options, which arrive as a
 * JSON payload on a custom channel. The codec turns the raw UTF-8 bytes into a Payload string.
 * receive parses that string into two immutable sets, and the allowed checks read those sets. Each
 * set is volatile and replaced whole rather than changed in place. clear resets both sets to
 * empty, which allows everything.
 */
package eu.velredex.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;
import eu.velredex.client.performance.Performance;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ServerPolicy {
    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("velredex", "policy_v1");
    /**
     * Module ids the server set to false; an empty set means every module is allowed.
     */
    private static volatile Set<String> denied = Set.of();
    /**
     * Option keys stored in the module.option form exactly as the server sent them.
     */
    private static volatile Set<String> options = Set.of();

    public record Payload(String json) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            return new Type<>(CHANNEL);
        }
    }

    public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = new StreamCodec<>() {
        @Override
        public Payload decode(FriendlyByteBuf buffer) {
            // The whole remaining buffer is the JSON text, with no length prefix, which is why
            // encode writes only the raw bytes; anything above 16384 bytes is rejected before it
            // is read.
            if (buffer.readableBytes() > 16384) {
                throw new IllegalArgumentException("Policy too large");
            }
            return new Payload(buffer.readCharSequence(buffer.readableBytes(), StandardCharsets.UTF_8).toString());
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Payload payload) {
            buffer.writeBytes(payload.json().getBytes(StandardCharsets.UTF_8));
        }
    };

    public static boolean allowed(String module) {
        return !denied.contains(module);
    }

    public static boolean allowed(String module, String option) {
        // The lookup key is built the way receive stores it, for example module "zoom" and option
        // "smooth" check "zoom.smooth".
        return !options.contains(module + "." + option);
    }

    public static void clear() {
        denied = Set.of();
        options = Set.of();
        if (PixoClient.config() != null) {
            Performance.sync();
        }
    }

    public static void receive(String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // A version other than 1, or a missing modules object, returns early and leaves the
            // current policy in place, so a policy with only options is ignored.
            if (!obj.has("version") || obj.get("version").getAsInt() != 1) {
                return;
            }
            Set<String> modules = new HashSet<>();
            Set<String> restricted = new HashSet<>();
            JsonObject values = obj.getAsJsonObject("modules");
            if (values == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                ModuleSpec module;
                try {
                    // Unknown module names are skipped, and only an explicit JSON false denies a
                    // module; true, null or a string leaves it allowed.
                    module = Modules.get(entry.getKey());
                } catch (NoSuchElementException ignored) {
                    continue;
                }
                var value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean()) {
                    modules.add(module.id());
                }
            }
            JsonObject optionValues = obj.getAsJsonObject("options");
            if (optionValues != null) {
                for (Map.Entry<String, JsonElement> entry : optionValues.entrySet()) {
                    // Keys are split at the first dot, so "zoom.smooth" gives module "zoom" and
                    // key "smooth", while ".x" or a key with no dot is skipped.
                    int dot = entry.getKey().indexOf('.');
                    if (dot <= 0) {
                        continue;
                    }
                    try {
                        ModuleSpec module = Modules.get(entry.getKey().substring(0, dot));
                        String key = entry.getKey().substring(dot + 1);
                        // Only a false value for an option the module declares with kind "boolean"
                        // is recorded, and it keeps the original key.
                        if (entry.getValue().isJsonPrimitive()
                                && entry.getValue().getAsJsonPrimitive().isBoolean()
                                && !entry.getValue().getAsBoolean()
                                && module.options().stream().anyMatch(o -> o.key().equals(key)
                                && o.kind().equals("boolean"))) {
                            restricted.add(entry.getKey());
                        }
                    } catch (NoSuchElementException ignored) {
                    }
                }
            }
            // The sets are published only after both loops finish, so any runtime error, such as
            // malformed JSON or a wrong value type, is swallowed and keeps the previous policy.
            denied = Set.copyOf(modules);
            options = Set.copyOf(restricted);
            PixoClient.apply();
        } catch (RuntimeException ignored) {
        }
    }

    private ServerPolicy() {
    }
}
