/*
 * Defines the setup choices offered to a new profile, each pairing a label and description with a
 * set of module ids. apply turns each module on or off from that set plus the shared basics. The
 * performance preset also switches off interface effects and lowers several performance settings.
 */
package eu.velredex.client.config;

import java.util.Set;

public enum SetupPreset {
    NONE("No extra mods", "Start simple, with Minecraft's normal gameplay.", Set.of()),
    PVP(
            "PvP",
            "Zoom, Freelook, Low Fire, Camera Effects and Old Animations.",
            Set.of("zoom", "freelook", "low_fire", "camera_effects", "old_animations")),
    BUILD(
            "Building",
            "Zoom, Freelook, Snaplook, Creative Fly Speed and Block Outline.",
            Set.of("zoom", "freelook", "snaplook", "fly_speed", "block_outline")),
    PERFORMANCE(
            "Performance",
            "Lowest render load: 2 chunks, minimal effects. Keeps your graphics API preference.",
            Set.of("performance", "fancy_gui", "screenshot", "background"));

    /**
     * Modules that every preset except PERFORMANCE enables on top of its own set. PERFORMANCE
     * relies only on its own list, so icons and capes, for example, stay off there.
     */
    public static final Set<String> BASICS =
            Set.of("icons", "capes", "emotes", "screenshot", "custom_sky", "fancy_gui", "performance", "server_media", "background");

    public final String label;
    public final String description;
    private final Set<String> modules;

    SetupPreset(String label, String description, Set<String> modules) {
        this.label = label;
        this.description = description;
        this.modules = modules;
    }

    /**
     * Runs normalize before the loop, which reads and assigns the state of every module in
     * Modules.ALL.
     */
    public void apply(ClientConfig.Profile profile) {
        ClientConfig.normalize(profile);
        for (ModuleSpec spec : Modules.ALL) {
            // HUD modules always end up off. Because && binds tighter than ||, any other module is
            // on if it is in BASICS (except for PERFORMANCE) or in this preset's own set. For
            // example, BUILD enables capes through BASICS and snaplook through its own set, while
            // PERFORMANCE leaves capes off.
            profile.modules.get(spec.id()).enabled = !spec.hud()
                    && (this != PERFORMANCE && BASICS.contains(spec.id()) || modules.contains(spec.id()));
        }
        // Only PERFORMANCE overrides interface effects and module settings; the other presets
        // leave them as they were.
        if (this == PERFORMANCE) {
            profile.menuBlur = false;
            profile.windowShadow = false;
            profile.animations = false;
            profile.animatedBackground = false;
            profile.startupAnimation = false;
            ClientConfig.State perf = profile.modules.get("performance");
            perf.set("limit_unfocused", true);
            perf.set("unfocused_fps", 10);
            perf.set("limit_menu", true);
            perf.set("menu_fps", 60);
            perf.set("entity_distance", 16);
            perf.set("block_entity_distance", 16);
            perf.set("particle_physics", false);
            profile.modules.get("fancy_gui").set("backgrounds", false);
        }
    }
}
