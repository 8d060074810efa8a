// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.lwjgl.glfw.GLFW;

/** The game's settings and key mappings, kept in options.txt in the game directory as "name:value" lines. */
public class Options {
    /**
     * Only these twelve mappings exist in this stub, so load skips a key_ line for any other
     * mapping, such as the inventory or hotbar keys the game also defines.
     */
    public final KeyMapping keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyAttack, keyUse, keyChat, keyCommand, keyScreenshot;
    public KeyMapping[] keyMappings;
    public boolean hideGui, smoothCamera;
    /** The selected resource packs, lowest first: "file/<name>" is the folder or zip of that name in resourcepacks/. */
    public List<String> resourcePacks = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;
    private PreferredGraphicsApi preferredGraphicsBackendFromStartup;
    private final List<OptionInstance<?>> options = new ArrayList<>();
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Boolean> bobView = option("bobView", true), hideSplashTexts = option("hideSplashTexts", false),
            entityShadows = option("entityShadows", true),
            ambientOcclusion = option("ambientOcclusion", true), cutoutLeaves = option("cutoutLeaves", true), vignette = option("vignette", true),
            improvedTransparency = option("improvedTransparency", false), enableVsync = option("enableVsync", true);
    private final OptionInstance<Double> gamma = option("gamma", 0.5), darknessEffectScale = option("darknessEffectScale", 1.0),
            chatOpacity = option("chatOpacity", 1.0), chatScale = option("chatScale", 1.0), chatLineSpacing = option("chatLineSpacing", 0.0),
            entityDistanceScaling = option("entityDistanceScaling", 1.0);
    private final OptionInstance<Integer> renderDistance = option("renderDistance", 12), simulationDistance = option("simulationDistance", 12),
            biomeBlendRadius = option("biomeBlendRadius", 2), menuBackgroundBlurriness = option("menuBackgroundBlurriness", 5),
            mipmapLevels = option("mipmapLevels", 4), fov = option("fov", 70), maxAnisotropyBit = option("maxAnisotropyBit", 0), framerateLimit = option("framerateLimit", 120);
    private final OptionInstance<ChatVisiblity> chatVisibility = option("chatVisibility", ChatVisiblity.FULL);
    private final OptionInstance<CloudStatus> cloudStatus = option("cloudStatus", CloudStatus.FANCY);
    private final OptionInstance<ParticleStatus> particles = option("particles", ParticleStatus.ALL);
    private final OptionInstance<GraphicsPreset> graphicsPreset = option("graphicsPreset", GraphicsPreset.FANCY);
    private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = option("preferredGraphicsBackend", PreferredGraphicsApi.DEFAULT);

    public Options(Minecraft minecraft, File gameDirectory) {
        optionsFile = new File(gameDirectory, "options.txt");
        KeyMapping.Category movement = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
        KeyMapping.Category gameplay = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
        KeyMapping.Category multiplayer = KeyMapping.Category.register(Identifier.withDefaultNamespace("multiplayer"));
        KeyMapping.Category misc = KeyMapping.Category.register(Identifier.withDefaultNamespace("misc"));
        keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, movement);
        keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, movement);
        keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, movement);
        keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, movement);
        keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, movement);
        keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, movement);
        keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, movement);
        keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, gameplay);
        keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, gameplay);
        keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_T, multiplayer);
        keyCommand = new KeyMapping("key.command", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SLASH, multiplayer);
        keyScreenshot = new KeyMapping("key.screenshot", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F2, misc);
        keyMappings = new KeyMapping[] {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyAttack, keyUse, keyChat, keyCommand, keyScreenshot};
        for (SoundSource source : SoundSource.values())
            soundSourceVolumes.put(source, createSoundSliderOptionInstance("soundCategory_" + source.name().toLowerCase(Locale.ROOT), source));
        load();
    }

    private <T> OptionInstance<T> option(String name, T initial) {
        OptionInstance<T> option = new OptionInstance<>(name, initial);
        options.add(option);
        return option;
    }

    /**
     * The source argument is ignored here and the value is a plain double with no range check,
     * whereas the game builds a slider from 0 to 1 whose changes reach the sound manager for that
     * source.
     */
    private OptionInstance<Double> createSoundSliderOptionInstance(String name, SoundSource source) { return option(name, 1.0); }

    public File getFile() { return optionsFile; }

    /** Reads options.txt if there is one; unknown lines and values that do not parse are skipped. */
    public void load() {
        if (optionsFile.exists()) {
            try {
                for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String name = line.substring(0, colon), value = line.substring(colon + 1);
                    try {
                        for (KeyMapping mapping : keyMappings) if (name.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                        for (OptionInstance<?> option : options) if (name.equals(option.name())) option.load(value);
                        if (name.equals("resourcePacks")) resourcePacks = new ArrayList<>(JsonParser.parseString(value).getAsJsonArray().asList().stream().map(e -> e.getAsString()).toList());
                    } catch (RuntimeException ignored) {}
                }
            } catch (IOException ignored) {}
        }
        KeyMapping.resetMapping();
        preferredGraphicsBackendFromStartup = preferredGraphicsBackend.get();
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (OptionInstance<?> option : options) lines.add(option.name() + ":" + option);
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        lines.add("resourcePacks:" + new Gson().toJson(resourcePacks));
        // A failed write is dropped silently in this stub, where the game logs an error.
        try { Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8); } catch (IOException ignored) {}
    }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
    public float getSoundSourceVolume(SoundSource source) { return soundSourceVolumes.get(source).get().floatValue(); }
    public int getMenuBackgroundBlurriness() { return menuBackgroundBlurriness.get(); }
    public void applyGraphicsPreset(GraphicsPreset preset) { graphicsPreset.set(preset); }

    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> hideSplashTexts() { return hideSplashTexts; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> vignette() { return vignette; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Double> chatOpacity() { return chatOpacity; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatLineSpacing() { return chatLineSpacing; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> maxAnisotropyBit() { return maxAnisotropyBit; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() { return preferredGraphicsBackend; }
}
