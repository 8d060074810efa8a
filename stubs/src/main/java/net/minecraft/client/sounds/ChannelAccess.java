// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.io.IOException;
import java.util.function.Consumer;

/** The channels sounds play on. */
public class ChannelAccess {
    /** One playing sound's channel; work on it goes through execute. */
    public static class ChannelHandle {
        private final Channel channel;
        private AudioStream stream;
        private boolean released;

        public ChannelHandle(Channel channel) { this.channel = channel; }

        public void execute(Consumer<Channel> task) { task.accept(channel); }

        /** Keeps the stream this channel plays; one arriving after the sound stopped is closed at once. */
        synchronized void attach(AudioStream stream) {
            this.stream = stream;
            if (released) release();
        }

        synchronized void release() {
            released = true;
            try { if (stream != null) stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
    }
}
