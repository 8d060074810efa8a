// Stand-in for Simple Voice Chat: only what Velredex uses, written from its callers.
package de.maxhenkel.voicechat.config;

/** The voice chat's client settings. */
public class ClientConfig {
    public final Entry<Boolean> disabled = new Entry<>(false);
    public final Entry<Double> voiceChatVolume = new Entry<>(1D);

    /** One setting's value. */
    public static final class Entry<T> {
        private volatile T value;
        Entry(T value) { this.value = value; }
        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }
}
