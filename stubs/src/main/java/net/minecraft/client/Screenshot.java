// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Saves the frame as a PNG in the screenshots folder and reports the file in a chat message. Nothing is drawn here,
 * so the image is the target's size in black.
 */
public class Screenshot {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) { grab(gameDirectory, null, target, 1, callback); }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File folder = new File(gameDirectory, "screenshots");
        folder.mkdirs();
        File file = name == null ? freeFile(folder) : new File(folder, name);
        try {
            ImageIO.write(new BufferedImage(Math.max(1, target.width / downscale), Math.max(1, target.height / downscale), BufferedImage.TYPE_INT_RGB), "png", file);
            callback.accept(Component.literal("Saved screenshot as ").append(Component.literal(file.getName())
                    .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(file.getAbsolutePath())))));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    private static File freeFile(File folder) {
        String stamp = LocalDateTime.now().format(NAME);
        File file = new File(folder, stamp + ".png");
        for (int i = 1; file.exists(); i++) file = new File(folder, stamp + "_" + i + ".png");
        return file;
    }
}
