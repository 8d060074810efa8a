/*
 * Holds the mod's client-wide state and the hooks that input, tick, frame and combat callbacks
 * call into. initialize loads the configuration once. The on, bool, number and text accessors read
 * that configuration, gated by server policy, and apply re-syncs the subsystems after a profile
 * change. Key and mouse callbacks only count presses or queue clicks; tick consumes those counts
 * once per game tick to drive toggle sprint, freelook and zoom, and it derives speed and combo.
 * frame eases the freelook blend and zoom value toward their targets using elapsed time, and the
 * camera getters read those eased values.
 */
package eu.velredex.client;

import eu.velredex.client.chat.ChatSystem;
import eu.velredex.client.chat.TwitchChat;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.ModuleActivityLog;
import eu.velredex.client.config.MovementRules;
import eu.velredex.client.config.ProfileWriter;
import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.discord.DiscordPresence;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.hosting.HostingService;
import eu.velredex.client.media.SpotifyMedia;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.ServerPolicy;
import eu.velredex.client.performance.Performance;
import eu.velredex.client.render.BorderlessWindow;
import eu.velredex.client.render.ChatHeads;
import eu.velredex.client.render.FreelookTransition;
import eu.velredex.client.render.MotionBlur;
import eu.velredex.client.render.Snaplook;
import eu.velredex.client.screenshots.ScreenshotTools;
import eu.velredex.client.servermedia.ServerMedia;
import eu.velredex.client.sky.PackColors;
import eu.velredex.client.social.SocialWheel;
import eu.velredex.client.social.VoiceFallback;
import eu.velredex.client.ui.CompactSodiumScreen;
import eu.velredex.client.ui.CustomFont;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelScreen;
import eu.velredex.client.ui.UiTheme;
import eu.velredex.fabric.VoiceIntegration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared client state and cross-cutting hooks. */
public final class PixoClient {
   public static final Logger LOG = LoggerFactory.getLogger("Velredex");
   private static ClientConfig config;
   private static Path directory;
   /**
    * Press times from System.nanoTime for left and right clicks, oldest at the head, so trimming
    * from the front keeps only the last second.
    */
   private static final ArrayDeque<Long> leftClicks = new ArrayDeque<>();
   private static final ArrayDeque<Long> rightClicks = new ArrayDeque<>();
   public static boolean sprint;
   public static boolean freelook;
   public static boolean zoom;
   public static float lookYaw;
   public static float lookPitch;
   public static double speed;
   public static double reach;
   public static long reachTime;
   public static int combo;
   /**
    * Presses gathered by input callbacks between ticks; tick reads and zeroes them, and only their
    * parity matters for toggles, so two presses in one tick cancel out.
    */
   private static int pendingFreelookPresses;
   private static int pendingSprintPresses;
   private static long comboTime;
   /**
    * Entity id of the last attacked entity awaiting server confirmation; -1 means none.
    */
   private static int pendingTarget = -1;
   private static long pendingAttack;
   private static float lastHealth;
   /**
    * volatile because a task on the integrated server's executor writes it and the client thread
    * reads it.
    */
   private static volatile float localSaturation;
   private static int sampleTicks;
   private static Vec3 lastPosition;
   /**
    * Compared by identity to detect a level switch.
    */
   private static Object lastLevel;
   /**
    * Camera mode to restore after freelook; it stays non-null during the return animation after
    * freelook turns off, and the getters below use that to tell when freelook owns the camera.
    */
   private static CameraType previousCamera;
   /**
    * In singleplayer this returns the value sampled on the server every ten ticks; otherwise it
    * reads the client player's food data, so a player must exist.
    */
   public static float saturation() {
      return Minecraft.getInstance().hasSingleplayerServer()
         ? localSaturation
         : Minecraft.getInstance().player.getFoodData().getSaturationLevel();
   }
   /**
    * Magnification while zooming; scrolling keeps it between 2 and 32, and each zoom start resets
    * it from the config.
    */
   private static double zoomFactor = 4.0;
   /**
    * Current eased field-of-view multiplier: 1 unzoomed, heading to 1/zoomFactor when zoomed, e.g.
    * factor 4 targets 0.25.
    */
   private static double zoomValue = 1.0;
   /**
    * Blend from 0 (original camera) to 1 (full freelook angles and distance).
    */
   private static double freeDistance;
   /**
    * Blend value at the moment freelook stopped, passed on to the details opacity.
    */
   private static double freeReturnDistance;
   private static long frameTime;
   /**
    * nanoTime when the camera returned to first person with an animated exit, else 0; drives the
    * hand drop.
    */
   private static long handReturn;
   private static boolean pendingScreenshot;
   private static boolean previousHideGui;
   /**
    * Frames ended since a clean screenshot was requested; capture waits for the second so that a
    * frame without the GUI has been drawn.
    */
   private static int screenshotFrames;
   private static ProfileWriter profileWriter;
   private static PixelScreen lastMenu;
   /**
    * Only the first call does anything, because of the null check on config. The config is loaded
    * before the syncs because they read it through the accessors.
    */
   public static void initialize(Path gameDirectory) {
      if (config != null) return;
      eu.velredex.fabric.FabricStartup.prepare(gameDirectory);
      directory = gameDirectory.resolve("config/velredex-test");
      config = new ClientConfig(directory);
      config.load();
      ServerMedia.initialize(gameDirectory);
      Performance.sync();
      UiTheme.sync();
      LOG.info("Velredex Fabric initialized: Minecraft 26.1");
      ModuleActivityLog.sync();
   }

