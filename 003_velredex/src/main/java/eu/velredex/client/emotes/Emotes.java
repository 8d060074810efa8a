/*
 * Keeps the emote each player is playing, keyed by player UUID in ACTIVE, and drives the local
 * player's start, renewal and cancel flow. play first loads the emote content, then asks
 * AccountService to start it; both callbacks run through minecraft.execute and are dropped when
 * the epoch counter or the world has changed since the request. accept replaces other players'
 * entries from a server snapshot, while tick cancels the local emote on movement or damage, renews
 * the unbounded emote's lease, expires instances by server-adjusted time and plays sound cues.
 * Instance times are server-clock milliseconds, compared against System.currentTimeMillis() plus
 * serverOffset.
 */
package eu.velredex.client.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_11890;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5498;

/** Replicated emote state and the local play flow. */
public final class Emotes {
	/**
	 * One emote run: nonce identifies the server-side instance and is reused to renew or release
	 * it, and started/ends are server-clock milliseconds.
	 */
	public record Instance(String item, String nonce, long started, long ends) {
	}

	/** Active emote instances by player. */
	private static final Map<UUID, Instance> ACTIVE = new HashMap<>();
	/** The instance nonce for which each player's audio schedule has been recorded. */
	private static final Map<UUID, String> SOUND_INSTANCE = new HashMap<>();
	/** Animation time up to which each player's cues have been considered for the current instance. */
	private static final Map<UUID, Double> SOUND_TIME = new HashMap<>();
	/**
	 * Generation counter bumped by play and cancel; async callbacks compare their captured value
	 * with it, so results of a superseded request are ignored.
	 */
	private static long epoch;
	/**
	 * Server time minus local time, added wherever instance times are compared; a server time of
	 * 10_000 against a local 9_800 gives 200.
	 */
	private static volatile long serverOffset;
	/**
	 * Set while content loading or the start request is in flight, so a second play is refused
	 * until the callback or cancel clears it.
	 */
	private static boolean pending;
	/**
	 * World seen by the last syncWorld call; a different world triggers a full reset.
	 */
	private static Object level;
	/**
	 * Player position when the emote started, used by tick's movement check and cleared by
	 * restoreCamera.
	 */
	private static class_243 position;
	/**
	 * Camera setting to return to, and the one this class switched to; restoreCamera only switches
	 * back if the setting still equals assignedCamera, so a manual change by the player is kept.
	 */
	private static class_5498 previousCamera;
	/**
	 * Time of the last lease renewal request; renewing keeps at most one request outstanding.
	 */
	private static long renewed;
	private static boolean renewing;
	private static class_5498 assignedCamera;
	/**
	 * Health at start; tick cancels the emote on any drop below it.
	 */
	private static float health;
	/**
	 * Status text for the UI, empty when there is nothing to report.
	 */
	public static String message = "";

	/** Aligns local animation time to the server clock carried by a response. */
	public static void clock(JsonObject response) {
		// Only responses that carry serverTime update the offset.
		if (response.has("serverTime"))
			serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
	}

	public static String slot(int index) {
		return PixoClient.config().profile().emoteSlots.get(index);
	}

	public static void assign(int index, String id) {
		// Valid slots are 0 to 5; an empty id clears a slot without the usability check, a
		// non-empty one must be usable.
		if (index < 0 || index >= 6 || !id.isEmpty() && !AccountService.usable(id))
			return;
		PixoClient.config().profile().emoteSlots.set(index, id);
		PixoClient.saveAsync(null);
	}

	public static boolean open() {
		class_310 minecraft = class_310.method_1551();
		// Refused when the feature is off, field_1755 is non-null, there is no player, or
		// method_7325 is true.
		if (!PixoClient.on("emotes") || minecraft.field_1755 != null || minecraft.field_1724 == null || minecraft.field_1724.method_7325())
			return false;
		minecraft.method_1507(new EmoteWheelScreen());
		return true;
	}

