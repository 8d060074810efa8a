/*
 * Client emote state: slot assignment, starting the player's own emote through two asynchronous
 * requests, a UUID-keyed table of active emotes for all players, and per-tick cancellation,
 * expiry, lease renewal and sound cues. Start and end times come from the server, and every time
 * check adds serverOffset (server minus local milliseconds) to the local clock. epoch is a
 * generation counter: play captures it and cancel increments it, so callbacks from a superseded
 * request drop out. Async results are applied through mc.execute, and syncWorld, run by tick and
 * accept, wipes all state whenever the level object changes.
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

public final class Emotes {
   /**
    * Active emote per player UUID, own included. The own entry is written only by play and
    * renewal, and accept replaces the others.
    */
   private static final Map<UUID, Instance> ACTIVE = new HashMap<>();
   /**
    * Nonce of the instance whose sound cues were last tracked for each player.
    */
   private static final Map<UUID, String> SOUND_INSTANCE = new HashMap<>();
   /**
    * Elapsed seconds at the last tick for each player; together with the nonce map this makes each
    * cue fire once.
    */
   private static final Map<UUID, Double> SOUND_TIME = new HashMap<>();
   private static long epoch;
   private static volatile long serverOffset;
   /**
    * True from play until the first reply; blocks a second play in the meantime.
    */
   private static boolean pending;
   /**
    * Last level seen, compared by identity.
    */
   private static Object level;
   /**
    * Own position and health when the emote started; tick cancels on movement away from it or on
    * lower health.
    */
   private static Vec3 position;
   /**
    * Camera before the forced third-person view, restored only if the camera still equals
    * assignedCamera.
    */
   private static CameraType previousCamera;
   /**
    * Time of the last lease renewal for the endless emote; renewing marks a request in flight.
    */
   private static long renewed;
   private static boolean renewing;
   private static CameraType assignedCamera;
   private static float health;
   /**
    * Status text shown to the user; empty when there is nothing to report.
    */
   public static String message = "";

   private Emotes() {
   }

   /**
    * For example, serverTime 1000500 and a local time of 1000000 give an offset of 500.
    */
   public static void clock(JsonObject response) {
      if (response.has("serverTime")) {
         serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
      }
   }

   /**
    * An empty string means an unassigned slot, as assign and finish treat it.
    */
   public static String slot(int index) {
      return PixoClient.config().profile().emoteSlots.get(index);
   }

   /**
    * Out-of-range indexes and unusable ids are ignored; an empty id clears the slot. The change is
    * saved asynchronously.
    */
   public static void assign(int index, String id) {
      if (index >= 0 && index < 6 && (id.isEmpty() || AccountService.usable(id))) {
         PixoClient.config().profile().emoteSlots.set(index, id);
         PixoClient.saveAsync(null);
      }
   }

   /**
    * Opens only when no other screen is shown and a non-spectator player exists.
    */
   public static boolean open() {
      Minecraft mc = Minecraft.getInstance();
      if (PixoClient.on("emotes") && mc.screen == null && mc.player != null && !mc.player.isSpectator()) {
         mc.setScreen(new EmoteWheelScreen());
         return true;
      } else {
         return false;
      }
   }

   public static void play(String item) {
      Minecraft mc = Minecraft.getInstance();
      if (!pending && PixoClient.on("emotes") && mc.player != null && AccountService.usable(item)) {
         if (!AccountService.connected()) {
            notice("Connect to Velredex to use emotes");
         } else {
            // cancel stops any current own emote and bumps epoch, so generation is the new epoch
            // value.
            cancel();
            long generation = ++epoch;
            Object world = mc.level;
            UUID player = mc.player.getUUID();
            // The nonce is sent with the start request, so a reply that arrives stale can still be
            // stopped by nonce.
            String nonce = UUID.randomUUID().toString();
            pending = true;
            message = "Loading emote...";
            EmoteContent.request(item).whenComplete((data, error) -> mc.execute(() -> {
               // Ignored if the emote was cancelled, another play started, or the world changed
               // while loading.
               if (generation == epoch && mc.level == world) {
                  if (error != null) {
                     pending = false;
                     notice("Could not load this emote");
                  } else {
                     AccountService.emote(item, nonce).whenComplete((response, failure) -> mc.execute(() -> {
                        if (generation == epoch && mc.level == world && mc.player != null && mc.player.getUUID().equals(player)) {
                           pending = false;
                           if (failure != null) {
                              notice("Emote could not be started");
                           } else {
                              // The clock is resynced from this reply before the instance's times
                              // are used.
                              serverOffset = response.get("serverTime").getAsLong() - System.currentTimeMillis();
                              Emotes.Instance active = parse(response.get("emote"));
                              if (active != null) {
                                 ACTIVE.put(player, active);
                                 // Baseline for the movement and damage checks in tick.
                                 position = mc.player.position();
                                 health = mc.player.getHealth();
                                 message = "";
                                 // The view switches to front third-person only from first person,
                                 // and only when own emotes are shown and the option is on.
                                 if (PixoClient.bool("emotes", "self") && PixoClient.bool("emotes", "third_person") && mc.options.getCameraType().isFirstPerson()) {
                                    previousCamera = mc.options.getCameraType();
                                    Emotes.assignedCamera = CameraType.THIRD_PERSON_FRONT;
                                    mc.options.setCameraType(Emotes.assignedCamera);
                                 }
                              }
                           }
                        } else if (failure == null) {
                           // The request is stale; stop the emote the server just started
                           AccountService.emote("", nonce);
                        }
                     }));
                  }
               }
            }));
         }
      }
   }

   private static void notice(String text) {
      message = text;
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null) {
         mc.gui.setOverlayMessage(Component.literal(text), true);
      }
   }

   /**
    * Bumping epoch invalidates in-flight play callbacks. The server is told to stop the own
    * instance by sending an empty item with its nonce.
    */
   public static void cancel() {
      epoch++;
      pending = false;
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null) {
         Emotes.Instance old = ACTIVE.remove(mc.player.getUUID());
         if (old != null) {
            AccountService.emote("", old.nonce());
         }
      }

      restoreCamera();
   }

   /**
    * If the user changed the camera since it was forced, their choice is kept. Clearing position
    * also turns off the movement check.
    */
   private static void restoreCamera() {
      Minecraft mc = Minecraft.getInstance();
      if (previousCamera != null && mc.options.getCameraType() == assignedCamera) {
         mc.options.setCameraType(previousCamera);
      }

      assignedCamera = null;
      previousCamera = null;
      position = null;
   }

   public static Emotes.Instance instance(UUID id) {
      return ACTIVE.get(id);
   }

   /**
    * Returns null unless the id and nonce match their patterns, the end is after the start, and
    * the length is at most 60 s (infinity_dab excepted). For example, started 1000 and ends 61001
    * give 60001 ms, which is rejected.
    */
   private static Emotes.Instance parse(JsonElement json) {
      if (json != null && !json.isJsonNull()) {
         JsonObject j = json.getAsJsonObject();
         String id = j.get("item").getAsString();
         String nonce = j.get("instance").getAsString();
         long start = j.get("started").getAsLong();
         long end = j.get("ends").getAsLong();
         return id.matches("emote:[a-z0-9_]{1,64}")
                 && nonce.matches("[A-Za-z0-9_-]{16,64}")
                 && end > start
                 && (id.equals("emote:infinity_dab") || end - start <= 60000L)
            ? new Emotes.Instance(id, nonce, start, end)
            : null;
      } else {
         return null;
      }
   }

   /**
    * Parsing runs on the caller's thread, and the table update is posted to the client thread.
    * Other players missing from the list are dropped; the own entry is never touched here.
    */
   public static void accept(JsonArray players) {
      Map<UUID, Emotes.Instance> next = new HashMap<>();

      for (JsonElement e : players) {
         JsonObject j = e.getAsJsonObject();
         Emotes.Instance active = parse(j.get("emote"));
         if (active != null) {
            next.put(UUID.fromString(j.get("uuid").getAsString()), active);
         }
      }

      Minecraft.getInstance().execute(() -> {
         Minecraft mc = Minecraft.getInstance();
         syncWorld(mc);
         UUID own = mc.getUser().getProfileId();
         ACTIVE.keySet().removeIf(id -> !id.equals(own) && !next.containsKey(id));
         next.forEach((id, active) -> {
            if (!id.equals(own)) {
               ACTIVE.put(id, active);
            }
         });
      });
   }

   /**
    * On a level change the own emote is cancelled and all emote and sound state is cleared.
    */
   private static void syncWorld(Minecraft mc) {
      if (level != mc.level) {
         cancel();
         ACTIVE.clear();
         SOUND_INSTANCE.clear();
         SOUND_TIME.clear();
         EmoteSounds.clear();
         level = mc.level;
      }
   }

   public static void tick() {
      Minecraft mc = Minecraft.getInstance();
      syncWorld(mc);
      if (mc.player != null) {
         if (!PixoClient.on("emotes")) {
            cancel();
         }

         Emotes.Instance own = ACTIVE.get(mc.player.getUUID());
         // Dying, losing health, riding or gliding always cancel. For emotes other than
         // infinity_dab with cancel_move on, moving more than 0.05 blocks (0.0025 squared) or
         // holding a movement key also cancels.
         if (own != null
            && (
               !AccountService.usable(own.item())
                  || !mc.player.isAlive()
                  || mc.player.getHealth() < health
                  || mc.player.isPassenger()
                  || mc.player.isFallFlying()
                  || !own.item().equals("emote:infinity_dab")
                     && PixoClient.bool("emotes", "cancel_move")
                     && (
                        position != null && mc.player.position().distanceToSqr(position) > 0.0025
                           || mc.options.keyJump.isDown()
                           || mc.options.keyShift.isDown()
                           || mc.options.keyUp.isDown()
                           || mc.options.keyDown.isDown()
                           || mc.options.keyLeft.isDown()
                           || mc.options.keyRight.isDown()
                     )
            )) {
            cancel();
            own = null;
         }

         // Renews every 20 s, one request at a time; the reply is kept only if the own entry is
         // still the same lease object.
         if (own != null && own.item().equals("emote:infinity_dab") && !renewing && System.currentTimeMillis() - renewed > 20000L) {
            Emotes.Instance lease = own;
            renewed = System.currentTimeMillis();
            renewing = true;
            AccountService.emote(lease.item(), lease.nonce()).whenComplete((response, error) -> mc.execute(() -> {
               renewing = false;
               if (error == null && ACTIVE.get(mc.player == null ? null : mc.player.getUUID()) == lease) {
                  Emotes.Instance fresh = parse(response.get("emote"));
                  if (fresh != null) {
                     ACTIVE.put(mc.player.getUUID(), fresh);
                  }
               }
            }));
         }

         long now = System.currentTimeMillis() + serverOffset;
         ACTIVE.values().removeIf(i -> i.ends() <= now);
         // The own emote expired on its own, so the camera is restored here.
         if (own != null && !ACTIVE.containsKey(mc.player.getUUID())) {
            restoreCamera();
         }

         SOUND_INSTANCE.keySet().retainAll(ACTIVE.keySet());
         SOUND_TIME.keySet().retainAll(ACTIVE.keySet());
         // At most 8 cues play per tick across all players.
         int played = 0;

         for (Map.Entry<UUID, Emotes.Instance> entry : ACTIVE.entrySet()) {
            Player entity = mc.level.getPlayerByUUID(entry.getKey());
            // Only players within 32 blocks (1024 squared) whose emotes are visible are handled.
            if (entity != null && !(mc.player.distanceToSqr(entity) > 1024.0) && visible(entry.getKey())) {
               Emotes.Instance i = entry.getValue();
               EmoteContent.Data data = EmoteContent.ready(i.item());
               if (data != null) {
                  double time = elapsed(i);
                  // On first sight with over 0.5 s elapsed, the window starts now so past cues are
                  // skipped; otherwise -0.001 lets a cue at time 0 fire. Cues fire in (before,
                  // time].
                  double before = SOUND_TIME.getOrDefault(entry.getKey(), time > 0.5 ? time : -0.001);
                  // A new nonce for the same player is a new instance, so its cue window restarts.
                  if (!i.nonce().equals(SOUND_INSTANCE.get(entry.getKey()))) {
                     SOUND_INSTANCE.put(entry.getKey(), i.nonce());
                     before = time > 0.5 ? time : -0.001;
                  }

                  if (PixoClient.bool("emotes", "sounds") && played < 8) {
                     for (EmoteAnimation.Cue cue : data.animation().sounds()) {
                        if (cue.time() > before && cue.time() <= time) {
                           EmoteSounds.play(entity, i, data, cue.effect());
                           if (++played >= 8) {
                              break;
                           }
                        }
                     }
                  }

                  SOUND_TIME.put(entry.getKey(), time);
               }
            }
         }
      }
   }

   /**
    * Seconds since the start in server time, never negative. With offset 500, local 10000 and
    * started 8500, this gives 2.0.
    */
   public static double elapsed(Emotes.Instance i) {
      return Math.max(0.0, (System.currentTimeMillis() + serverOffset - i.started()) / 1000.0);
   }

   public static boolean visible(UUID player) {
      return PixoClient.on("emotes") && PixoClient.bool("emotes", player.equals(Minecraft.getInstance().getUser().getProfileId()) ? "self" : "others");
   }

   /**
    * The state is reset first so players without an emote render normally. Animation data is set
    * only when loaded and before the server end time.
    */
   public static void extract(Avatar entity, EmoteRenderState state) {
      state.pixo$emote(null, 0.0);
      Emotes.Instance i = ACTIVE.get(entity.getUUID());
      if (i != null && visible(entity.getUUID())) {
         EmoteContent.Data data = EmoteContent.ready(i.item());
         if (data != null && System.currentTimeMillis() + serverOffset < i.ends()) {
            state.pixo$emote(data, elapsed(i));
         }
      }
   }

   public record Instance(String item, String nonce, long started, long ends) {
   }
}
