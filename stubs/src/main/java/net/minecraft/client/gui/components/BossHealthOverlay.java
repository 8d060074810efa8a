// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;

/** The boss bars at the top centre: each bar is 182 pixels wide with its name above it. No server sends any here. */
public class BossHealthOverlay {
    private final Minecraft minecraft;
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) { this.minecraft = minecraft; }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int x = graphics.guiWidth() / 2 - 91, y = 12;
        for (LerpingBossEvent event : events.values()) {
            extractBar(graphics, x, y, event);
            graphics.centeredText(minecraft.font, event.getName(), graphics.guiWidth() / 2, y - 9, 0xFFFFFFFF);
            y += 19;
        }
    }
    private void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("boss_bar/white_background"), x, y, 182, 5);
    }
}