	/** Loads the emote content, then asks the account service to start the emote. */
	public static void play(String item) {
		class_310 minecraft = class_310.method_1551();
		if (pending || !PixoClient.on("emotes") || minecraft.field_1724 == null || !AccountService.usable(item)) return;
		if (!AccountService.connected()) {
			notice("Connect to Velredex to use emotes");
			return;
		}
		// Ends any current emote first; cancel also bumps epoch, and the pre-increment then claims
		// a fresh generation for this request.
		cancel();
		long generation = ++epoch;
		Object world = minecraft.field_1687;
		UUID player = minecraft.field_1724.method_5667();
		// Client-chosen nonce sent with the start request, so a start that arrives after this
		// request went stale can still be released.
		String nonce = UUID.randomUUID().toString();
		pending = true;
		message = "Loading emote...";
		EmoteContent.request(item).whenComplete((data, error) -> minecraft.execute(() -> {
			// Stale if another play or cancel ran, or the world changed, while content was
			// loading.
			if (generation != epoch || minecraft.field_1687 != world) return;
			if (error != null) {
				pending = false;
				notice("Could not load this emote");
				return;
			}
			AccountService.emote(item, nonce).whenComplete((response, failure) -> minecraft.execute(() -> {
				if (generation != epoch || minecraft.field_1687 != world || minecraft.field_1724 == null || !minecraft.field_1724.method_5667().equals(player)) {
					// The server may already have started this instance, so it is released with an
					// empty item and the same nonce.
					if (failure == null) AccountService.emote("", nonce);
					return;
				}
				pending = false;
				if (failure != null) {
					notice("Emote could not be started");
					return;
				}
				// Unlike clock, this reads serverTime unconditionally from a successful start
				// response.
				serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
				Instance active = parse(response.get("emote"));
				if (active == null) return;
				ACTIVE.put(player, active);
				// Position and health are captured only after the server confirms, as the
				// baselines for tick's cancel checks.
				position = minecraft.field_1724.method_73189();
				health = minecraft.field_1724.method_6032();
				message = "";
				// Switches to field_26666 only when both self and third_person options are on and
				// method_31034 holds for the current setting, remembering the old setting.
				if (PixoClient.bool("emotes", "self") && PixoClient.bool("emotes", "third_person") && minecraft.field_1690.method_31044().method_31034()) {
					previousCamera = minecraft.field_1690.method_31044();
					assignedCamera = class_5498.field_26666;
					minecraft.field_1690.method_31043(assignedCamera);
				}
			}));
		}));
	}

