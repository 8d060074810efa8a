/*
 * Draws a parsed subtitle line in world space above a rendered entity whose state is a
 * class_10055, using the entity's NameEffects look and the nameStyle showSelf and showOthers
 * switches. Every check runs before the matrix push, so an early return never leaves the stack
 * unbalanced. The transforms lift the text by field_53330 plus 0.82, turn it by camera.field_63081
 * and scale it. The text is then drawn centred on the origin, and the pop restores the stack for
 * later drawing.
 */
package eu.velredex.client.render;

import eu.velredex.client.PixoClient;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;

public final class SubtitleRenderer {
    public static void draw(class_10017 state, class_4587 stack, class_11659 bufferSource, class_12075 camera) {
        class_310 mc = class_310.method_1551();
        // Any one failing condition skips drawing, including a field_53332 value above 4096.0.
        if (!(state instanceof class_10055 playerState)
                || mc.field_1687 == null
                || mc.field_1690.field_1842
                || PixoClient.hideHudForDebug()
                || state.field_53333
                || state.field_53334
                || state.field_53337 == null
                || state.field_53332 > 4096.0) {
            return;
        }

        class_1297 player = mc.field_1687.method_8469(playerState.field_53528);
        if (player == null) return;

        // No look, or a blank subtitle, means nothing to draw.
        NameEffects.Look look = NameEffects.look(player.method_5667());
        if (look == null || look.subtitle().isBlank()) return;
        NameStyle style = PixoClient.config().profile().nameStyle;
        boolean self = player.method_5667().equals(mc.method_1548().method_44717());
        // The entity counts as self when its method_5667 value equals the session's, and then
        // showSelf decides; every other entity uses showOthers.
        if (self ? !style.showSelf : !style.showOthers) return;

        class_2561 text = SubtitleText.parse(look.subtitle());
        stack.method_22903();
        stack.method_22904(0.0, (double) state.field_53330 + 0.82, 0.0);
        stack.method_22907(camera.field_63081);
        // The look's scale multiplies the base 0.025, so a scale of 2 gives 0.05. The negated Y
        // factor flips the vertical axis so the text draws upright.
        float scale = 0.025F * (float) look.scale();
        stack.method_22905(scale, -scale, scale);
        bufferSource.method_73478(
                stack,
                -mc.field_1772.method_27525(text) / 2.0F,
                0.0F,
                text.method_30937(),
                false,
                class_327.class_6415.field_33993,
                15728880,
                0xFFE2CCFF,
                look.background() ? Integer.MIN_VALUE : 0,
                0
        );
        stack.method_22909();
    }

    private SubtitleRenderer() {
    }
}
