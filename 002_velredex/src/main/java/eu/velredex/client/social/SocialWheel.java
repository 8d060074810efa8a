/*
 * Opens a four-slot social wheel aimed at another player and decides when it closes. Key and mouse
 * events for the "social_wheel" binding go through input: a press opens SocialWheelScreen on a
 * target from findTarget, and a release inside the wheel asks it to finish with a selection. tick
 * runs alongside this by polling: it cancels the wheel once the feature, the window or the target
 * stops being usable, and it selects once the key is no longer held.
 */
package eu.velredex.client.social;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SocialWheel {
    public static boolean mouse(int button, int action) { return PixoKeys.mouse("social_wheel", button) && input(action); }
    public static boolean key(int key, int scan, int action) { return PixoKeys.matches("social_wheel", key, scan) && input(action); }
    /**
     * Action 1 is a press and 0 a release. While the wheel is open, every event for the binding is
     * consumed, but only a release finishes it. Opening also requires that no other screen is
     * shown.
     */
    private static boolean input(int action) { Minecraft mc = Minecraft.getInstance(); if (mc.gui.screen() instanceof SocialWheelScreen wheel) { if (action == 0) wheel.finish(true); return true; } if (action != 1 || !PixoClient.on("social_wheel") || mc.gui.screen() != null || mc.player == null || !mc.isWindowActive()) return false; Player target = findTarget(); if (target == null) return false; mc.gui.setScreen(new SocialWheelScreen(target)); return true; }
    /**
     * The player under the crosshair wins if valid. Otherwise a ray of the configured range is
     * cast from the eye, and best starts at the squared distance to the block hit or the range,
     * whichever is shorter, so players behind a wall are skipped. Each bounding box is widened by
     * 0.1, and the nearest clip at or before best is kept.
     */
    private static Player findTarget() { Minecraft mc=Minecraft.getInstance(); if(mc.crosshairPickEntity instanceof Player p && valid(p)) return p; double range=PixoClient.number("social_wheel","range"); Vec3 eye=mc.player.getEyePosition(), look=mc.player.getViewVector(1); HitResult block=mc.player.pick(range,1,false); double best=Math.min(range*range,eye.distanceToSqr(block.getLocation())); Player picked=null; Vec3 end=eye.add(look.scale(range)); for(AbstractClientPlayer p:mc.level.players()) if(valid(p)) { AABB box=p.getBoundingBox().inflate(.1); Optional<Vec3> hit=box.clip(eye,end); if(hit.isPresent() && eye.distanceToSqr(hit.get())<=best){best=eye.distanceToSqr(hit.get());picked=p;} } return picked; }
    /**
     * valid requires that the target is online in the tab list, alive, in the same level, in range
     * and in line of sight.
     */
    static boolean valid(Player p){Minecraft mc=Minecraft.getInstance();double range=PixoClient.number("social_wheel","range"); return mc.player!=null&&mc.level!=null&&p!=mc.player&&p.level()==mc.level&&p.isAlive()&&mc.getConnection()!=null&&mc.getConnection().getPlayerInfo(p.getUUID())!=null&&mc.player.distanceToSqr(p)<=range*range&&mc.player.hasLineOfSight(p);} public static void tick(){Minecraft mc=Minecraft.getInstance();if(mc.gui.screen() instanceof SocialWheelScreen wheel){if(!PixoClient.on("social_wheel")||!mc.isWindowActive()||!wheel.valid()) wheel.finish(false); else if(!PixoKeys.down("social_wheel")) wheel.finish(true);}} public static void close(){Minecraft mc=Minecraft.getInstance(); if(mc.gui.screen() instanceof SocialWheelScreen wheel) wheel.finish(false);} private SocialWheel(){}
}
