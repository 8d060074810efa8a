/*
 * Draws an emote's prop geometry for a render state. The state-setup override captures the emote
 * data, the raw time and a rainbow tint when the emote id is in the state's chroma set. renderMesh
 * later uses those captured fields, so setup must run before rendering on the same instance, and
 * only the last state is kept.
 */
package eu.velredex.client.emotes;

import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.CosmeticColors;
import eu.velredex.client.cosmetics.CosmeticMesh;

import java.util.List;
import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

/** Renders an emote's prop geometry posed by the emote animation. */
public final class EmotePropModel extends class_3879<class_10055> implements CosmeticMesh {
    private EmoteContent.Data data;
    private double time;
    private int tint = -1;

    public EmotePropModel() {
        // The root is built from empty lists and maps; all visible geometry comes from
        // data.geometry().
        super(new class_630(List.of(), Map.of()), class_12249::method_75990);
    }

    @Override
    public void method_2819(class_10055 state) {
        EmoteRenderState emote = (EmoteRenderState) state;
        data = emote.pixo$emote();
        time = emote.pixo$emoteTime();
        // -1 is stored when there is no emote or the id is not in the chroma set, and it is later
        // combined with the caller's argb.
        tint = data != null && ((CapeRenderState) state).pixo$chroma().contains(data.descriptor().id())
                ? CosmeticColors.rainbow(((CapeRenderState) state).pixo$cosmeticTime()) : -1;
    }

    @Override
    public void renderMesh(class_4587 pose, class_4588 out, int light, int overlay, int argb) {
        // Nothing is drawn without data or geometry; bones are posed at the animation's mapped
        // time.
        if (data != null && data.geometry() != null)
            data.geometry().render(pose, out, data.animation(), data.animation().time(time), light, overlay, CosmeticColors.multiply(argb, tint));
    }
}
