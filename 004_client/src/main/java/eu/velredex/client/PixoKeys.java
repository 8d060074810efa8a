/*
 * Registers extra client key mappings under a velredex controls category, appends them to the
 * vanilla array, and keeps them in sync with the active config profile. Each mapping's setKey
 * override writes changes back into the profile and saves. applyProfile pushes profile values into
 * the mappings with loading set, so those writes are suppressed. Until register runs, every lookup
 * finds nothing and returns false, nothing or "Unbound".
 */
package eu.velredex.client;

import com.mojang.blaze3d.platform.InputConstants;

import eu.velredex.client.config.ClientConfig;
import eu.velredex.fabric.SdlInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;

public final class PixoKeys {
  /**
   * Filled once by register; its ids are the only ones the other methods accept.
   */
  private static final Map<String, KeyMapping> KEYS = new LinkedHashMap<>();
  /**
   * True while applyProfile is setting keys, so the setKey override does not write the values it
   * is reading back into the profile and start a save for each key.
   */
  public static boolean loading;
  private static String activeProfile = "";

  public static KeyMapping[] register(KeyMapping[] vanilla) {
    // A second call returns the array untouched, so mappings are never created or appended twice.
    if (!KEYS.isEmpty()) return vanilla;
    var category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("velredex", "controls"));
    // Default codes are legacy key codes; social_wheel is a mouse button.
    Map.of("menu", 344, "zoom", 67, "freelook",
        342, "snaplook", 71, "emotes", 66,
        "fullbright", -1, "hide_armor", -1,
        "social_wheel", 2, "peek_chat", 88).forEach((id, code) -> {
      var key = new KeyMapping("key.velredex." + id,
          id.equals("social_wheel") ? InputConstants.Type.MOUSE : InputConstants.Type.KEYBOARD,
          id.equals("social_wheel") ? code : SdlInput.fromLegacy(code), category) {
        @Override
        public void setKey(InputConstants.Key bound) {
          super.setKey(bound);
          // Persists only user-driven rebinds. The key name is always stored, and keyboard keys
          // also store a legacy code, so applyProfile can read back either form.
          if (loading || PixoClient.config() == null) return;
          ClientConfig.Profile profile = PixoClient.config().profile();
          profile.bindings.put(id, bound.getName());
          if (bound.getType() == InputConstants.Type.KEYBOARD)
            profile.keys.put(id, SdlInput.toLegacy(bound.getValue()));
          PixoClient.saveAsync(null);
        }
      };
      KEYS.put(id, key);
    });
    var result = new ArrayList<>(Arrays.asList(vanilla));
    result.addAll(KEYS.values());
    return result.toArray(KeyMapping[]::new);
  }

  public static void applyProfile() {
    if (KEYS.isEmpty() || PixoClient.config() == null) return;
    loading = true;
    var profile = PixoClient.config().profile();
    KEYS.forEach((id, key) -> {
      try {
        // A stored binding name wins; otherwise the legacy code is converted. Any RuntimeException
        // from either path resets this key to its default instead of aborting the loop.
        key.setKey(profile.bindings.containsKey(id) ? InputConstants.getKey(profile.bindings.get(id))
            : InputConstants.Type.KEYBOARD.getOrCreate(SdlInput.fromLegacy(profile.keys.get(id))));
      } catch (RuntimeException exception) {
        key.setKey(key.getDefaultKey());
      }
    });
    // Remembered so profileChanged can skip reapplying while the active profile name is unchanged.
    activeProfile = PixoClient.config().active();
    loading = false;
    // Rebuilds KeyMapping's lookup once, after all keys have changed.
    KeyMapping.resetMapping();
  }

  public static void profileChanged() {
    if (PixoClient.config() != null && !activeProfile.equals(PixoClient.config().active())) applyProfile();
  }

  public static boolean matches(String id, int code, int scan) {
    // Builds a synthetic key event with no modifiers and asks the mapping whether it matches.
    return KEYS.containsKey(id) && KEYS.get(id).matches(new KeyEvent(code, scan, 0));
  }

  public static boolean mouse(String id, int button) {
    return KEYS.containsKey(id) && KEYS.get(id).matchesMouse(new MouseButtonEvent(0, 0, new MouseButtonInfo(button, 0)));
  }

  public static boolean down(String id) {
    var key = KEYS.get(id);
    if (key == null || key.isUnbound()) return false;
    // Polls the live device state rather than KeyMapping's tracked pressed state. The bound key is
    // recovered by parsing saveString, and only a result of 1 counts as down.
    var bound = InputConstants.getKey(key.saveString());
    long window = Minecraft.getInstance().getWindow().handle();
    return bound.getType() == InputConstants.Type.MOUSE ? SdlInput.mouseDown(bound.getValue()) == 1
        : bound.getType() == InputConstants.Type.KEYBOARD && SdlInput.keyDown(window, bound.getValue()) == 1;
  }

  public static boolean held(String id) {
    var key = KEYS.get(id);
    return key != null && !key.isUnbound() && key.isDown();
  }

  public static boolean has(String id) { return KEYS.containsKey(id); }

  public static void bind(String id, InputConstants.Key key) {
    var binding = KEYS.get(id);
    if (binding == null) return;
    binding.setKey(key);
    // setKey runs here with loading false, so the profile is updated and saved as well as the
    // vanilla options.
    KeyMapping.resetMapping();
    Minecraft.getInstance().options.save();
  }

  public static String label(String id) {
    var key = KEYS.get(id);
    return key == null || key.isUnbound() ? "Unbound" : key.getTranslatedKeyMessage().getString();
  }

  private PixoKeys() {}
}