   public static ClientConfig config() {
      return config;
   }

   /**
    * True only when the config is loaded, the module is enabled in the profile and server policy
    * allows it; false before initialize.
    */
   public static boolean on(String id) {
      return config != null && config.enabled(id) && ServerPolicy.allowed(id);
   }

   public static boolean hideHudForDebug() {
      return config != null && config.profile().hideHudInDebug
         && Minecraft.getInstance().debugEntries.isOverlayVisible();
   }

   /**
    * Unlike on, this and the next two accessors assume initialize has run and do not check the
    * module's enabled flag, so callers pair them with on where that matters.
    */
   public static boolean bool(String id, String key) {
      return config.state(id).bool(key) && ServerPolicy.allowed(id, key);
   }

   public static double number(String id, String key) {
      return config.state(id).number(key);
   }

   public static String text(String id, String key) {
      return config.state(id).text(key);
   }

   /**
    * The writer is created lazily and reused. The completion runs on the client thread and
    * receives true on success; the config warning is cleared only on success.
    */
   public static void saveAsync(Consumer<Boolean> completion) {
      if (profileWriter == null) profileWriter = new ProfileWriter(config);
      profileWriter.save().whenComplete((ignored, error) -> {
         if (error != null) LOG.error("Could not save profiles", error);
         Minecraft.getInstance().execute(() -> {
            if (error == null) config.warning = "";
            if (completion != null) completion.accept(error == null);
         });
      });
   }

   /** Finish all accepted profile writes before the process closes. */
   public static void finishSaving() {
      // These services are shut down before the final profile flush.
      VoiceFallback.close();
      SpotifyMedia.close();
      HostingService.stopInternet();
      // Created here if no save happened yet, so close still runs.
      if (profileWriter == null) profileWriter = new ProfileWriter(config);
      try {
         profileWriter.close();
      } catch (RuntimeException exception) {
         LOG.error("Could not save profiles on shutdown", exception);
      }
   }
   /**
    * Last applied weather mode; it starts empty, so the first apply always counts as a change.
    */
   private static String weatherMode = "";
   public static void openMenu() {
      // With rememberMenu the same screen instance is reused and keeps its state; otherwise a
      // fresh one is built each time.
      if (lastMenu == null || !config.profile().rememberMenu) lastMenu = new PixelScreen();
      lastMenu.prepareOpen();
      Minecraft.getInstance().setScreen(lastMenu);
   }

