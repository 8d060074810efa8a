package eu.velredex.client.servermedia;

import eu.velredex.client.PixoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

/** Draws server media: list row banners, list icons and the tab list banner. Nothing is drawn until an image is ready. */
public final class ServerMediaDraw {
    private static boolean enabled(String option) { return PixoClient.on("server_media") && PixoClient.bool("server_media", option); }

    private static ServerMedia.Texture texture(String address, boolean icon, boolean banner) {
        ServerMediaIndex.Server server = ServerMedia.find(address);
        if (server == null) return null;
        // The icon flag wins over the banner flag. With neither flag set, the list background is
        // used.
        return ServerMedia.texture(icon ? server.icon() : banner ? server.tabBanner() : server.listBackground());
    }

    /** Cover-fits the server's background into a row, dimmed so the row labels stay readable. */
    public static void row(GuiGraphicsExtractor g, String address, int x, int y, int w, int h) {
        if (w < 1 || h < 1 || !enabled("list")) return;
        ServerMedia.Texture t = texture(address, false, false);
        if (t == null) return;
        // The cropped source rectangle is stretched to exactly w by h, so the row is always fully
        // covered.
        ServerMediaLayout.Crop crop = ServerMediaLayout.crop(t.width(), t.height(), w, h, true);
        g.blit(RenderPipelines.GUI_TEXTURED, t.id(), x, y, crop.u(), crop.v(), w, h, crop.width(), crop.height(), t.width(), t.height());
        // The gradient is darker at the top (alpha 0x90) than at the bottom (0x50).
        g.fillGradient(x, y, x + w, y + h, 0x90000000, 0x50000000);
    }

    /** Draws the server's 32 x 32 icon where vanilla draws its own; false leaves vanilla's. */
    public static boolean icon(GuiGraphicsExtractor g, String address, int x, int y) {
        if (!enabled("icons")) return false;
        ServerMedia.Texture t = texture(address, true, false);
        if (t == null) return false;
        ServerMediaLayout.Crop crop = ServerMediaLayout.crop(t.width(), t.height(), 32, 32, false);
        g.blit(RenderPipelines.GUI_TEXTURED, t.id(), x, y, crop.u(), crop.v(), 32, 32, crop.width(), crop.height(), t.width(), t.height());
        return true;
    }

    /** Draws the current server's banner above the tab list and returns how far the list moves down. */
    public static int tab(GuiGraphicsExtractor g, int screenWidth, Component header, Component footer) {
        var server = Minecraft.getInstance().getCurrentServer();
        if (server == null || !enabled("tab")) return 0;
        ServerMediaIndex.Server media = ServerMedia.find(server.ip);
        ServerMedia.Texture t = texture(server.ip, false, true);
        if (media == null || t == null) return 0;
        // At least 10 pixels stay free on each side. A screen 20 pixels wide or narrower draws
        // nothing.
        int w = Math.min(media.tabWidth(), screenWidth - 20);
        if (w < 1) return 0;
        // The height keeps the texture's aspect ratio: a 600 x 100 banner at w = 300 gets h = 50,
        // and h is never less than 1.
        int h = Math.max(1, Math.round((float) w * t.height() / t.width()));
        g.blit(RenderPipelines.GUI_TEXTURED, t.id(), (screenWidth - w) / 2, 10, 0, 0, w, h, t.width(), t.height(), t.width(), t.height());
        // This is the banner's height plus a 4-pixel gap.
        return h + 4;
    }

    private ServerMediaDraw() {}
}
