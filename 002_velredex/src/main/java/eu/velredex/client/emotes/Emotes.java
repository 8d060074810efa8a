/*
 * Tracks which players are playing which emote and keeps the local player's emote in step with the
 * server. `play` loads the emote's content, asks `AccountService` to start it and then records the
 * returned `Instance` in `ACTIVE`. `accept` replaces every other player's entry from a server
 * list. `tick` runs once per client tick: it cancels the local emote on movement or damage, renews
 * the one long-running emote, drops expired entries by server time and fires sound cues. `extract`
 * hands the current animation and its elapsed time to a player's render state. All of this state
 * is static and is mutated inside callbacks that run through `client.execute`.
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

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Emote registry, server synchronization, cancellation, and animatable state extraction. */
public final class Emotes {
    /**
     * One running emote: `started` and `ends` are server-clock milliseconds, and `nonce`
     * identifies this run to the server so it can be stopped or renewed.
     */
    public record Instance(String item, String nonce, long started, long ends) {}

    /**
     * Running emotes keyed by player UUID. The local player's entry is written only by `play` and
     * renewal, while other players' entries come from `accept`.
     */
    private static final Map<UUID, Instance> ACTIVE = new HashMap<>();
    /**
     * Nonce of the run whose sound cues were last checked for each player, so a new run restarts
     * its cue timing.
     */
    private static final Map<UUID, String> SOUND_INSTANCE = new HashMap<>();
    /**
     * Elapsed seconds at which each player's cues were last checked; the next tick fires cues in
     * the window after this value.
     */
    private static final Map<UUID, Double> SOUND_TIME = new HashMap<>();
    /**
     * Generation counter raised by every `play` and `cancel`. Async callbacks compare their
     * captured value against it and drop their result once it has moved on.
     */
    private static long epoch;
    /**
     * Server time minus local time in milliseconds; adding it to `System.currentTimeMillis()`
     * gives server time.
     */
    private static volatile long serverOffset;
    /**
     * True while a `play` request is in flight; further `play` calls are ignored until it resolves
     * or is cancelled.
     */
    private static boolean pending;
    /**
     * World seen on the last `syncWorld` call; a different world clears all emote state.
     */
    private static Object level;
    /**
     * Where the local player stood when their emote began, used by the movement cancel check.
     */
    private static Vec3 position;
    /**
     * Camera mode from before `play` forced third person, restored when the emote ends.
     */
    private static CameraType previousCamera;
    private static CameraType assignedCamera;
    /**
     * Local time of the last renewal request for the long-running emote.
     */
    private static long renewed;
    private static boolean renewing;
    /**
     * Health when the local emote began; any drop below it cancels the emote.
     */
    private static float health;
    public static String message = "";

    public static void clock(JsonObject response) {
        if (response.has("serverTime")) {
            // Example: a server time of 10500 against a local 10000 gives an offset of 500.
            serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
        }
    }

    public static String slot(int index) {
        return PixoClient.config().profile().emoteSlots.get(index);
    }

    public static void assign(int index, String id) {
        // Six slots exist. An empty id clears a slot, and any other id must pass
        // `AccountService.usable`.
        if (index < 0 || index >= 6 || !(id.isEmpty() || AccountService.usable(id))) return;
        PixoClient.config().profile().emoteSlots.set(index, id);
        PixoClient.saveAsync(null);
    }

    public static boolean open() {
        Minecraft client = Minecraft.getInstance();
        // The wheel opens only with emotes enabled, no other screen shown and a living,
        // non-spectator player.
        if (!PixoClient.on("emotes") || client.gui.screen() != null || client.player == null || client.player.isSpectator()) return false;
        client.gui.setScreen(new EmoteWheelScreen());
        return true;
    }

