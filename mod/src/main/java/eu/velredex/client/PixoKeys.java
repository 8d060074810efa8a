/*
 * Registers the mod's own key mappings once, appends them to the vanilla array, and keeps them in
 * sync with the active config profile. Each mapping's setKey writes the new binding into the
 * current profile and saves in the background, unless the static loading flag is set. applyProfile
 * sets that flag while it pushes stored bindings into the mappings, so reapplying a profile never
 * writes back into it. profileChanged reapplies only when the active profile name differs from the
 * last one applied. The query helpers look mappings up by short id and answer false or "Unbound"
 * for ids that were never registered.
 */
package eu.velredex.client;

import com.mojang.blaze3d.platform.InputConstants;

import eu.velredex.client.config.ClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class PixoKeys {
    /**
     * Keyed by short id such as "zoom"; being non-empty also marks that register has already run.
     */
    private static final Map<String, KeyMapping> KEYS = new LinkedHashMap<>();
    /**
     * While true, setKey changes are not copied into the profile or saved; applyProfile sets it
     * around its own setKey calls.
     */
    public static boolean loading;
    private static String activeProfile = "";

    public static KeyMapping[] register(KeyMapping[] vanilla) {
        // A repeated call returns the vanilla array unchanged, so the mappings are neither rebuilt
        // nor listed twice.
        if (!KEYS.isEmpty()) return vanilla;
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("velredex", "controls"));
        // A code of -1 gives an unbound default; social_wheel is the only mouse mapping, since its
        // default is a mouse button rather than a keyboard key.
        Map.of("menu", GLFW.GLFW_KEY_RIGHT_SHIFT, "zoom", GLFW.GLFW_KEY_C, "freelook", GLFW.GLFW_KEY_LEFT_ALT,
                "snaplook", GLFW.GLFW_KEY_G, "emotes", GLFW.GLFW_KEY_B, "fullbright", -1, "hide_armor", -1,
                "social_wheel", GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "peek_chat", GLFW.GLFW_KEY_X).forEach((id, code) -> {
            KeyMapping mapping = new KeyMapping("key.velredex." + id,
                    id.equals("social_wheel") ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM, code, category) {
                @Override
                public void setKey(InputConstants.Key key) {
                    super.setKey(key);
                    if (!loading && PixoClient.config() != null) {
                        ClientConfig.Profile profile = PixoClient.config().profile();
                        // The name is stored for every input type, but the numeric code only for
                        // keyboard keys, so a mouse binding leaves any older keys entry in place.
                        profile.bindings.put(id, key.getName());
                        if (key.getType() == InputConstants.Type.KEYSYM) profile.keys.put(id, key.getValue());
                        PixoClient.saveAsync(null);
                    }
                }
            };
            KEYS.put(id, mapping);
        });
        List<KeyMapping> result = new ArrayList<>(Arrays.asList(vanilla));
        result.addAll(KEYS.values());
        return result.toArray(KeyMapping[]::new);
    }

    public static void applyProfile() {
        if (KEYS.isEmpty() || PixoClient.config() == null) return;
        loading = true;
        ClientConfig.Profile profile = PixoClient.config().profile();
        KEYS.forEach((id, mapping) -> {
            try {
                // A stored name wins over the numeric code; a missing code or an unparsable name
                // throws, and the catch falls back to the default key.
                mapping.setKey(profile.bindings.containsKey(id)
                        ? InputConstants.getKey(profile.bindings.get(id))
                        : InputConstants.Type.KEYSYM.getOrCreate(profile.keys.get(id)));
            } catch (RuntimeException ignored) {
                mapping.setKey(mapping.getDefaultKey());
            }
        });
        // Recorded so that profileChanged can skip reapplying the same profile.
        activeProfile = PixoClient.config().active();
        loading = false;
        // Rebuilds vanilla's key-to-mapping lookup so that the new bindings take effect.
        KeyMapping.resetMapping();
    }

    public static void profileChanged() {
        if (PixoClient.config() != null && !activeProfile.equals(PixoClient.config().active())) applyProfile();
    }

    /**
     * Tests a raw key and scan code against the mapping through a synthetic event with no
     * modifiers.
     */
    public static boolean matches(String id, int key, int scan) {
        return KEYS.containsKey(id) && KEYS.get(id).matches(new KeyEvent(key, scan, 0));
    }

    public static boolean mouse(String id, int button) {
        return KEYS.containsKey(id) && KEYS.get(id).matchesMouse(new MouseButtonEvent(0, 0, new MouseButtonInfo(button, 0)));
    }

    /**
     * Polls GLFW for the physical state of the bound key or button, independent of the mapping's
     * own pressed flag; 1 is GLFW_PRESS.
     */
    public static boolean down(String id) {
        KeyMapping mapping = KEYS.get(id);
        if (mapping == null || mapping.isUnbound()) return false;
        InputConstants.Key key = InputConstants.getKey(mapping.saveString());
        var window = Minecraft.getInstance().getWindow().handle();
        return key.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.getValue()) == 1
                : key.getType() == InputConstants.Type.KEYSYM && GLFW.glfwGetKey(window, key.getValue()) == 1;
    }

    /**
     * Unlike down, this relies on the pressed state that vanilla tracks for the mapping.
     */
    public static boolean held(String id) {
        KeyMapping mapping = KEYS.get(id);
        return mapping != null && !mapping.isUnbound() && mapping.isDown();
    }

    public static boolean has(String id) {
        return KEYS.containsKey(id);
    }

    public static void bind(String id, InputConstants.Key key) {
        KeyMapping mapping = KEYS.get(id);
        if (mapping == null) return;
        // Outside loading, setKey also stores the binding in the profile; the vanilla options file
        // is then saved as well.
        mapping.setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    public static String label(String id) {
        KeyMapping mapping = KEYS.get(id);
        return mapping == null || mapping.isUnbound() ? "Unbound" : mapping.getTranslatedKeyMessage().getString();
    }

    private PixoKeys() {
    }
}
