/*
 * Keeps the client's settings as named profiles, saved as pretty-printed JSON in profiles.json
 * under the given directory. load reads and checks that file; if it is damaged, load backs it up
 * and starts fresh. It then runs normalize on every profile, so each one has defaults, bounded
 * values and a State for each module spec. profile, state and enabled read the active profile
 * through currentProfile, which starts null until load, select, create or delete sets it. The
 * profile methods edit the shared Data map, and save writes the whole Data tree through a
 * temporary file. Account cosmetics live in a separate Profile outside Data.
 */
package eu.velredex.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.velredex.client.chat.ChatLayout;
import eu.velredex.client.hud.HudPlacement;
import eu.velredex.client.network.ServerPolicy;
import eu.velredex.client.render.NameStyle;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ClientConfig {
    /**
     * Shared Gson instance used for the file, for the JSON round-trip deep copies in create and
     * importProfile, and for turning values into JSON trees in State.set.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once in the constructor; the backup copy and the temporary write file are both
     * created beside it.
     */
    private final Path file;

    /**
     * Per-module state: an enabled flag, an x/y position that normalize clamps to 0..1, anchors,
     * and a settings map of JSON values keyed by option key. moduleId is transient, so Gson never
     * reads or writes it; state() and normalize stamp it so bool can pass it to ServerPolicy.
     */
    public static final class State {
        private transient String moduleId = "";
        public boolean enabled;
        public double x = 0.02, y = 0.05;
        public int anchorX = -1, anchorY = -1;
        public double widthReference;
        public HudPlacement placement;
        public Map<String, JsonElement> settings = new LinkedHashMap<>();
        /**
         * A missing key makes settings.get return null, and the call then throws
         * NullPointerException. Because of the short-circuit &&, the policy is only asked when the
         * stored value is true.
         */
        public boolean bool(String key) { return settings.get(key).getAsBoolean() && ServerPolicy.allowed(moduleId, key); }
        public double number(String key) { return settings.get(key).getAsDouble(); }
        public String text(String key) { return settings.get(key).getAsString(); }
        /**
         * Values are stored as Gson trees, so set("scale", 1) stores the JSON number 1 and
         * number("scale") later reads it back as 1.0.
         */
        public void set(String key, Object value) { settings.put(key, GSON.toJsonTree(value)); }
    }

    /**
     * One named configuration. Gson skips the transient fields (cosmetic ids, cape flags, icon
     * sharing, aura colours, chroma keys), so they are not saved. When a profile is rebuilt from
     * JSON, they keep their field initializers.
     */
    public static final class Profile {
        public ChatLayout chat = new ChatLayout();
        public transient String capeId = "hd", iconId = "velredex", wingId = "", shieldId = "", auraId = "";
        public transient int capeFlags = 7;
        public transient boolean shareIcon = true;
        public transient Map<String, String> auraColors = new HashMap<>();
        public transient Set<String> cosmeticChroma = new HashSet<>();
        /**
         * Empty string marks an empty slot; normalize keeps exactly six entries.
         */
        public List<String> emoteSlots = new ArrayList<>(List.of("", "", "", "", "", ""));
        public String interfaceDesign = "Classic";
        public boolean darkMode, serverFriendHeads = true, inboxNotifications = true;
        public int uiFontRevision;
        public NameStyle nameStyle = new NameStyle();
        public Map<String, State> modules = new LinkedHashMap<>();
        /**
         * normalize swaps in a fresh all-false array of the same length when PixelPattern.size
         * reports zero.
         */
        public boolean[] pixels = new boolean[289];
        public boolean snap = true;
        public int hudFormat, fancyGuiRevision;
        public boolean sections = true, smoothText = true;
        public List<String> customColors = new ArrayList<>();
        public boolean fancyGui = false, menuBlur = true, windowShadow = true, rememberMenu = true, animations = true, hoverFade = true, animatedBackground = true, startupAnimation = true;
        public String menuBackground = "classic";
        public int menuMusicTrack = 5;
        public boolean menuMusicPaused, uiSounds = true, hideHudInDebug = true;
        public boolean voiceFallback = true, voiceCalls = true, friendNotifications = true, friendRequestBadge = true, friendNotificationsLeft = false;
        public Map<String, String> bindings = new LinkedHashMap<>();
        /**
         * Default key codes; normalize puts these same values back for entries that are missing or
         * out of range.
         */
        public Map<String, Integer> keys = new LinkedHashMap<>(Map.of("menu", 344, "zoom", 67, "freelook", 342, "snaplook", 71, "emotes", 66, "peek_chat", 88));
    }

    /**
     * Root of the JSON file. setupComplete is a Boolean so that a file without the field reads as
     * null. Any schema other than 1 is rejected by load, and active must name a key of profiles.
     */
    public static final class Data { public Boolean setupComplete; public int schema = 1; public String active = "Default"; public Map<String, Profile> profiles = new LinkedHashMap<>(); }
    private Data data = new Data();
    private Profile currentProfile;
    /**
     * Kept apart from Data, so it is never written by save. resetCosmetics swaps in a new Profile
     * and clears the cape id it would otherwise start with.
     */
    private Profile accountCosmetics = new Profile();
    public Profile cosmetics() { return accountCosmetics; }
    public void resetCosmetics() { accountCosmetics = new Profile(); accountCosmetics.capeId = ""; }
    /**
     * Set by load when the file had to be recovered; cleared by a successful save.
     */
    public String warning = "";

    public ClientConfig(Path directory) { file = directory.resolve("profiles.json"); resetCosmetics(); }
    public Profile profile() { return currentProfile; }
    /**
     * Returns null for an id with no state in the active profile. moduleId is set on every lookup
     * so bool always sees the right id.
     */
    public State state(String id) { State state = profile().modules.get(id); if (state != null) state.moduleId = id; return state; }
    public String active() { return data.active; }
    public List<String> names() { return List.copyOf(data.profiles.keySet()); }
    /**
     * Needs both the stored flag and server permission. An id without state makes state return
     * null, and this call then throws.
     */
    public boolean enabled(String id) { return state(id).enabled && ServerPolicy.allowed(id); }

    /**
     * Must run before profile(), state() or enabled(), since those read currentProfile.
     */
    public void load() {
        boolean existing = Files.exists(file);
        if (Files.exists(file)) try (Reader reader = Files.newBufferedReader(file)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            // A null result (Gson returns null for an empty file), a null profiles map or another
            // schema is thrown as IOException, so it takes the same recovery path as a parse
            // error.
            if (loaded == null || loaded.profiles == null || loaded.schema != 1) throw new IOException("Unsupported profile format");
            data = loaded;
        } catch (Exception exception) {
            warning = "Invalid config recovered; the original was backed up.";
            try { Files.copy(file, file.resolveSibling("profiles.broken-" + System.currentTimeMillis() + ".json")); }
            catch (IOException backupFailure) { throw new UncheckedIOException("Cannot preserve damaged config", backupFailure); }
            data = new Data();
        }
        // The empty check runs before and after dropping null entries. A file whose profiles were
        // all null still ends up with a Default profile.
        if (data.profiles.isEmpty()) data.profiles.put("Default", new Profile());
        data.profiles.values().removeIf(Objects::isNull);
        if (data.profiles.isEmpty()) data.profiles.put("Default", new Profile());
        // Falls back to the first key in insertion order; an active name "Work" absent from
        // {"Default","PvP"} becomes "Default".
        if (!data.profiles.containsKey(data.active)) data.active = data.profiles.keySet().iterator().next();
        // Copies into a mutable, order-keeping LinkedHashMap, whatever map type Gson built.
        data.profiles = new LinkedHashMap<>(data.profiles);
        data.profiles.values().forEach(ClientConfig::normalize);
        currentProfile = data.profiles.get(data.active);
        // Decided only when the file lacks the field. A clean, existing file counts as set up. A
        // missing or recovered file does not, and then every HUD module starts disabled.
        if (data.setupComplete == null) {
            data.setupComplete = existing && warning.isEmpty();
            if (!data.setupComplete) for (ModuleSpec spec : Modules.ALL) if (spec.hud()) state(spec.id()).enabled = false;
        }
    }
    /**
     * True for both null and false.
     */
    public boolean needsSetup() { return !Boolean.TRUE.equals(data.setupComplete); }
    public void setupComplete(boolean complete) { data.setupComplete = complete; }
    /**
     * Whatever the preset sets, the design is forced to Classic, and dark mode is on only for
     * exactly "Dark". fancy_gui is switched on.
     */
    public void completeSetup(SetupPreset preset, String design) { preset.apply(profile()); profile().interfaceDesign = "Classic"; profile().darkMode = "Dark".equals(design); state("fancy_gui").enabled = true; data.setupComplete = true; }
    /**
     * Non-finite input falls to min: clamp(1.4, 0, 1) = 1, while clamp(NaN, 0, 1) = 0.
     */
    private static double clamp(double n, double min, double max) { return Double.isFinite(n) ? Math.max(min, Math.min(max, n)) : min; }

    /**
     * Repairs a profile in place. It replaces null collections, filters ids against patterns and
     * runs one-time migrations guarded by revision counters. It also gives every spec in
     * Modules.ALL a State with checked settings, then folds states of retired modules into current
     * ones.
     */
    static void normalize(Profile profile) {
        profile.interfaceDesign = "Classic";
        if (profile.nameStyle == null) profile.nameStyle = new NameStyle(); profile.nameStyle.normalize();
        if (profile.chat == null) profile.chat = new ChatLayout(); profile.chat.normalize();
        // Cape, aura, wing and shield may be empty, meaning none; the icon needs at least one
        // character and otherwise falls back to its default.
        if (profile.capeId == null || !profile.capeId.matches("[a-z0-9_]{0,64}")) profile.capeId = "";
        if (profile.iconId == null || !profile.iconId.matches("[a-z0-9_]{1,64}")) profile.iconId = "velredex";
        if (profile.auraId == null || !profile.auraId.matches("[a-z0-9_]{0,64}")) profile.auraId = "";
        if (profile.auraColors == null) profile.auraColors = new HashMap<>();
        // Aura colour keys must look like "aura:<id>" and values may be at most 80 characters.
        profile.auraColors.entrySet().removeIf(entry -> entry.getKey() == null || !entry.getKey().matches("aura:[a-z0-9_]{1,64}") || entry.getValue() == null || entry.getValue().length() > 80);
        if (profile.cosmeticChroma == null) profile.cosmeticChroma = new HashSet<>();
        profile.cosmeticChroma.removeIf(key -> key == null || !key.matches("(cape|icon|wing|shield|aura|emote):[a-z0-9_]{1,64}"));
        if (profile.wingId == null || !profile.wingId.matches("[a-z0-9_]{0,64}")) profile.wingId = "";
        if (profile.shieldId == null || !profile.shieldId.matches("[a-z0-9_]{0,64}")) profile.shieldId = "";
        if (profile.emoteSlots == null) profile.emoteSlots = new ArrayList<>();
        while (profile.emoteSlots.size() < 6) profile.emoteSlots.add("");
        profile.emoteSlots = new ArrayList<>(profile.emoteSlots.subList(0, 6));
        // Each slot is either "emote:<id>" or empty.
        profile.emoteSlots.replaceAll(slot -> slot == null || !slot.matches("emote:[a-z0-9_]{1,64}") ? "" : slot);
        if (profile.customColors == null) profile.customColors = new ArrayList<>();
        // Drops colours that Colors.parse rejects and normalizes the rest. Duplicates are removed
        // after normalizing, so two spellings of one colour collapse, and at most the first 16 are
        // kept.
        profile.customColors = new ArrayList<>(profile.customColors.stream().filter(c -> { try { Colors.parse(c); return true; } catch (RuntimeException e) { return false; } }).map(c -> Colors.normalize(c)).distinct().limit(16).toList());
        // Copied so later put and remove calls work on a mutable map.
        profile.modules = profile.modules == null ? new LinkedHashMap<>() : new LinkedHashMap<>(profile.modules);
        if (PixelPattern.size(profile.pixels) == 0) profile.pixels = new boolean[289];
        // Recorded before the loop below, which creates any missing state and would hide whether
        // these modules were stored.
        boolean migrateFancy = !profile.modules.containsKey("fancy_gui");
        boolean migrateIcons = !profile.modules.containsKey("icons");
        // One-time step: turns on custom_font for an existing fancy_gui state. The null check is
        // needed because set writes into settings.
        if (profile.uiFontRevision < 1) {
            State fancy = profile.modules.get("fancy_gui");
            if (fancy != null) {
                if (fancy.settings == null) fancy.settings = new LinkedHashMap<>();
                fancy.set("custom_font", true);
            }
            profile.uiFontRevision = 1;
        }
        // Removed before the loop; their values move into the chat module at the end.
        State oldHeads = profile.modules.remove("chat_heads");
        State oldSmooth = profile.modules.remove("smooth_chat");
        if (profile.bindings == null) profile.bindings = new LinkedHashMap<>();
        // Only added when absent, so a user's own binding stays.
        profile.bindings.putIfAbsent("social_wheel", "key.mouse.middle");
        if (profile.keys == null) profile.keys = new LinkedHashMap<>();
        // Missing codes, or codes outside 32..348, get the default: a stored zoom of 10 becomes
        // 67. Keys outside this list are left alone.
        Map.of("menu", 344, "zoom", 67, "freelook", 342, "snaplook", 71, "emotes", 66, "peek_chat", 88).forEach((key, value) -> { Integer present = profile.keys.get(key); if (present == null || present < 32 || present > 348) profile.keys.put(key, value); });
        // One-time step: an old freelook code of 86 is changed only when no named binding exists.
        // The listed HUD modules with settings get scale 1.
        if (profile.hudFormat < 1) {
            if (!profile.bindings.containsKey("freelook") && Objects.equals(profile.keys.get("freelook"), 86)) profile.keys.put("freelook", 342);
            for (String id : List.of("toggle_sprint", "cps", "fps", "clock", "speedometer", "reach", "ping", "combo")) { State s = profile.modules.get(id); if (s != null && s.settings != null) s.set("scale", 1); }
            profile.hudFormat = 1;
        }
        // index counts HUD modules other than scoreboard and bossbar in Modules.ALL order, even
        // ones already stored, so default spots stay stable. It lays them out in columns of seven:
        // index 9 gives x = 0.02 + 1 * 0.27 = 0.29 and y = 0.04 + 2 * 0.085 = 0.21.
        int index = 0;
        for (ModuleSpec spec : Modules.ALL) {
            State state = profile.modules.get(spec.id());
            if (state == null) {
                state = new State();
                // Only brand-new states get defaults; the per-module branches then override
                // anchors and position for fixed screen spots.
                state.enabled = spec.enabled(); if (spec.id().equals("bossbar")) { state.anchorX = 1; state.anchorY = 0; } if (spec.id().equals("scoreboard")) state.anchorX = 2;
                state.x = spec.id().equals("scoreboard") ? 0.79 : spec.id().equals("bossbar") ? 0.36 : 0.02 + (index / 7) * 0.27; state.y = spec.id().equals("scoreboard") ? 0.30 : spec.id().equals("bossbar") ? 0.04 : 0.04 + (index % 7) * 0.085; if (spec.id().equals("keystrokes")) { state.x = .02; state.y = .64; } if (spec.id().equals("potion_effects")) { state.anchorX = 2; state.anchorY = 0; } if (spec.id().equals("direction")) { state.anchorX = 1; state.anchorY = 0; state.x = 0.5; state.y = 0.025; } if (spec.id().equals("spotify")) { state.anchorX = 2; state.anchorY = 2; state.x = 0.98; state.y = 0.98; }
                profile.modules.put(spec.id(), state);
            }
            // Stamped on stored states too, because the transient field is never read from JSON.
            state.moduleId = spec.id();
            if (spec.hud() && !spec.id().equals("scoreboard") && !spec.id().equals("bossbar")) index++;
            // Stored positions are clamped to 0..1, and a placement that fails valid() is dropped.
            // widthReference must be finite and within 0..1000, or it becomes 0.
            state.x = clamp(state.x, 0, 1); state.y = clamp(state.y, 0, 1); if (state.placement != null && !state.placement.valid()) state.placement = null; if (!Double.isFinite(state.widthReference) || state.widthReference < 0 || state.widthReference > 1000) state.widthReference = 0;
            // Anchors outside -1..17 fall back to -1.
            if (state.anchorX < -1 || state.anchorX > 17) state.anchorX = -1; if (state.anchorY < -1 || state.anchorY > 17) state.anchorY = -1;
            // Copied into a mutable map before the hitbox fold and the option checks below write
            // into it.
            state.settings = state.settings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(state.settings);
            // Older hitbox settings stored red/green/blue separately; fold them into one hex colour.
            if (spec.id().equals("hitbox")) for (String prefix : List.of("", "highlight_")) { String key = prefix + "color"; if (!state.settings.containsKey(key) && state.settings.containsKey(prefix + "red")) try { int rgb = (int) clamp(state.number(prefix + "red"), 0, 255) << 16 | (int) clamp(state.number(prefix + "green"), 0, 255) << 8 | (int) clamp(state.number(prefix + "blue"), 0, 255); state.set(key, Colors.hex(rgb)); } catch (RuntimeException ignored) {} }
            // Any failure resets the option to option.initial(): a missing or non-primitive value,
            // a wrong type, an unlisted choice, a rejected template, or a getAs call throwing.
            // Numbers are clamped rather than reset, so a stored 5 with range 0.5..2 becomes 2.
            // Keys not listed as options are kept.
            for (ModuleSpec.Option option : spec.options()) try {
                JsonElement value = state.settings.get(option.key()); if (value == null || !value.isJsonPrimitive()) throw new IllegalArgumentException();
                switch (option.kind()) { case "boolean" -> { if (!value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(); } case "number" -> state.set(option.key(), clamp(value.getAsDouble(), option.min(), option.max())); case "choice" -> { if (!option.choices().contains(value.getAsString())) throw new IllegalArgumentException(); } case "color" -> state.set(option.key(), Colors.normalize(value.getAsString())); case "text" -> { if (!HudTemplates.valid(spec.id(), value.getAsString())) throw new IllegalArgumentException(); } default -> { } }
            } catch (RuntimeException invalid) { state.set(option.key(), option.initial()); }
        }
        // The get calls below rely on the loop having created the fancy_gui, nametag, icons and
        // chat states.
        MenuSelection.normalize(profile);
        // The old profile-level flag carries over only when the fancy_gui state was not stored
        // before.
        if (migrateFancy && profile.fancyGui) profile.modules.get("fancy_gui").enabled = true;
        profile.modules.get("fancy_gui").settings.remove("chat");
        // One-time step that switches fancy_gui on.
        if (profile.fancyGuiRevision < 1) { profile.modules.get("fancy_gui").enabled = true; profile.fancyGuiRevision = 1; }
        // The old nametag badge is always removed; a boolean badge sets the icons flag only when
        // icons had no stored state.
        State nametag = profile.modules.get("nametag"); JsonElement oldBadge = nametag.settings.remove("badge"); if (migrateIcons && oldBadge != null && oldBadge.isJsonPrimitive() && oldBadge.getAsJsonPrimitive().isBoolean()) profile.modules.get("icons").enabled = oldBadge.getAsBoolean();
        State chat = profile.modules.get("chat");
        // Retired module flags become the chat settings heads and smooth. Duration is clamped to
        // 0..1000, and fade and input are copied only when they are booleans.
        if (oldHeads != null) chat.set("heads", oldHeads.enabled);
        if (oldSmooth != null) { chat.set("smooth", oldSmooth.enabled); if (oldSmooth.settings != null) for (String key : List.of("duration", "fade", "input")) { JsonElement value = oldSmooth.settings.get(key); if (value != null && value.isJsonPrimitive()) try { if (key.equals("duration")) chat.set(key, clamp(value.getAsDouble(), 0, 1000)); else if (value.getAsJsonPrimitive().isBoolean()) chat.set(key, value.getAsBoolean()); } catch (RuntimeException ignored) {} } }
    }

    /**
     * If the write throws, warning keeps its text.
     */
    public void save() throws IOException { writeSnapshot(snapshot()); warning = ""; }

    /**
     * Transient fields are not part of the tree.
     */
    public com.google.gson.JsonElement snapshot() { return GSON.toJsonTree(data); }
    /**
     * The temporary file sits in the same directory, so the move can be atomic when the file
     * system allows it; otherwise a plain replace is used. After a successful move the temporary
     * file no longer exists, so the finally block only cleans up after a failure.
     */
    public void writeSnapshot(com.google.gson.JsonElement snapshot) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "profiles-", ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(snapshot));
            try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }
    /**
     * Throws before changing anything if the name is unknown.
     */
    public void select(String name) { if (!data.profiles.containsKey(name)) throw new IllegalArgumentException("Unknown profile"); data.active = name; currentProfile = data.profiles.get(name); }
    /**
     * A blank name becomes the first free of "Default", "Default 1", "Default 2", and so on. With
     * copy, the active profile is deep-copied through JSON, so the two share no objects and
     * transient fields return to their initializers. The new profile becomes active.
     */
    public void create(String name, boolean copy) {
        name = name.strip();
        if (name.isEmpty()) { name = "Default"; int suffix = 1; while (data.profiles.containsKey(name)) { name = "Default " + suffix; suffix++; } }
        if (!name.matches("[A-Za-z0-9 _-]{1,32}")) throw new IllegalArgumentException("Use 1-32 letters, numbers, spaces, - or _");
        if (data.profiles.containsKey(name)) throw new IllegalArgumentException("That profile already exists");
        Profile next = copy ? GSON.fromJson(GSON.toJson(profile()), Profile.class) : new Profile(); normalize(next); data.profiles.put(name, next); data.active = name; currentProfile = next;
    }
    /**
     * Does not change the active profile. On a name clash it tries " 2", " 3" and so on, cutting
     * the base so the name fits 32 characters. A 32-character base becomes its first 30 characters
     * plus " 2". The JSON round trip detaches the stored profile from the document.
     */
    public String importProfile(ProfileTransfer.Document document) {
        String base = document.name(), name = base; int i = 2;
        while (data.profiles.containsKey(name)) { String suffix = " " + i; name = base.substring(0, Math.min(base.length(), 32 - suffix.length())) + suffix; i++; }
        Profile detached = GSON.fromJson(GSON.toJsonTree(document.profile()), Profile.class);
        normalize(detached); data.profiles.put(name, detached); return name;
    }
    public JsonObject exportProfile(String name) { Profile profile = data.profiles.get(name); if (profile == null) throw new IllegalArgumentException("Unknown profile"); return ProfileTransfer.snapshot(name, profile); }
    /**
     * Checks run in order: unknown old name, bad new name, same name (no-op), taken name. The map
     * is rebuilt so the renamed entry keeps its position. currentProfile still holds the same
     * object.
     */
    public void rename(String oldName, String newName) {
        newName = newName.strip();
        if (!data.profiles.containsKey(oldName)) throw new IllegalArgumentException("Unknown profile");
        if (!newName.matches("[A-Za-z0-9 _-]{1,32}")) throw new IllegalArgumentException("Use 1-32 letters, numbers, spaces, - or _");
        if (oldName.equals(newName)) return;
        if (data.profiles.containsKey(newName)) throw new IllegalArgumentException("That profile already exists");
        Map<String, Profile> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, Profile> entry : data.profiles.entrySet()) renamed.put(entry.getKey().equals(oldName) ? newName : entry.getKey(), entry.getValue());
        data.profiles.clear(); data.profiles.putAll(renamed); if (data.active.equals(oldName)) data.active = newName;
    }
    /**
     * At least one profile must remain. If the active profile is deleted, the first remaining one
     * becomes active.
     */
    public void delete(String name) { if (data.profiles.size() <= 1) throw new IllegalArgumentException("Keep at least one profile"); data.profiles.remove(name); if (data.active.equals(name)) data.active = data.profiles.keySet().iterator().next(); currentProfile = data.profiles.get(data.active); }
    /**
     * Defaults come from a freshly normalized Profile, so they match what load would create.
     * Settings are copied, and the placement is cleared. Some ids also reset linked profile
     * fields: key codes (-1 for fullbright and hide_armor), the social wheel binding, crosshair
     * pixels, chat layout, emote slots, menu background and music.
     */
    public void resetModule(String id) {
        Modules.get(id);
        Profile defaults = new Profile(); normalize(defaults);
        State fresh = defaults.modules.get(id), current = state(id);
        current.enabled = fresh.enabled; current.settings = new LinkedHashMap<>(fresh.settings);
        current.x = fresh.x; current.y = fresh.y; current.anchorX = fresh.anchorX; current.anchorY = fresh.anchorY; current.widthReference = fresh.widthReference; current.placement = null;
        Map<String, Integer> defaultsKeys = Map.of("zoom", 67, "freelook", 342, "snaplook", 71, "emotes", 66, "fullbright", -1, "hide_armor", -1);
        if (defaultsKeys.containsKey(id)) { profile().bindings.remove(id); profile().keys.put(id, defaultsKeys.get(id)); }
        if (id.equals("social_wheel")) { profile().bindings.put(id, "key.mouse.middle"); profile().keys.remove(id); }
        if (id.equals("crosshair")) profile().pixels = defaults.pixels.clone();
        if (id.equals("chat")) { profile().chat = defaults.chat; profile().bindings.remove("peek_chat"); profile().keys.put("peek_chat", 88); }
        if (id.equals("emotes")) profile().emoteSlots = new ArrayList<>(defaults.emoteSlots);
        if (id.equals("background")) profile().menuBackground = defaults.menuBackground;
        if (id.equals("menu_music")) { profile().menuMusicTrack = defaults.menuMusicTrack; profile().menuMusicPaused = defaults.menuMusicPaused; }
    }
    /**
     * Resets only position, anchors, width reference and placement for each default module;
     * enabled flags and settings stay as they are.
     */
    public void resetLayout() { Profile fresh = new Profile(); normalize(fresh); fresh.modules.forEach((id, state) -> { state(id).x = state.x; state(id).y = state.y; state(id).anchorX = state.anchorX; state(id).widthReference = 0; state(id).placement = null; state(id).anchorY = state.anchorY; }); }
}
