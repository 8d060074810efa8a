package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;

/** Modifier key state, read by SDL scancode for both the left and right keys. */
public final class InputState {
    /**
     * SDL scancodes: 224/225/226 are left Ctrl/Shift/Alt, and 228/229/230 the right ones.
     */
    public static boolean control() { return PixoClient.key(224) || PixoClient.key(228); }
    public static boolean shift() { return PixoClient.key(225) || PixoClient.key(229); }
    public static boolean alt() { return PixoClient.key(226) || PixoClient.key(230); }

    private InputState() {}
}
