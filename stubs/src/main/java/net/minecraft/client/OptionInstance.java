// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

/** One setting: its name in options.txt and its current value. */
public final class OptionInstance<T> {
    private final String name;
    private T value;

    public OptionInstance(String name, T initial) { this.name = name; this.value = initial; }

    public String name() { return name; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }

    /** Sets the value from its text in options.txt, read as the type of the current value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void load(String text) {
        Object parsed = value instanceof Boolean ? Boolean.valueOf(text) : value instanceof Integer ? Integer.valueOf(text)
                : value instanceof Double ? Double.valueOf(text) : value instanceof Enum<?> e ? Enum.valueOf((Class) e.getDeclaringClass(), text) : text;
        value = (T) parsed;
    }

    @Override public String toString() { return value instanceof Enum<?> e ? e.name() : String.valueOf(value); }
}