   public static void apply() {
      ModuleActivityLog.sync();
      Performance.sync();
      AccountService.refresh();
      UiTheme.sync();
      CustomFont.sync();
      PackColors.sync();
      ChatSystem.invalidate();
      PixoKeys.profileChanged();
      ChatHeads.sync();
      // Falls back to "Server" when the module is off. Sounds are stopped only on a change: Clear
      // stops both rain sounds, and any mode other than Thunder or Server stops thunder.
      String nextWeather = on("weather") ? text("weather", "mode") : "Server";
      if (!nextWeather.equals(weatherMode)) {
         weatherMode = nextWeather;
         var sound = Minecraft.getInstance().getSoundManager();
         if (nextWeather.equals("Clear")) {
            sound.stop(Identifier.withDefaultNamespace("weather.rain"), SoundSource.WEATHER);
            sound.stop(
               Identifier.withDefaultNamespace("weather.rain.above"), SoundSource.WEATHER
            );
         }
         if (!nextWeather.equals("Thunder") && !nextWeather.equals("Server")) {
            sound.stop(
               Identifier.withDefaultNamespace("entity.lightning_bolt.thunder"),
               SoundSource.WEATHER
            );
         }
      }
      // Leaving toggled mode drops the latched sprint, and disabling freelook ends it.
      if (!on("toggle_sprint") || !text("toggle_sprint", "mode").equals("Toggled")) sprint = false;
      if (!on("freelook")) stopFreelook();
   }

   public static void openConfig() {
      open(directory);
   }

