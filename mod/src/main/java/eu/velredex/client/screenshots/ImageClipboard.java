/*
 * Copies a BufferedImage onto the Windows clipboard as a device-independent bitmap through JNA
 * calls into kernel32 and user32. copy first converts the image with dib, then allocates a global
 * memory block, fills it while it is locked, and hands it to the clipboard opened for the given
 * native window handle. Two flags drive cleanup: the clipboard is closed only if it was opened,
 * and the block is freed only if the clipboard did not accept it. On other platforms copy throws
 * before any native library is loaded.
 */
package eu.velredex.client.screenshots;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Small, isolated OS clipboard bridge. */
public final class ImageClipboard {
    public static void copy(BufferedImage source, long nativeWindow) throws IOException {
        if (!Platform.isWindows()) throw new IOException("Image copying is currently available on Windows");
        byte[] dib = dib(source);
        Memory k = Native.load("kernel32", Memory.class);
        Clipboard u = Native.load("user32", Clipboard.class);
        // The block is sized to the exact DIB byte count; a null result means nothing was
        // allocated, so the method throws before the try and nothing needs freeing.
        Pointer block = k.GlobalAlloc(0x2, new BaseTSD.SIZE_T(dib.length));
        if (block == null) throw new IOException("Clipboard allocation failed");
        boolean open = false;
        boolean owned = false;
        try {
            // The block is locked only long enough to copy the bytes in; the inner finally unlocks
            // it even if the write throws.
            Pointer target = k.GlobalLock(block);
            if (target == null) throw new IOException("Clipboard memory unavailable");
            try {
                target.write(0, dib, 0, dib.length);
            } finally {
                k.GlobalUnlock(block);
            }
            // When the clipboard cannot be opened, open stays false, so the finally skips
            // CloseClipboard but still frees the block.
            open = u.OpenClipboard(new Pointer(nativeWindow));
            if (!open) throw new IOException("Clipboard is busy; try again");
            // Short-circuiting means SetClipboardData is not attempted if emptying fails; a null
            // return means the clipboard did not take the block.
            if (!u.EmptyClipboard() || u.SetClipboardData(8, block) == null) throw new IOException("Could not copy image");
            // After SetClipboardData succeeds the clipboard holds the block, so the finally must
            // not free it.
            owned = true;
        } finally {
            if (open) u.CloseClipboard();
            if (!owned) k.GlobalFree(block);
        }
    }

    /**
     * Drawing into a new TYPE_INT_RGB image gives the BMP encoder a plain RGB raster whatever the
     * source type is. Transparent source pixels are composited onto the new image's initial black
     * pixels.
     */
    static byte[] dib(BufferedImage source) throws IOException {
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        try { graphics.drawImage(source, 0, 0, null); } finally { graphics.dispose(); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts the format, which is reported here as
        // an IOException.
        if (!ImageIO.write(rgb, "bmp", out)) throw new IOException("No bitmap encoder");
        byte[] bmp = out.toByteArray();
        return Arrays.copyOfRange(bmp, 14, bmp.length); // BMP file header; clipboard wants BITMAPINFO.
    }

    private ImageClipboard() {}
    /**
     * JNA binds each method to the library export of the same name, using the stdcall convention
     * that StdCallLibrary selects.
     */
    private interface Memory extends StdCallLibrary {
        Pointer GlobalAlloc(int flags, BaseTSD.SIZE_T size);
        Pointer GlobalLock(Pointer block);
        boolean GlobalUnlock(Pointer block);
        Pointer GlobalFree(Pointer block);
    }
    private interface Clipboard extends StdCallLibrary {
        boolean OpenClipboard(Pointer owner);
        boolean EmptyClipboard();
        Pointer SetClipboardData(int format, Pointer data);
        boolean CloseClipboard();
    }
}