    public static void play(String item) {
        Minecraft client = Minecraft.getInstance();
        if (pending || !PixoClient.on("emotes") || client.player == null || !AccountService.usable(item)) return;
        if (!AccountService.connected()) { notice("Connect to Velredex to use emotes"); return; }
        // Stops any emote the player is already playing; this also raises `epoch` before the new
        // generation is taken.
        cancel();
        long generation = ++epoch;
        Object levelAtStart = client.level;
        UUID player = client.player.getUUID();
        String nonce = UUID.randomUUID().toString();
        pending = true;
        message = "Loading emote...";
        EmoteContent.request(item).whenComplete((content, loadError) -> client.execute(() -> {
            // A newer `play` or `cancel`, or a world change, makes this load stale, so it is
            // dropped.
            if (generation != epoch || client.level != levelAtStart) return;
            if (loadError != null) { pending = false; notice("Could not load this emote"); return; }
            AccountService.emote(item, nonce).whenComplete((response, error) -> client.execute(() -> {
                if (generation != epoch || client.level != levelAtStart || client.player == null
                        || !client.player.getUUID().equals(player)) {
                    // The server accepted a start that is no longer wanted, so it is told to stop
                    // that run with an empty item and the same nonce.
                    if (error == null) AccountService.emote("", nonce);
                    return;
                }
                pending = false;
                if (error != null) { notice("Emote could not be started"); return; }
                // The start response refreshes the clock offset, the same way `clock` does.
                serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
                Instance emote = parse(response.get("emote"));
                if (emote == null) return;
                ACTIVE.put(player, emote);
                position = client.player.position();
                health = client.player.getHealth();
                message = "";
                // Third person is forced only when the player sees their own emote, has enabled it
                // and is in first person. Both camera modes are remembered so `restoreCamera` can
                // tell whether the player switched since.
                if (PixoClient.bool("emotes", "self") && PixoClient.bool("emotes", "third_person") && client.options.getCameraType().isFirstPerson()) {
                    previousCamera = client.options.getCameraType();
                    assignedCamera = CameraType.THIRD_PERSON_FRONT;
                    client.options.setCameraType(assignedCamera);
                }
            }));
        }));
    }