   public static void openScreenshots() {
      open(Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots"));
   }

   /**
    * Runs on the screenshot IO executor so directory creation and opening the system file browser
    * stay off the render thread; failures are only logged.
    */
   private static void open(Path path) {
      ScreenshotTools.IO.execute(() -> {
         try {
            Files.createDirectories(path);
            Util.getPlatform().openPath(path);
         } catch (Exception exception) {
            LOG.error("Could not open folder", exception);
         }
      });
   }

   public static void openVoiceChat(Screen parent) {
      VoiceIntegration.open(parent);
   }

   public static void openSodium(Screen parent) {
      Minecraft.getInstance().setScreen(new CompactSodiumScreen(VideoSettingsScreen.createScreen(parent)));
   }
   public static boolean key(int code) {
      // GLFW_PRESS is 1, so this is true while the key is held.
      return GLFW.glfwGetKey(Minecraft.getInstance().getWindow().handle(), code) == 1;
   }

   public static void keyEvent(int code, int scan, int action) {
      Minecraft mc = Minecraft.getInstance();
      // Only press actions (1) pass; repeats and releases are ignored.
      if (config == null || action != 1) return;
      // The menu key opens the menu only when no screen is open.
      if (PixoKeys.matches("menu", code, scan) && mc.screen == null) {
         openMenu();
         return;
      }
      if (mc.screen == null) {
         // Counted rather than toggled so that tick applies them once per tick.
         if (PixoKeys.matches("freelook", code, scan)) pendingFreelookPresses++;
         if (mc.options.keySprint.matches(new KeyEvent(code, scan, 0))) pendingSprintPresses++;
      }
      // Starts a clean screenshot: the GUI is hidden, its previous setting is saved, and
      // suppressVanillaScreenshot reports true until endFrame captures and restores. The
      // pendingScreenshot guard stops a second press from saving the already hidden state.
      if (code == GLFW.GLFW_KEY_F2 && on("screenshot") && bool("screenshot", "clean")
         && mc.screen == null && !pendingScreenshot) {
         pendingScreenshot = true;
         MotionBlur.resetHistory();
         screenshotFrames = 0;
         previousHideGui = mc.options.hideGui;
         mc.options.hideGui = true;
      }
   }

   public static boolean suppressVanillaScreenshot() {
      return pendingScreenshot;
   }
   /**
    * Returns true when it opened the menu, so the caller can consume the click.
    */
   public static boolean mouseMenu(int button, int action) {
      if (config != null && action == 1 && Minecraft.getInstance().screen == null && PixoKeys.mouse("menu", button)) {
         openMenu();
         return true;
      }
      return false;
   }
   public static void click(int button, int action) {
      if (Minecraft.getInstance().screen != null || action != 1) return;
      if (PixoKeys.mouse("freelook", button)) pendingFreelookPresses++;
      if (Minecraft.getInstance().options.keySprint.matchesMouse(new MouseButtonEvent(0.0, 0.0, new MouseButtonInfo(button, 0)))) {
         pendingSprintPresses++;
      }
      // Only left (0) and right (1) are recorded for clicks per second; other buttons only feed
      // the freelook and sprint counts.
      if (button != 0 && button != 1) return;
      var clicks = button == 0 ? leftClicks : rightClicks;
      long now = System.nanoTime();
      while (!clicks.isEmpty() && clicks.peek() < now - 1_000_000_000L) clicks.remove();
      clicks.add(now);
   }
   public static int cps(boolean right) {
      var q = right ? rightClicks : leftClicks;
      long before = System.nanoTime() - 1_000_000_000L;
      while (!q.isEmpty() && q.peek() < before) q.remove();
      return q.size();
   }
   public static void tick() {
      // Runs before the config check, so it ticks even before initialize.
      ServerMedia.tick();
      Minecraft mc = Minecraft.getInstance();
      if (config == null) return;
      SocialWheel.tick(); SpotifyMedia.tick(); TwitchChat.tick(); HostingService.tick(mc); DiscordPresence.tick(); AccountService.tick(); VoiceFallback.tick();
      AnimatedCapes.tick(); Emotes.tick();
      BorderlessWindow.update(on("borderless"));
      // The counts are taken and zeroed before the no-world return, so presses made outside a
      // world are not replayed later.
      int freePresses = pendingFreelookPresses;
      int sprintPresses = pendingSprintPresses;
      pendingSprintPresses = pendingFreelookPresses = 0;
      if (mc.player == null || mc.level == null) {
         lastPosition = null; lastLevel = null; speed = 0.0; sprint = false; stopFreelook();
         leftClicks.clear(); rightClicks.clear();
         return;
      }
      // A new level resets position, reach, combo and pending target, and rebases health so the
      // check below does not fire on arrival.
      if (lastLevel != mc.level) { lastPosition = null; lastLevel = mc.level; reachTime = 0L; combo = 0; pendingTarget = -1; lastHealth = mc.player.getHealth(); }
      // Combo resets when health drops or when timeout seconds pass since the last confirmed hit;
      // a timeout of 2 means 2000 ms.
      if (mc.player.getHealth() < lastHealth
         || System.currentTimeMillis() - comboTime > number("combo", "timeout") * 1000.0) combo = 0;
      lastHealth = mc.player.getHealth();
      Vec3 pos = mc.player.position();
      if (lastPosition != null) {
         Vec3 movement = pos.subtract(lastPosition);
         // Per-tick displacement times 20 ticks per second gives blocks per second, e.g. 0.28
         // blocks gives 5.6; moves over 10 blocks count as teleports and report 0.
         speed = movement.length() > 10.0 ? 0.0
            : (on("speedometer") && bool("speedometer", "vertical") ? movement.length() : movement.horizontalDistance()) * 20.0;
      }
      lastPosition = pos;
      // Every tenth tick the saturation is read on the server thread, looking the player up by
      // UUID.
      if (mc.hasSingleplayerServer() && ++sampleTicks % 10 == 0) {
         var server = mc.getSingleplayerServer();
         var uuid = mc.player.getUUID();
         server.execute(() -> {
            var player = server.getPlayerList().getPlayer(uuid);
            if (player != null) localSaturation = player.getFoodData().getSaturationLevel();
         });
      }
      boolean canControl = mc.screen == null && mc.isWindowActive();
      boolean toggleMode = on("toggle_sprint") && text("toggle_sprint", "mode").equals("Toggled");
      if (!toggleMode) sprint = false;
      // An odd number of sprint presses flips the latch; switching it off also stops current
      // sprinting.
      if (toggleMode && canControl && (sprintPresses & 1) != 0) { sprint = !sprint; if (!sprint) mc.player.setSprinting(false); }
      // Sprint is forced only while moving strongly forward, not sneaking, not using an item, not
      // blocked sideways, and with food above 6 or flight allowed.
      if (on("toggle_sprint") && sprint && canControl && mc.player.input.getMoveVector().y > 0.8f
         && !mc.player.isShiftKeyDown() && !mc.player.isUsingItem() && !mc.player.horizontalCollision
         && (mc.player.getFoodData().getFoodLevel() > 6 || mc.player.getAbilities().mayfly)) mc.player.setSprinting(true);
      boolean freeDown = canControl && PixoKeys.down("freelook");
      if (on("freelook") && canControl) {
         // Toggle mode flips on an odd press count; hold mode follows the key state each tick.
         if (bool("freelook", "toggle")) { if ((freePresses & 1) != 0) { if (freelook) stopFreelook(); else startFreelook(); } }
         else if (freeDown && !freelook) startFreelook(); else if (!freeDown && freelook) stopFreelook();
      } else stopFreelook();
      boolean nextZoom = on("zoom") && canControl && PixoKeys.down("zoom");
      // The factor is read from config only when zoom starts, so scroll changes last until
      // release.
      if (nextZoom && !zoom) zoomFactor = number("zoom", "factor");
      zoom = nextZoom;
   }
   private static void startFreelook() {
      Snaplook.update(false);
      Minecraft mc = Minecraft.getInstance(); freelook = true; handReturn = 0L;
      // The current player rotation becomes the freelook starting view.
      lookYaw = mc.player.getYRot(); lookPitch = mc.player.getXRot();
      // Saved only when none is pending, so restarting during a return animation keeps the
      // original camera.
      if (previousCamera == null) previousCamera = mc.options.getCameraType();
      // Without an animated entry the blend jumps straight to 1.
      if (!bool("freelook", "animation") || !bool("freelook", "transition_in")) freeDistance = 1.0;
      mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
   }
   private static void stopFreelook() {
      // Does nothing when freelook is off.
      if (!freelook) return; freeReturnDistance = freeDistance; freelook = false;
      Minecraft mc = Minecraft.getInstance();
      // With an animated exit and a world present, the camera stays in third person and frame
      // restores it once the blend drops below 0.003.
      if (on("freelook") && bool("freelook", "animation") && bool("freelook", "transition_out")
         && mc.player != null && mc.level != null) { return; }
      if (previousCamera != null) mc.options.setCameraType(previousCamera);
      previousCamera = null; freeDistance = 0.0;
   }
   /**
    * While freelook is active, mouse deltas for the local player go to lookYaw and lookPitch
    * scaled by 0.15, with pitch clamped to ±90; true lets the caller skip turning the player.
    */
   public static boolean turn(Entity entity, double x, double y) {
      if (!freelook || entity != Minecraft.getInstance().player) return false;
      lookYaw += (float) (x * 0.15);
      lookPitch = Math.max(-90f, Math.min(90f, lookPitch + (float) (y * 0.15) * (bool("freelook", "invert") ? -1 : 1)));
      return true;
   }
   public static boolean scroll(double amount) {
      if (!zoom) return false;
      // Each scroll step multiplies or divides by 1.2, clamped to 2..32; 4 becomes 4.8 or about
      // 3.33.
      zoomFactor = Math.max(2.0, Math.min(32.0, zoomFactor * (amount > 0 ? 1.2 : 1 / 1.2)));
      return true;
   }
   public static void frame() {
      if (config != null) Snaplook.update(PixoKeys.down("snaplook"));
      MenuEffects.frame();
      long now = System.nanoTime();
      // Elapsed time is capped at 0.1 s so a stall does not jump the animation; the first frame
      // counts as 0.
      double elapsed = frameTime == 0L ? 0.0 : Math.min(0.1, (now - frameTime) / 1_000_000_000.0); frameTime = now;
      double freeTarget = freelook ? 1.0 : 0.0;
      // Exponential easing closes 1 - exp(-16·dt) of the remaining gap each frame, about 23% at 60
      // fps; without the animation settings it snaps to the target.
      freeDistance = on("freelook") && bool("freelook", "animation")
         && bool("freelook", freelook ? "transition_in" : "transition_out")
         ? freeDistance + (freeTarget - freeDistance) * (1.0 - Math.exp(-elapsed * 16.0)) : freeTarget;
      // The return has finished: the saved camera is restored, and handReturn is stamped only when
      // returning to first person with an animated exit.
      if (!freelook && freeDistance < 0.003 && previousCamera != null) {
         handReturn = previousCamera == CameraType.FIRST_PERSON && on("freelook")
            && bool("freelook", "animation") && bool("freelook", "transition_out") ? now : 0L;
         Minecraft.getInstance().options.setCameraType(previousCamera);
         previousCamera = null; freeDistance = 0.0;
      }
      double target = zoom ? 1.0 / zoomFactor : 1.0;
      // Same easing at rate 18, about 26% of the gap per frame at 60 fps.
      zoomValue = on("zoom") && bool("zoom", "smooth")
         ? zoomValue + (target - zoomValue) * (1.0 - Math.exp(-elapsed * 18.0)) : target;
   }
   /**
    * True while the blend is between states, using the same 0.003 margin that frame uses.
    */
   public static boolean freelookTransition() { return previousCamera != null && (freelook ? freeDistance < 0.997 : freeDistance > 0.003); }
   public static boolean hideFreelookHitbox() { return freelookDetailsOpacity() <= 0.0f; }
   public static float freelookDetailsOpacity() {
      return FreelookTransition.detailsOpacity(
         previousCamera == CameraType.FIRST_PERSON, !freelook, freeDistance, freeReturnDistance
      );
   }
   public static float freelookHandDrop() { return bool("freelook", "animation") ? FreelookTransition.handDrop(handReturn, System.nanoTime()) : 0.0f; }
   public static boolean freelookCamera() { return previousCamera != null; }
   /**
    * A blend of 0 gives the original yaw and 1 gives lookYaw; rotLerp interpolates across the
    * shortest angle.
    */
   public static float freeYaw(float original) { return Mth.rotLerp((float) freeDistance, original, lookYaw); }
   public static float freePitch(float original) { return Mth.lerp((float) freeDistance, original, lookPitch); }
   /**
    * From first person the camera distance grows with the blend so the view pulls out gradually;
    * other modes use full distance.
    */
   public static float cameraDistance() { return previousCamera == CameraType.FIRST_PERSON ? (float) freeDistance : 1.0f; }
   public static double zoomMultiplier() { return zoomValue; }
   public static double sensitivity() { return MovementRules.zoomSensitivity(zoom, bool("zoom", "sensitivity"), zoomFactor, number("zoom", "turn_speed")); }
   public static void endFrame() {
      eu.velredex.client.ui.UiSounds.endFrame();
      if (!pendingScreenshot) return;
      // The capture waits until the second frame after the request.
      if (++screenshotFrames < 2) return;
      Minecraft mc = Minecraft.getInstance();
      // The finally block restores the GUI setting and clears the request even if the capture
      // throws; the result message is posted to chat on the client thread.
      try { Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(), m -> mc.execute(() -> mc.gui.getChat().addClientSystemMessage(m))); }
      finally { mc.options.hideGui = previousHideGui; pendingScreenshot = false; MotionBlur.resetHistory(); }
   }
   public static void attack(Entity entity) {
      Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return;
      // Recorded so that confirmedDamage can match the server's report to this attack.
      pendingTarget = entity.getId(); pendingAttack = System.currentTimeMillis();
      // Reach is measured from the eyes to the hit point, and only when the crosshair hit is this
      // entity.
      if ((Object) mc.hitResult instanceof EntityHitResult hit && hit.getEntity() == entity) {
         reach = mc.player.getEyePosition().distanceTo(hit.getLocation()); reachTime = System.currentTimeMillis();
      }
      if (on("particles") && mc.level != null) {
         int count = (int) number("particles", "critical");
         // Spawns the configured count of crit particles at random points inside the entity's
         // bounding box.
         for (int i = 0; i < count; i++) mc.level.addParticle(ParticleTypes.CRIT, entity.getX() + (Math.random() - .5) * entity.getBbWidth(), entity.getY() + Math.random() * entity.getBbHeight(), entity.getZ() + (Math.random() - .5) * entity.getBbWidth(), 0, .05, 0);
      }
   }
   public static void confirmedDamage(int entityId, int attackerId) {
      Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return;
      // Damage to the player ends the combo; a hit by the player on the pending target within 1200
      // ms extends it and clears the target, so one attack counts once.
      if (entityId == mc.player.getId()) { combo = 0; pendingTarget = -1; }
      else if (attackerId == mc.player.getId() && entityId == pendingTarget
         && System.currentTimeMillis() - pendingAttack < 1200L) { combo++; comboTime = System.currentTimeMillis(); pendingTarget = -1; }
   }
   private PixoClient() {}
}