	private static void notice(String text) {
		message = text;
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 != null) minecraft.field_1724.method_7353(class_2561.method_43470(text), true);
	}

	/** Cancels locally and releases the server-side instance. */
	public static void cancel() {
		epoch++;
		pending = false;
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 != null) {
			Instance old = ACTIVE.remove(minecraft.field_1724.method_5667());
			// An empty item with the old nonce releases the server-side instance.
			if (old != null) AccountService.emote("", old.nonce());
		}
		restoreCamera();
	}

	private static void restoreCamera() {
		class_310 minecraft = class_310.method_1551();
		if (previousCamera != null && minecraft.field_1690.method_31044() == assignedCamera) minecraft.field_1690.method_31043(previousCamera);
		// Cleared regardless, so a later restore cannot act on an old setting.
		assignedCamera = previousCamera = null;
		position = null;
	}

	public static Instance instance(UUID id) {
		return ACTIVE.get(id);
	}

	private static Instance parse(JsonElement json) {
		if (json == null || json.isJsonNull()) return null;
		JsonObject obj = json.getAsJsonObject();
		String id = obj.get("item").getAsString();
		String nonce = obj.get("instance").getAsString();
		long start = obj.get("started").getAsLong();
		long end = obj.get("ends").getAsLong();
		// Rejects bad ids or nonces, empty or reversed ranges, and runs longer than 60 s except
		// for infinity_dab; started 1_000 with ends 61_001 is 60_001 ms and is dropped.
		if (!id.matches("emote:[a-z0-9_]{1,64}") || !nonce.matches("[A-Za-z0-9_-]{16,64}") || end <= start
				|| !id.equals("emote:infinity_dab") && end - start > 60_000L)
			return null;
		return new Instance(id, nonce, start, end);
	}

	/** Applies a snapshot of other players' emotes, leaving the local player's entry untouched. */
	public static void accept(JsonArray players) {
		// The snapshot is parsed on the calling thread; players with no valid emote are left out
		// of next, so the merge below removes them.
		HashMap<UUID, Instance> next = new HashMap<>();
		for (JsonElement e : players) {
			JsonObject j = e.getAsJsonObject();
			Instance active = parse(j.get("emote"));
			if (active != null) next.put(UUID.fromString(j.get("uuid").getAsString()), active);
		}
		class_310.method_1551().execute(() -> {
			class_310 mc = class_310.method_1551();
			// Resetting for a new world first keeps the snapshot from being wiped right after it
			// is applied.
			syncWorld(mc);
			UUID own = mc.method_1548().method_44717();
			// The local player's entry is owned by play and tick, so only other players are
			// removed or replaced.
			ACTIVE.keySet().removeIf(id -> !id.equals(own) && !next.containsKey(id));
			next.forEach((id, emote) -> { if (!id.equals(own)) ACTIVE.put(id, emote); });
		});
	}

	/** Resets all emote state when the world changes. */
	private static void syncWorld(class_310 minecraft) {
		if (level != minecraft.field_1687) {
			// cancel runs before the clear so the local instance is still found and released on
			// the server.
			cancel();
			ACTIVE.clear();
			SOUND_INSTANCE.clear();
			SOUND_TIME.clear();
			EmoteSounds.clear();
			level = minecraft.field_1687;
		}
	}

	public static void tick() {
		class_310 minecraft = class_310.method_1551();
		syncWorld(minecraft);
		if (minecraft.field_1724 == null) return;
		// After this cancel the lookup below finds no local instance.
		if (!PixoClient.on("emotes")) cancel();
		Instance own = ACTIVE.get(minecraft.field_1724.method_5667());
		// Cancels when the item is no longer usable, method_5805 is false, health fell,
		// method_5765 or method_6128 holds, or, for any emote except infinity_dab with cancel_move
		// on, the player moved past 0.0025 by method_1025 or one of six key bindings is down.
		if (own != null && (!AccountService.usable(own.item()) || !minecraft.field_1724.method_5805() || minecraft.field_1724.method_6032() < health
				|| minecraft.field_1724.method_5765() || minecraft.field_1724.method_6128() ||
				!own.item().equals("emote:infinity_dab") && PixoClient.bool("emotes", "cancel_move") && (
				position != null && minecraft.field_1724.method_73189().method_1025(position) > 0.0025D
					|| minecraft.field_1690.field_1894.method_1434() || minecraft.field_1690.field_1881.method_1434()
					|| minecraft.field_1690.field_1913.method_1434() || minecraft.field_1690.field_1849.method_1434()
					|| minecraft.field_1690.field_1903.method_1434() || minecraft.field_1690.field_1832.method_1434()))) {
			cancel();
			own = null;
		}
		// infinity_dab has no 60 s cap, so its lease is re-sent with the same nonce every 20 s.
		if (own != null && own.item().equals("emote:infinity_dab") && !renewing && System.currentTimeMillis() - renewed > 20_000L) {
			Instance lease = own;
			renewed = System.currentTimeMillis();
			renewing = true;
			AccountService.emote(lease.item(), lease.nonce()).whenComplete((response, error) -> minecraft.execute(() -> {
				renewing = false;
				// Applied only if the very same Instance object is still active, so a cancel or
				// replacement during the request discards the reply.
				if (error == null && ACTIVE.get(minecraft.field_1724 == null ? null : minecraft.field_1724.method_5667()) == lease) {
					Instance fresh = parse(response.get("emote"));
					if (fresh != null) ACTIVE.put(minecraft.field_1724.method_5667(), fresh);
				}
			}));
		}
		// Drop instances whose server-side end time has passed.
		long now = System.currentTimeMillis() + serverOffset;
		ACTIVE.values().removeIf(inst -> inst.ends() <= now);
		// The local emote expired on its own, so the camera is switched back here.
		if (own != null && !ACTIVE.containsKey(minecraft.field_1724.method_5667())) restoreCamera();
		// Sound bookkeeping is kept only for players that still have an instance.
		SOUND_INSTANCE.keySet().retainAll(ACTIVE.keySet());
		SOUND_TIME.keySet().retainAll(ACTIVE.keySet());
		// At most 8 cues are played per tick across all players.
		int played = 0;
		for (Map.Entry<UUID, Instance> entry : ACTIVE.entrySet()) {
			class_1657 entity = minecraft.field_1687.method_18470(entry.getKey());
			// Skipped when the entity is not found, method_5858 exceeds 1024, or the viewer has
			// hidden that group.
			if (entity == null || minecraft.field_1724.method_5858(entity) > 1024.0D || !visible(entry.getKey())) continue;
			Instance active = entry.getValue();
			EmoteContent.Data data = EmoteContent.ready(active.item());
			if (data == null) continue;
			double time = elapsed(active);
			// Cues in (before, time] play. A first-seen instance already past 0.5 s starts its
			// window at the current time, so earlier cues are not replayed; otherwise -0.001
			// includes a cue at 0.0.
			double before = SOUND_TIME.getOrDefault(entry.getKey(), time > 0.5D ? time : -0.001D);
			// A new nonce for the same player restarts the window the same way.
			if (!active.nonce().equals(SOUND_INSTANCE.get(entry.getKey()))) { SOUND_INSTANCE.put(entry.getKey(), active.nonce()); before = time > 0.5D ? time : -0.001D; }
			if (PixoClient.bool("emotes", "sounds") && played < 8) for (EmoteAnimation.Cue cue : data.animation().sounds())
				if (cue.time() > before && cue.time() <= time) { EmoteSounds.play(entity, active, data, cue.effect()); if (++played >= 8) break; }
			SOUND_TIME.put(entry.getKey(), time);
		}
	}

	public static double elapsed(Instance instance) {
		// Seconds since the server-side start, clamped at 0 while the start is still in the
		// future.
		return Math.max(0.0D, (System.currentTimeMillis() + serverOffset - instance.started()) / 1000.0D);
	}

	public static boolean visible(UUID player) {
		// The local player is governed by the self option, everyone else by others.
		return PixoClient.on("emotes") && PixoClient.bool("emotes", player.equals(class_310.method_1551().method_1548().method_44717()) ? "self" : "others");
	}

	/** Copies the entity's current emote, if any, into its render state. */
	public static void extract(class_11890 entity, EmoteRenderState state) {
		// Cleared first so the state never keeps an emote from a previous frame.
		state.pixo$emote(null, 0.0D);
		Instance active = ACTIVE.get(entity.method_5667());
		if (active == null || !visible(entity.method_5667())) return;
		EmoteContent.Data data = EmoteContent.ready(active.item());
		// Checked against ends here because tick removes expired instances only once per tick.
		if (data != null && System.currentTimeMillis() + serverOffset < active.ends()) state.pixo$emote(data, elapsed(active));
	}

	private Emotes() {}
}
