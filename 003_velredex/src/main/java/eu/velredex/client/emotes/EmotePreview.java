/*
 * Renders a player-shaped preview that loops the emote for the given id, restarting its clock
 * whenever the id changes. Each call refills one reused render state with the menu skin, fixed
 * size and current opacity. It then attaches the emote and its looped time and draws it into the
 * given rectangle, mapped through the current pose scale and translation.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.LockerView;
import eu.velredex.client.ui.MenuProfile;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.class_1299;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws an animated player preview of an emote. */
public final class EmotePreview {
    private final LockerView.PreviewState player = new LockerView.PreviewState();
    private final Vector3f offset = new Vector3f(0, .95f, 0);
    private final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
    private String item = "";
    private long start;

    public void draw(class_332 graphics, String id, int x, int y, int w, int h) {
        // Only a change of id resets the start time, so redrawing the same id keeps its loop
        // running.
        if (!item.equals(id)) { item = id; start = System.nanoTime(); }
        // If this is null the emote time is set to 0. Otherwise elapsed seconds wrap modulo the
        // animation duration, floored at 0.1 s so a zero-length animation never gives a zero
        // modulus.
        EmoteContent.Data data = EmoteContent.ready(id);
        player.field_53520 = MenuProfile.skin();
        player.field_58171 = class_1299.field_6097;
        player.field_53330 = 1.8f;
        player.field_53329 = .6f;
        player.field_53446 = 200;
        player.field_53447 = player.field_53448 = 0;
        player.opacity = UiOpacity.value;
        ((EmoteRenderState) (Object) player).pixo$emote(data, data == null ? 0 : ((System.nanoTime() - start) / 1e9) % Math.max(.1, data.animation().duration()));
        Matrix3x2fStack pose = graphics.method_51448();
        float s = pose.m00();
        // Only m00 is used as a uniform scale, plus the translation. For example, x = 10, scale 2
        // and m20 = 5 give sx = 25, and the entity size h*.47 is scaled the same way.
        int sx = Math.round(x * s + pose.m20()), sy = Math.round(y * s + pose.m21());
        graphics.method_70856(player, h * .47f * s, offset, rotation, null, sx, sy, sx + Math.round(w * s), sy + Math.round(h * s));
    }
}