    private static void notice(String text) {
        message = text;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) client.gui.hud.setOverlayMessage(Component.literal(text), true);
    }

    public static void cancel() {
        // Raising the generation makes any in-flight `play` callback discard its result.
        ++epoch;
        pending = false;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            Instance removed = ACTIVE.remove(client.player.getUUID());
            if (removed != null) AccountService.emote("", removed.nonce());
        }
        restoreCamera();
    }

    private static void restoreCamera() {
        Minecraft client = Minecraft.getInstance();
        // The old mode is put back only if the camera is still the one this class set, so a mode
        // the player picked in the meantime is kept.
        if (previousCamera != null && client.options.getCameraType() == assignedCamera) client.options.setCameraType(previousCamera);
        assignedCamera = null;
        previousCamera = null;
        position = null;
    }

    public static Instance instance(UUID player) { return ACTIVE.get(player); }

    private static Instance parse(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        JsonObject object = value.getAsJsonObject();
        String item = object.get("item").getAsString();
        String nonce = object.get("instance").getAsString();
        long started = object.get("started").getAsLong(), ends = object.get("ends").getAsLong();
        // Rejects malformed ids and nonces, empty or reversed time spans, and runs longer than 60
        // s unless the item is `emote:infinity_dab`. Example: started 1000 and ends 62000 is 61000
        // ms, so it is refused.
        if (!item.matches("emote:[a-z0-9_]{1,64}") || !nonce.matches("[A-Za-z0-9_-]{16,64}")
                || ends <= started || (!item.equals("emote:infinity_dab") && ends - started > 60000L)) return null;
        return new Instance(item, nonce, started, ends);
    }

    public static void accept(JsonArray emotes) {
        // Entries are parsed on the calling thread; invalid ones are skipped, and the map is
        // applied later on the client thread.
        Map<UUID, Instance> next = new HashMap<>();
        for (JsonElement element : emotes) {
            JsonObject object = element.getAsJsonObject();
            Instance instance = parse(object.get("emote"));
            if (instance != null) next.put(UUID.fromString(object.get("uuid").getAsString()), instance);
        }
        Minecraft.getInstance().execute(() -> {
            Minecraft client = Minecraft.getInstance();
            syncWorld(client);
            UUID self = client.getUser().getProfileId();
            // Other players missing from the new list are removed. The local player's entry is
            // never touched here, because `play` owns it.
            ACTIVE.keySet().removeIf(player -> !player.equals(self) && !next.containsKey(player));
            next.forEach((player, instance) -> {
                if (!player.equals(self)) ACTIVE.put(player, instance);
            });
        });
    }

    private static void syncWorld(Minecraft client) {
        // A new world invalidates all players, nonces and sounds, so everything is cleared,
        // including the local emote.
        if (level != client.level) {
            cancel();
            ACTIVE.clear();
            SOUND_INSTANCE.clear();
            SOUND_TIME.clear();
            EmoteSounds.clear();
            level = client.level;
        }
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        syncWorld(client);
        if (client.player == null) return;
        if (!PixoClient.on("emotes")) cancel();
        Instance mine = ACTIVE.get(client.player.getUUID());
        // The local emote ends on an unusable item, death, damage, riding or gliding. Unless the
        // emote is `emote:infinity_dab` and `cancel_move` is set, moving more than 0.05 blocks
        // (0.0025 squared) or pressing any movement key also ends it.
        if (mine != null && (!AccountService.usable(mine.item()) || !client.player.isAlive() || client.player.getHealth() < health
                || client.player.isPassenger() || client.player.isFallFlying()
                || (!mine.item().equals("emote:infinity_dab") && PixoClient.bool("emotes", "cancel_move") && (position != null
                && client.player.position().distanceToSqr(position) > 0.0025
                || client.options.keyJump.isDown() || client.options.keyShift.isDown() || client.options.keyUp.isDown()
                || client.options.keyDown.isDown() || client.options.keyLeft.isDown() || client.options.keyRight.isDown())))) {
            cancel();
            mine = null;
        }
        // The long-running emote is renewed at most every 20 s, and only one renewal is in flight
        // at a time.
        if (mine != null && mine.item().equals("emote:infinity_dab") && !renewing && System.currentTimeMillis() - renewed > 20000) {
            Instance current = mine;
            renewed = System.currentTimeMillis();
            renewing = true;
            AccountService.emote(current.item(), current.nonce()).whenComplete((response, error) -> client.execute(() -> {
                renewing = false;
                // The renewal is applied only if the same run is still active for the current
                // player; if it was cancelled or replaced meanwhile, the result is ignored.
                if (error == null && ACTIVE.get(client.player == null ? null : client.player.getUUID()) == current) {
                    Instance renewedInstance = parse(response.get("emote"));
                    if (renewedInstance != null) ACTIVE.put(client.player.getUUID(), renewedInstance);
                }
            }));
        }
        // Expiry is judged on server time, so every client drops an emote at the same moment.
        long now = System.currentTimeMillis() + serverOffset;
        ACTIVE.values().removeIf(instance -> instance.ends() <= now);
        // Natural expiry of the local emote must also undo the forced camera.
        if (mine != null && !ACTIVE.containsKey(client.player.getUUID())) restoreCamera();
        SOUND_INSTANCE.keySet().retainAll(ACTIVE.keySet());
        SOUND_TIME.keySet().retainAll(ACTIVE.keySet());
        int sounds = 0;
        for (var entry : ACTIVE.entrySet()) {
            Player player = client.level.getPlayerByUUID(entry.getKey());
            // Sounds play only for players within 32 blocks whose emotes are shown and whose
            // content has finished loading.
            if (player == null || client.player.distanceToSqr(player) > 32 * 32 || !visible(entry.getKey())) continue;
            Instance instance = entry.getValue();
            EmoteContent.Data content = EmoteContent.ready(instance.item());
            if (content == null) continue;
            double previous, current = elapsed(instance);
            // For a newly seen run, the window starts at -0.001 so cues at time 0 fire. If the run
            // is already past 0.5 s, for example first seen at 3.2 s, the window starts at 3.2 so
            // earlier cues are not replayed.
            if (!instance.nonce().equals(SOUND_INSTANCE.get(entry.getKey()))) { SOUND_INSTANCE.put(entry.getKey(), instance.nonce()); previous = current > .5 ? current : -.001; }
            else previous = SOUND_TIME.getOrDefault(entry.getKey(), current > .5 ? current : -.001);
            if (PixoClient.bool("emotes", "sounds")) for (var cue : content.animation().sounds()) {
                // A cue fires once, when its time falls in the window (previous, current]. At most
                // 8 sounds play per tick across all players.
                if (cue.time() <= previous || cue.time() > current || sounds >= 8) continue;
                EmoteSounds.play(player, instance, content, cue.effect());
                sounds++;
            }
            SOUND_TIME.put(entry.getKey(), current);
        }
    }

    public static double elapsed(Instance instance) {
        // Example: local 10000 plus offset 500 minus started 9000 gives 1.5 s. A start in the
        // future gives 0.
        return Math.max(0, (System.currentTimeMillis() + serverOffset - instance.started()) / 1000.0);
    }

    public static boolean visible(UUID player) {
        // The local player follows the `self` setting, and everyone else follows `others`.
        return PixoClient.on("emotes") && PixoClient.bool("emotes", player.equals(Minecraft.getInstance().getUser().getProfileId()) ? "self" : "others");
    }

    public static void extract(Avatar avatar, EmoteRenderState state) {
        // The state is cleared first so a reused render state never keeps an emote that has ended
        // or been hidden.
        state.pixo$emote(null, 0);
        Instance instance = ACTIVE.get(avatar.getUUID());
        if (instance == null || !visible(avatar.getUUID())) return;
        EmoteContent.Data content = EmoteContent.ready(instance.item());
        if (content != null && System.currentTimeMillis() + serverOffset < instance.ends()) state.pixo$emote(content, elapsed(instance));
    }

    private Emotes() {}
}
