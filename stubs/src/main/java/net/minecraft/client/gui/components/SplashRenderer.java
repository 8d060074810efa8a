// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The yellow splash line of the title screen, centred on the screen width at the current pose. */
public class SplashRenderer {
    private final Component splash;
    public SplashRenderer(Component splash) { this.splash = splash; }
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Font font, float alpha) {
        graphics.centeredText(font, splash, screenWidth / 2, 0, Math.round(alpha * 255) << 24 | 0xFFFF00);
    }
}
