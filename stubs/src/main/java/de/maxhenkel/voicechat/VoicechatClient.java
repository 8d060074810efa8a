// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.config.PlayerVolumeConfig;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** The voice chat mod's client side: its settings and the per-player volumes (config/voicechat in the game directory). */
public abstract class VoicechatClient {
    public static ClientConfig CLIENT_CONFIG = new ClientConfig();
    public static PlayerVolumeConfig PLAYER_VOLUME_CONFIG = new PlayerVolumeConfig(gameDirectory().resolve("config/voicechat/voicechat-volumes.properties"));

    private static Path gameDirectory() { Minecraft mc = Minecraft.getInstance(); return mc == null ? Path.of("") : mc.gameDirectory.toPath(); }
}
