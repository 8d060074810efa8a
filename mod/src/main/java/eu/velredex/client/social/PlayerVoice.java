/*
 * Mutes and unmutes single players through the voice chat mod's per-player volume config, where a
 * volume of zero or less counts as muted. Muting first keeps the player's positive volume in an
 * in-memory map, so unmuting can put it back, or use 1.0 if nothing was kept.
 */
package eu.velredex.client.social;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.config.PlayerVolumeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class PlayerVoice {
    private static final Map<UUID, Double> previous = new HashMap<>();

    /**
     * A LinkageError here means the voice chat classes are missing at runtime, so the feature
     * reports itself as unavailable instead of crashing.
     */
    static boolean available() {
        try {
            return VoicechatClient.PLAYER_VOLUME_CONFIG != null;
        } catch (LinkageError error) {
            return false;
        }
    }

    static boolean muted(UUID id) {
        return available() && VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(id) <= 0D;
    }

    static boolean setMuted(UUID id, String name, boolean mute) {
        if (!available()) {
            return false;
        }
        PlayerVolumeConfig config = VoicechatClient.PLAYER_VOLUME_CONFIG;
        if (mute) {
            var volume = config.getVolume(id);
            // Only positive volumes are kept, so muting a player who is already muted leaves the
            // earlier remembered level in place.
            if (volume > 0D) {
                previous.put(id, volume);
            }
            config.setVolume(id, 0D, new String[] {"Volume of " + name});
        } else {
            config.setVolume(id, previous.getOrDefault(id, 1D), new String[] {"Volume of " + name});
        }
        config.save();
        return true;
    }

    private PlayerVoice() {
    }
}
