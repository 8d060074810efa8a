// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Keys by type and GLFW code. A key's name is built from its GLFW constant: GLFW_KEY_RIGHT_SHIFT is
 * "key.keyboard.right.shift", GLFW_MOUSE_BUTTON_LEFT is "key.mouse.left", other mouse buttons "key.mouse.N" (N from 1).
 */
public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) { return Type.KEYSYM.getOrCreate(event.key()); }

    /** The key saved under this name; unknown names throw IllegalArgumentException. */
    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            String rest = name.substring(type.prefix.length() + 1);
            for (Map.Entry<Integer, String> entry : type.names().entrySet()) if (entry.getValue().equals(rest)) return type.getOrCreate(entry.getKey());
            if (rest.matches("-?\\d+")) return type.getOrCreate(Integer.parseInt(rest) - type.numberBase);
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard", "GLFW_KEY_", 0), MOUSE("key.mouse", "GLFW_MOUSE_BUTTON_", 1);

        private final String prefix, constant;
        private final int numberBase; // added to a code to give the number in an unnamed key's name
        private final Map<Integer, Key> keys = new HashMap<>();
        private Map<Integer, String> names;

        Type(String prefix, String constant, int numberBase) { this.prefix = prefix; this.constant = constant; this.numberBase = numberBase; }

        public synchronized Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key != null) return key;
            String suffix = names().get(value);
            key = new Key(prefix + "." + (suffix != null ? suffix : String.valueOf(value + numberBase)), this, value);
            keys.put(value, key);
            BY_NAME.put(key.name, key);
            return key;
        }

        /** GLFW constant names of this type by code, lower case with dots; named mouse buttons win over numbered ones. */
        private synchronized Map<Integer, String> names() {
            if (names != null) return names;
            names = new HashMap<>();
            for (Field field : GLFW.class.getFields()) {
                String name = field.getName();
                if (!name.startsWith(constant) || field.getType() != int.class || !Modifier.isStatic(field.getModifiers()) || name.endsWith("_LAST")) continue;
                String suffix = name.substring(constant.length()).toLowerCase(Locale.ROOT).replace('_', '.');
                if (this == MOUSE && Character.isDigit(suffix.charAt(0))) continue;
                try { names.putIfAbsent(field.getInt(null), suffix); } catch (IllegalAccessException ignored) {}
            }
            return names;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        /** The name for people: "A", "Right Shift", "Left Button", "Button 4". */
        public Component getDisplayName() {
            String rest = name.substring(type.prefix.length() + 1);
            StringBuilder out = new StringBuilder();
            for (String word : rest.split("\\.")) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            if (type == Type.MOUSE) out.insert(0, Character.isDigit(rest.charAt(0)) ? "Button " : "").append(Character.isDigit(rest.charAt(0)) ? "" : " Button");
            return Component.literal(out.toString());
        }

        @Override public String toString() { return name; }
    }
}
