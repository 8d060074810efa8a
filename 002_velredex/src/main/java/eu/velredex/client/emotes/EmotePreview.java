/*
 * Draws the menu player model playing one emote, sized to fit a given GUI rectangle. Each draw
 * resets a reusable preview state with the local skin, player dimensions and a fixed turn. It
 * passes the emote data and a looping playback time to that state, then renders it at screen-pixel
 * bounds taken from the current pose.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.ui.LockerView;
import eu.velredex.client.ui.MenuProfile;
import eu.velredex.client.ui.UiOpacity;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EntityTypes;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Player model preview for emote slots. */
public final class EmotePreview {
    private final LockerView.PreviewState player = new LockerView.PreviewState();
    private final Vector3f offset = new Vector3f(0.0f, 0.95f, 0.0f);
    private final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
    /**
     * Starts as "", so the first draw with any non-empty id restarts the clock.
     */
    private String item = "";
    /**
     * Holds the System.nanoTime value taken when the shown id last changed, and playback time is
     * measured from it.
     */
    private long start;

    public void draw(GuiGraphicsExtractor g, String id, int x, int y, int w, int h) {
        if (!item.equals(id)) {
            item = id;
            start = System.nanoTime();
        }
        EmoteContent.Data data = EmoteContent.ready(id);
        player.skin = MenuProfile.skin();
        player.entityType = EntityTypes.PLAYER;
        player.boundingBoxHeight = 1.8f;
        player.boundingBoxWidth = 0.6f;
        player.bodyRot = 200.0f;
        player.yRot = 0.0f;
        player.xRot = 0.0f;
        player.opacity = UiOpacity.value;
        // Casting through Object lets the compiler accept a type PreviewState does not declare. It
        // succeeds only if the runtime object implements EmoteRenderState.
        EmoteRenderState state = (EmoteRenderState) (Object) player;
        // Loops elapsed seconds over the animation length, which is floored at 0.1 s so the
        // remainder never uses zero. For example, 3.5 s elapsed with a duration of 2.0 gives 1.5.
        // Without data the time is 0.
        state.pixo$emote(data, data == null ? 0.0
                : ((System.nanoTime() - start) / 1_000_000_000.0) % Math.max(0.1, data.animation().duration()));
        // Maps GUI coordinates to screen pixels using only the pose's x scale and translation, so
        // rotation or uneven scaling is ignored. For example, x=10 with scale 0.75 and m20=100
        // gives 107.5, which rounds to 108.
        Matrix3x2fStack pose = g.pose();
        float scale = pose.m00();
        int px = Math.round(x * scale + pose.m20());
        int py = Math.round(y * scale + pose.m21());
        g.entity(player, h * 0.47f * scale, offset, rotation, null,
                px, py, px + Math.round(w * scale), py + Math.round(h * scale));
    }
}
