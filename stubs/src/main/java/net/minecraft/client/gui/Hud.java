// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * The in-game overlay while a player is in a level and the HUD is shown: the crosshair in first person, the ten
 * food icons right of the centre (slot i at right - 9 - 8 i), the active effects top right, the boss bars, the chat
 * (in front while the chat screen is open, with the pointer in GUI pixels) and the overlay message.
 */
public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final BossHealthOverlay bossOverlay;
    Component overlayMessage;

    public Hud(Minecraft minecraft, ChatComponent chat, BossHealthOverlay bossOverlay) { this.minecraft = minecraft; this.chat = chat; this.bossOverlay = bossOverlay; }

    public boolean isHidden() { return minecraft.options.hideGui; }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker tick) {
        Player player = minecraft.player;
        if (isHidden() || player == null) return;
        extractCrosshair(graphics, tick);
        extractFood(graphics, player, graphics.guiHeight() - 39, graphics.guiWidth() / 2 + 91);
        extractEffects(graphics, tick);
        bossOverlay.extractRenderState(graphics);
        Window window = minecraft.getWindow();
        int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
        int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
        chat.extractRenderState(graphics, minecraft.font, Gui.ticks(), mouseX, mouseY, minecraft.screen instanceof ChatScreen, false);
        if (overlayMessage != null) graphics.centeredText(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
    }

    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker tick) {
        if (minecraft.options.getCameraType() != CameraType.FIRST_PERSON) return;
        graphics.blitSprite(RenderPipelines.CROSSHAIR, Identifier.withDefaultNamespace("hud/crosshair"), (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15);
    }

    private void extractFood(GuiGraphicsExtractor graphics, Player player, int y, int right) {
        int food = player.getFoodData().getFoodLevel();
        for (int i = 0; i < 10; i++) {
            String sprite = 2 * i + 1 < food ? "hud/food_full" : 2 * i + 1 == food ? "hud/food_half" : "hud/food_empty";
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(sprite), right - i * 8 - 9, y, 9, 9);
        }
    }

    private void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker tick) {
        int x = graphics.guiWidth();
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            x -= 25;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Gui.getMobEffectSprite(effect.getEffect()), x + 3, 4, 18, 18);
        }
    }

    /** The sidebar objective's scores at the right edge; the stand-in's scoreboard shows none. */
    private void extractScoreboardSidebar(GuiGraphicsExtractor graphics, DeltaTracker tick) { }
}
