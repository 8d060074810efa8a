/*
 * Pure helpers that decide whether armor hiding applies to an owner and turn a percent setting
 * into a clamped alpha.
 */
package eu.velredex.client.armor;

import java.util.UUID;

public final class ArmorVisibility {
    public static boolean affects(String mode, UUID owner, UUID self, boolean accepted) {
        if (owner == null) return false;
        return switch (mode) {
            case "Everyone" -> true;
            case "Friends" -> accepted;
            // Any other mode string affects only the local player.
            default -> owner.equals(self);
        };
    }

    public static float opacity(boolean feature, boolean applies, boolean always, double percent) {
        if (!feature || !applies) return 1.0F;
        if (always) return 0.0F;
        // The percent is clamped to 0..100, so 40 gives 0.4 and 150 gives 1; NaN or an infinite
        // value gives full opacity.
        return Double.isFinite(percent) ? (float) Math.max(0.0D, Math.min(100.0D, percent)) / 100.0F : 1.0F;
    }

    public static int color(int color, float opacity) {
        // Scales only the alpha byte: 0xFF at opacity 0.5 rounds 127.5 to 128, so 0x80 with RGB
        // kept.
        return Math.round((color >>> 24) * Math.max(0.0F, Math.min(1.0F, opacity))) << 24 | color & 0x00FFFFFF;
    }

    private ArmorVisibility() {
    }
}
