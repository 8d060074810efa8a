// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The corner notifications; the game shows none of its own here. */
public class ToastManager {
    private final Deque<Toast> queued = new ArrayDeque<>();

    public void extractRenderState(GuiGraphicsExtractor graphics) {}

    /** Queues a notification; the stand-in draws none. */
    public void addToast(Toast toast) { queued.add(toast); }
}
