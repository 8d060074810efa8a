/*
 * Holds a server-sent policy that turns off whole modules, or single boolean options of modules,
 * on this client. A Payload on CHANNEL carries raw UTF-8 JSON text. receive parses that text,
 * keeps only entries that name known modules and are set to false, replaces both denied sets and
 * then calls PixoClient.apply. The two allowed overloads check ids against those sets, and clear
 * empties them.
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

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ServerPolicy {
	public static final class_2960 CHANNEL = class_2960.method_60655("velredex", "policy_v1");
	/**
	 * Both sets are immutable and are only ever swapped as a whole, so a reader on another thread
	 * sees either the old set or the new one.
	 */
	private static volatile Set<String> denied = Set.of();
	private static volatile Set<String> options = Set.of();

	public record Payload(String json) implements class_8710 {
		@Override
		public class_8710.class_9154<Payload> method_56479() {
			return new class_8710.class_9154<>(CHANNEL);
		}
	}

	public static final class_9139<class_2540, Payload> CODEC = new class_9139<>() {
		public Payload decode(class_2540 b) {
			// Bodies over 16384 bytes are rejected before decoding, and the entire remaining
			// buffer is read as the JSON text.
			if (b.readableBytes() > 16384)
				throw new IllegalArgumentException("Policy too large");
			return new Payload(b.readCharSequence(b.readableBytes(), StandardCharsets.UTF_8).toString());
		}

		public void encode(class_2540 b, Payload p) {
			b.method_52983(p.json().getBytes(StandardCharsets.UTF_8));
		}
	};

	public static boolean allowed(String id) {
		return !denied.contains(id);
	}

	/**
	 * The lookup joins module and option with a dot: id "hud" with key "scale" checks "hud.scale".
	 */
	public static boolean allowed(String id, String key) {
		return !options.contains(id + "." + key);
	}

	public static void clear() {
		denied = Set.of();
		options = Set.of();
		// Performance.sync only runs once a config exists, so a clear that happens before the
		// config loads skips it.
		if (PixoClient.config() != null)
			Performance.sync();
	}

	public static void receive(String json) {
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			// A missing version, or any version other than 1, leaves the current policy untouched.
			// A non-numeric version throws, the outer catch swallows it, and the policy again
			// stays as it was.
			if (!root.has("version") || root.get("version").getAsInt() != 1)
				return;
			Set<String> mods = new HashSet<>();
			Set<String> opts = new HashSet<>();
			JsonObject values = root.getAsJsonObject("modules");
			// Without a modules object nothing is applied at all, even when an options object is
			// present.
			if (values == null)
				return;
			for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
				ModuleSpec spec;
				// Unknown module ids are skipped, so one bad entry does not reject the whole
				// policy.
				try { spec = Modules.get(entry.getKey()); }
				catch (NoSuchElementException ignored) { continue; }
				JsonElement value = entry.getValue();
				// Only a literal false denies a module; true, strings and numbers leave it
				// allowed. The stored value is the spec's id rather than the raw JSON key.
				if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean())
					mods.add(spec.id());
			}
			// keys have the form "<module>.<option>"; only boolean options of known modules can be denied
			JsonObject restrictions = root.getAsJsonObject("options");
			if (restrictions != null)
				for (Map.Entry<String, JsonElement> entry : restrictions.entrySet()) {
					int dot = entry.getKey().indexOf('.');
					// A key with no dot, or one that starts with a dot, is ignored. For example,
					// "hud.scale" splits into module "hud" and key "scale".
					if (dot <= 0)
						continue;
					try {
						ModuleSpec spec = Modules.get(entry.getKey().substring(0, dot));
						String key = entry.getKey().substring(dot + 1);
						if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isBoolean()
								&& !entry.getValue().getAsBoolean() && spec.options().stream()
								.anyMatch(o -> o.key().equals(key) && o.kind().equals("boolean")))
							opts.add(entry.getKey());
					} catch (NoSuchElementException ignored) {
					}
				}
			// The sets are replaced only after everything has parsed, so an exception part-way
			// through keeps the previous policy in force.
			denied = Set.copyOf(mods);
			options = Set.copyOf(opts);
			PixoClient.apply();
		} catch (RuntimeException ignored) {
		}
	}

	private ServerPolicy() {
	}
}
