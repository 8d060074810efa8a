// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.resources;

/** A "namespace:path" name. The namespace takes a-z 0-9 _ - . and the path also /; no namespace means "minecraft". */
public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // A bad character throws IllegalArgumentException in this stub, while Minecraft throws its
        // own identifier exception type.
        if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    private static boolean valid(String text, boolean path) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
        }
        return path || !text.isEmpty();
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPrefix(String prefix) { return new Identifier(namespace, prefix + path); }

    @Override public boolean equals(Object o) { return this == o || o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
