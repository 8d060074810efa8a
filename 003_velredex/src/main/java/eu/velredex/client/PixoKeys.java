/*
 * Registers the mod's own key bindings once by appending them to the given array, and mirrors each
 * binding change into the active config profile. applyProfile pushes the stored profile bindings
 * back onto the keys. While it does so, the static loading flag stops the overridden setter from
 * writing them back and saving. Other code queries keys by string id through matches, mouse, down,
 * held, label and bind. Any of these calls on an id that was never registered returns false, does
 * nothing or reports Unbound.
 */
package eu.velredex.client;

import eu.velredex.client.config.ClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class PixoKeys {

    /**
     * Keyed by short id such as "zoom". Insertion order follows the iteration of the defaults map.
     * A non-empty map also marks that registration has already happened.
     */
    private static final Map<String, class_304> KEYS = new LinkedHashMap<>();
    /**
     * True only while applyProfile sets keys, so the setter override skips writing back to the
     * profile and saving.
     */
    public static boolean loading;
    /**
     * Name of the profile applied last; profileChanged compares against it so a profile switch
     * reapplies bindings once.
     */
    private static String activeProfile = "";

    public static class_304[] register(class_304[] vanilla) {
        // A second call returns the array unchanged, so keys are never registered twice.
        if (!KEYS.isEmpty()) return vanilla;

        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("velredex", "controls"));
        // A code of -1 gives the key no default binding. These ids are the only ones the later
        // lookups accept.
        Map<String, Integer> defaults = Map.of(
                "menu", GLFW.GLFW_KEY_RIGHT_SHIFT, "zoom", GLFW.GLFW_KEY_C, "freelook", GLFW.GLFW_KEY_LEFT_ALT,
                "snaplook", GLFW.GLFW_KEY_G, "emotes", GLFW.GLFW_KEY_B, "fullbright", -1, "hide_armor", -1,
                // The social wheel is bound to mouse button 2 (middle click) rather than a key.
                "social_wheel", 2, "peek_chat", GLFW.GLFW_KEY_X);
        defaults.forEach((id, code) -> {
            // social_wheel is the only key created with the mouse input type, which is why its
            // default code 2 refers to a mouse button.
            class_304 key = new class_304("key.velredex." + id, id.equals("social_wheel")
                    ? class_3675.class_307.field_1672 : class_3675.class_307.field_1668, code, category) {
                @Override public void method_1422(class_3675.class_306 value) {
                    super.method_1422(value);
                    // Skipped while loading; otherwise applying a profile would rewrite that same
                    // profile and queue a save for every key.
                    if (!loading && PixoClient.config() != null) {
                        ClientConfig.Profile profile = PixoClient.config().profile();
                        // The text form is stored for every input type. The numeric code is kept
                        // in keys only for keyboard input, and applyProfile falls back to it when
                        // no text entry exists.
                        profile.bindings.put(id, value.method_1441());
                        if (value.method_1442() == class_3675.class_307.field_1668) profile.keys.put(id, value.method_1444());
                        PixoClient.saveAsync(null);
                    }
                }
            };
            KEYS.put(id, key);
        });
        // Copies the given array, so the result holds the original entries followed by the mod's
        // keys.
        ArrayList<class_304> result = new ArrayList<>(Arrays.asList(vanilla));
        result.addAll(KEYS.values());
        return result.toArray(class_304[]::new);
    }

    public static void applyProfile() {
        if (KEYS.isEmpty() || PixoClient.config() == null) return;
        loading = true;
        ClientConfig.Profile profile = PixoClient.config().profile();
        KEYS.forEach((id, key) -> {
            try {
                // A text binding wins when present; otherwise the stored keyboard code is used.
                // Any runtime failure while reading either one falls into the catch.
                key.method_1422(profile.bindings.containsKey(id)
                        ? class_3675.method_15981(profile.bindings.get(id))
                        : class_3675.class_307.field_1668.method_1447(profile.keys.get(id)));
            } catch (RuntimeException ignored) {
                // Old or corrupt profile text: that key returns to its built-in binding, keeping the rest intact.
                key.method_1422(key.method_1429());
            }
        });
        // Recorded so profileChanged does nothing until the config reports a different active
        // profile name.
        activeProfile = PixoClient.config().active();
        loading = false;
        class_304.method_1426();
    }

    public static void profileChanged() {
        if (PixoClient.config() != null && !activeProfile.equals(PixoClient.config().active())) applyProfile();
    }

    public static boolean matches(String id, int key, int scan) {
        // Builds a key event from the raw key and scan codes with a modifier value of 0. An
        // unknown id returns false without building anything.
        return KEYS.containsKey(id) && KEYS.get(id).method_1417(new class_11908(key, scan, 0));
    }

    public static boolean mouse(String id, int button) {
        // Wraps the button in an input event at position 0,0 with a modifier value of 0.
        return KEYS.containsKey(id) && KEYS.get(id).method_1433(new class_11909(0.0D, 0.0D, new class_11910(button, 0)));
    }

    /**
     * Reads the physical state from GLFW for the game window instead of the binding's own held
     * state. Unknown ids and unbound keys return false, and so does any input type other than
     * mouse or keyboard.
     */
    public static boolean down(String id) {
        class_304 key = KEYS.get(id);
        if (key == null || key.method_1415()) return false;
        // Parses the binding's stored text form back into an input value to learn its type and
        // code.
        class_3675.class_306 value = class_3675.method_15981(key.method_1428());
        long window = class_310.method_1551().method_22683().method_4490();
        return value.method_1442() == class_3675.class_307.field_1672
                ? GLFW.glfwGetMouseButton(window, value.method_1444()) == GLFW.GLFW_PRESS
                : value.method_1442() == class_3675.class_307.field_1668 && GLFW.glfwGetKey(window, value.method_1444()) == GLFW.GLFW_PRESS;
    }

    /**
     * Unlike down, relies on the binding's own held state rather than polling GLFW.
     */
    public static boolean held(String id) {
        class_304 key = KEYS.get(id);
        return key != null && !key.method_1415() && key.method_1434();
    }

    public static boolean has(String id) { return KEYS.containsKey(id); }

    /**
     * Sets the key, then makes the same follow-up call as applyProfile and one on the game's
     * options object. The profile also picks up the change through the setter override, unless
     * loading is set.
     */
    public static void bind(String id, class_3675.class_306 value) {
        class_304 key = KEYS.get(id);
        if (key == null) return;
        key.method_1422(value);
        class_304.method_1426();
        class_310.method_1551().field_1690.method_1640();
    }

    /**
     * Unknown or unbound ids read "Unbound"; otherwise the binding's display text is returned.
     */
    public static String label(String id) {
        class_304 key = KEYS.get(id);
        return key == null || key.method_1415() ? "Unbound" : key.method_16007().getString();
    }

    private PixoKeys() {}
}
