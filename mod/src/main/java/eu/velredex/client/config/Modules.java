/*
 * Builds one ordered catalogue of module specifications when the class is first initialised, and
 * answers lookups by id. The static block calls add once per module. add builds that module's
 * option list: it first prepends shared options chosen from the hud flag, a few id sets and
 * HudTemplates, then appends the options passed in. It freezes the list with List.copyOf and
 * records the resulting ModuleSpec twice: in the public list ALL, which keeps registration order,
 * and in the private map BY_ID. get reads only the map. Java finishes the static block before any
 * outside use of a static member, so every lookup sees the full table.
 */
package eu.velredex.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Holds only static state. The private constructor at the end keeps it from being instantiated, so
 * ALL and BY_ID exist once per loaded class.
 */
public final class Modules {
    /**
     * Filled in the order of the add calls below, so iterating it reproduces the table's order,
     * ending with custom_sky. Entries should arrive only through add, which keeps this list paired
     * with BY_ID.
     */
    public static final List<ModuleSpec> ALL = new ArrayList<>();
    /**
     * Index from id to spec, used by get. A second add with an id already present replaces the map
     * entry while ALL keeps both specs, so ids in the table need to stay distinct.
     */
    private static final Map<String, ModuleSpec> BY_ID = new HashMap<>();

    static {
        // Both collections are declared above this block, so Java has initialised them before add
        // runs; moving the block above them would make add hit null fields. Each call passes id,
        // display name, category, description, the hud flag, the enabled flag handed to
        // ModuleSpec, then the module's own options. Every number option in the table takes a key,
        // a label and four numbers, and in each one the first number lies between the second and
        // third, for example 15 between 1 and 60 for speed here. hud is false, so add prepends no
        // scale, background or text color.
        add("item_physics", "Item Physics", "Visual", "Dropped items tumble in the air and settle on the ground, centered over their shadows. Visual only.", false, false,
            ModuleSpec.Option.bool("flat", "Lay flat", true),
            ModuleSpec.Option.bool("no_bobbing", "Disable bobbing", true),
            ModuleSpec.Option.choice("rotation", "Rotation", "Random", "Random","Vanilla","Off"),
            ModuleSpec.Option.bool("tumble", "Tumble while falling", true),
            ModuleSpec.Option.bool("settle", "Settle on landing", true),
            ModuleSpec.Option.number("speed", "Tumble speed", 15, 1, 60, 1),
            ModuleSpec.Option.number("tilt", "Ground tilt", 90, 0, 90, 5));
        // Color options take a key, a label and a hex string starting with '#'. This entry is
        // non-HUD and passes that single option.
        add("confirm_disconnect", "Confirm Disconnect", "Utility", "Click Disconnect or Save and Quit a second time to confirm. Returning to the game clears the confirmation.", false, false,
            ModuleSpec.Option.color("confirm_color", "Confirmation color", "#E85D67"));
        // hud is true and the id is in neither exclusion set in add, so this spec begins with
        // scale, background and color before the ten options listed here.
        add("direction", "Direction HUD", "HUD", "A live compass ribbon follows your camera, with cardinal labels, degree ticks and a centered heading.", true, false,
            ModuleSpec.Option.number("width", "Compass width", 180, 100, 320, 10),
            ModuleSpec.Option.number("fov", "Visible angle", 120, 60, 240, 10),
            ModuleSpec.Option.bool("intercardinals", "Show NE / SE / SW / NW", true),
            ModuleSpec.Option.bool("ticks", "Degree ticks", true),
            ModuleSpec.Option.bool("degrees", "Tick degree labels", false),
            ModuleSpec.Option.bool("heading", "Current heading", true),
            ModuleSpec.Option.bool("fade", "Fade edges", true),
            ModuleSpec.Option.color("accent", "Needle color", "#A911FD"),
            ModuleSpec.Option.color("background_color", "Background color", "#0B0710"),
            ModuleSpec.Option.number("background_opacity", "Background opacity (%)", 53, 0, 100, 1));
        // Non-HUD entry with two options; its enabled flag is true, unlike the entries above it.
        add("social_wheel", "Social Wheel", "Utility", "Hold the social key while looking at a nearby player to open their actions.", false, true,
            ModuleSpec.Option.number("range", "Target range", 6, 2, 12, 1),
            ModuleSpec.Option.bool("voice", "Voice actions", true));
        // hud is true and the id is in no exclusion set, so scale, background and color come
        // first. Choice options take a key, a label, a default and then the allowed values; both
        // choices here default to "Chat", their first value.
        add("spotify", "Spotify", "HUD", "Show the active Spotify media session from Windows, with playback controls.", true, false,
            ModuleSpec.Option.bool("shadow", "Text shadow", true),
            ModuleSpec.Option.bool("auto_hide", "Hide when Spotify is inactive", true),
            ModuleSpec.Option.bool("progress", "Playback progress", true),
            ModuleSpec.Option.bool("controls", "Playback controls", true),
            ModuleSpec.Option.choice("controls_when", "Show controls", "Chat", "Chat", "Always", "Never"),
            ModuleSpec.Option.choice("progress_when", "Show progress", "Chat", "Chat", "Always", "Never"),
            ModuleSpec.Option.bool("artwork", "Album cover", true),
            ModuleSpec.Option.color("background_color", "Background color", "#0B0710"),
            ModuleSpec.Option.number("background_opacity", "Background opacity (%)", 53, 0, 100, 1));
        // The four slot numbers share the bounds 0 and 100 and all start at 100, the upper bound.
        // The choice default "Only me" is the first of its three values.
        add("hide_armor", "Hide Armor", "Visual", "Hide or fade player armor, with separate opacity for every armor slot.", false, false,
            ModuleSpec.Option.bool("always_hide", "Always hide", true),
            ModuleSpec.Option.number("helmet", "Helmet opacity (%)", 100, 0, 100, 1),
            ModuleSpec.Option.number("chestplate", "Chestplate opacity (%)", 100, 0, 100, 1),
            ModuleSpec.Option.number("leggings", "Leggings opacity (%)", 100, 0, 100, 1),
            ModuleSpec.Option.number("boots", "Boots opacity (%)", 100, 0, 100, 1),
            ModuleSpec.Option.choice("applies_to", "Applies to", "Only me", "Only me", "Friends", "Everyone"),
            ModuleSpec.Option.bool("use_keybind", "Use keybind", false));
        // Booleans and colors alternate so that each state's switch sits just before its color.
        // The pairing exists only in list order, which add preserves after anything it prepends.
        add("shield_status", "Shield Status", "Visual", "Tint shields to show ready, raising, blocking and disabled states. This changes appearance only.", false, false,
            ModuleSpec.Option.bool("own_only", "Only my shield", true),
            ModuleSpec.Option.bool("fade", "Fade during cooldown", true),
            ModuleSpec.Option.bool("ready", "Tint ready shield", false),
            ModuleSpec.Option.color("ready_color", "Ready color", "#FFFFFF"),
            ModuleSpec.Option.bool("raising", "Tint while raising", true),
            ModuleSpec.Option.color("raising_color", "Raising color", "#F3CC56"),
            ModuleSpec.Option.bool("blocking", "Tint while blocking", true),
            ModuleSpec.Option.color("blocking_color", "Blocking color", "#75D47B"),
            ModuleSpec.Option.bool("disabled", "Tint disabled shield", true),
            ModuleSpec.Option.color("disabled_color", "Disabled color", "#E85D67"));
        // Non-HUD entry with three boolean options, all defaulting to true.
        add("server_media", "Server Media", "Visual", "Custom server icons and banners from the Velredex server collection. Images download when needed and are cached locally.", false, true,
            ModuleSpec.Option.bool("icons", "Server list icons", true),
            ModuleSpec.Option.bool("list", "Server list banners", true),
            ModuleSpec.Option.bool("tab", "Tab list banners", true));
        // The longest option list in the table, twenty-two entries, appended unchanged after
        // anything add prepends. entity_distance and block_entity_distance default to 0, which is
        // also their lower bound.
        add("performance", "Performance", "Utility", "Bounded caches, sign text, particle budgets and FPS limits. Works alongside the active renderer.", false, true,
            ModuleSpec.Option.bool("entity_occlusion", "Skip hidden entity models", true),
            ModuleSpec.Option.bool("block_entity_occlusion", "Skip hidden block entity models", true),
            ModuleSpec.Option.bool("dynamic_occlusion", "Distance-based visibility checks", true),
            ModuleSpec.Option.number("occlusion_interval", "Visibility recheck (ms)", 50, 16, 250, 2),
            ModuleSpec.Option.bool("cull_armor_stand_names", "Hide covered armor stand names", false),
            ModuleSpec.Option.bool("cull_text_displays", "Hide covered text displays", false),
            ModuleSpec.Option.bool("cull_block_displays", "Hide covered block displays", false),
            ModuleSpec.Option.bool("cull_item_displays", "Hide covered item displays", false),
            ModuleSpec.Option.bool("frames", "Cache decoded icon frames (32 MiB)", true),
            ModuleSpec.Option.bool("meshes", "Cache shield geometry (64 MiB)", true),
            ModuleSpec.Option.bool("keyframes", "Fast animation keyframe lookup", true),
            ModuleSpec.Option.bool("sign_text_cache", "Cache sign text measurements", true),
            ModuleSpec.Option.number("sign_text_distance", "Sign text distance (0 = Minecraft)", 48, 0, 64, 4),
            ModuleSpec.Option.bool("limit_unfocused", "Limit unfocused FPS", false),
            ModuleSpec.Option.number("unfocused_fps", "Unfocused FPS", 30, 10, 240, 10),
            ModuleSpec.Option.bool("limit_menu", "Custom main menu FPS", false),
            ModuleSpec.Option.number("menu_fps", "Main menu FPS", 60, 30, 260, 10),
            ModuleSpec.Option.number("entity_distance", "Entity distance (0 = Minecraft)", 0, 0, 256, 8),
            ModuleSpec.Option.number("block_entity_distance", "Block entity distance (0 = Minecraft)", 0, 0, 256, 8),
            ModuleSpec.Option.bool("particle_budget", "Limit particle bursts", true),
            ModuleSpec.Option.number("particle_limit", "Particles per tick", 256, 32, 2048, 32),
            ModuleSpec.Option.bool("particle_physics", "Particle collision physics", true));
        // Non-HUD entry. Its one number, volume, starts at 50 within 0 and 100.
        add("emotes", "Emotes", "Visual", "Hold the emote key to choose an animation. Assign six slots in the Locker.", false, true,
            ModuleSpec.Option.bool("self", "Show my emotes", true),
            ModuleSpec.Option.bool("others", "Show other players' emotes", true),
            ModuleSpec.Option.bool("sounds", "Emote sounds", true),
            ModuleSpec.Option.number("volume", "Sound volume (%)", 50, 0, 100, 5),
            ModuleSpec.Option.bool("third_person", "Show myself while emoting", true),
            ModuleSpec.Option.bool("cancel_move", "Stop when moving", true));
        // wind is the only number here with fractional arguments (1.7, 0, 2, 0.1); weight's
        // default of 140 sits inside its 25 to 200 bounds.
        add("capes", "Animated Capes", "Visual", "Your HD animated cape with matching Elytra wings. Shared with supported Velredex clients.", false, true,
            ModuleSpec.Option.bool("physics", "Cape Physics", true),
            ModuleSpec.Option.bool("collision", "World Collision (Beta)", false),
            ModuleSpec.Option.number("elasticity", "Elasticity (%)", 15, 0, 100, 5),
            ModuleSpec.Option.number("damping", "Damping (%)", 30, 0, 100, 5),
            ModuleSpec.Option.number("movement", "Movement strength (%)", 90, 0, 200, 5),
            ModuleSpec.Option.number("bending", "Bending stiffness (%)", 35, 0, 100, 5),
            ModuleSpec.Option.number("weight", "Weight (%)", 140, 25, 200, 5),
            ModuleSpec.Option.number("wind", "Wind strength", 1.7, 0, 2, 0.1),
            ModuleSpec.Option.bool("animate", "Animate cape", true),
            ModuleSpec.Option.bool("elytra", "Matching Elytra", true),
            ModuleSpec.Option.bool("others", "Other clients' capes", true));
        // A single choice whose default "Front" is the first of its two values.
        add("snaplook", "Snaplook", "Movement", "Hold the bound key for a front or rear view; release to return.", false, false,
            ModuleSpec.Option.choice("view", "View", "Front", "Front", "Back"));
        // The main_ and off_ keys mirror each other across seven pairs with identical numbers. A
        // default of .8 for each scale lies between .1 and 2.
        add("viewmodel", "Viewmodel / Small Items", "Visual", "Adjust each hand independently. Applies to items, maps and classic blocking.", false, false,
            ModuleSpec.Option.number("main_scale", "Main hand / Size", .8, .1, 2, .05),
            ModuleSpec.Option.number("main_x", "Main hand / X", 0, -2, 2, .05),
            ModuleSpec.Option.number("main_y", "Main hand / Y", 0, -2, 2, .05),
            ModuleSpec.Option.number("main_z", "Main hand / Z", 0, -2, 2, .05),
            ModuleSpec.Option.number("main_pitch", "Main hand / Pitch", 0, -180, 180, 5),
            ModuleSpec.Option.number("main_yaw", "Main hand / Yaw", 0, -180, 180, 5),
            ModuleSpec.Option.number("main_roll", "Main hand / Roll", 0, -180, 180, 5),
            ModuleSpec.Option.number("off_scale", "Off hand / Size", .8, .1, 2, .05),
            ModuleSpec.Option.number("off_x", "Off hand / X", 0, -2, 2, .05),
            ModuleSpec.Option.number("off_y", "Off hand / Y", 0, -2, 2, .05),
            ModuleSpec.Option.number("off_z", "Off hand / Z", 0, -2, 2, .05),
            ModuleSpec.Option.number("off_pitch", "Off hand / Pitch", 0, -180, 180, 5),
            ModuleSpec.Option.number("off_yaw", "Off hand / Yaw", 0, -180, 180, 5),
            ModuleSpec.Option.number("off_roll", "Off hand / Roll", 0, -180, 180, 5));
        // Two colors share the same hex default. The opacity number starts at 20 within 5 and 75.
        add("block_outline", "Block Outline", "Visual", "Style the actual shape of the block you are aiming at.", false, false,
            ModuleSpec.Option.color("color", "Outline color", "#A911FD"),
            ModuleSpec.Option.number("width", "Line width (px)", 2, 1, 6, .5),
            ModuleSpec.Option.bool("fill", "Translucent fill", false),
            ModuleSpec.Option.color("fill_color", "Fill color", "#A911FD"),
            ModuleSpec.Option.number("opacity", "Fill opacity (%)", 20, 5, 75, 5));
        // The choice default is passed separately from the value list and need not be its first
        // element: "Minimal" is the second of "Vanilla", "Minimal" and "Off".
        add("camera_effects", "Camera Effects", "Visual", "Control walking, damage movement and FOV transitions.", false, false,
            ModuleSpec.Option.choice("bobbing", "View bobbing", "Minimal", "Vanilla", "Minimal", "Off"),
            ModuleSpec.Option.number("hurt", "Damage movement (%)", 30, 0, 100, 5),
            ModuleSpec.Option.bool("transitions", "Smooth FOV transitions", true));
        // Non-HUD entry with a color and an opacity number starting at 30 within 5 and 100.
        add("hit_color", "Hit Color", "Visual", "Change the visible damage tint of players and mobs.", false, false,
            ModuleSpec.Option.color("color", "Damage color", "#FF4343"),
            ModuleSpec.Option.number("opacity", "Tint opacity (%)", 30, 5, 100, 5));
        // strength defaults to 1, which equals its upper bound, with .1 as the lower bound.
        add("fullbright", "Fullbright", "Visual", "Brighten the lightmap without adding a potion effect.", false, false,
            ModuleSpec.Option.bool("active", "Fullbright", true),
            ModuleSpec.Option.bool("use_keybind", "Use keybind", true),
            ModuleSpec.Option.number("strength", "Brightness", 1, .1, 1, .1));
        // hud is true, so scale, background and color are prepended. add also names this id
        // explicitly, so it gets the text styling block even when HudTemplates.supports rejects
        // it. It is outside the metric set, so alignment defaults to Left and minimum_width to 0.
        add("toggle_sprint", "Toggle Sprint", "Movement", "Choose toggled, held or vanilla sprinting. The HUD shows its current source.", true, false,
            ModuleSpec.Option.choice("mode", "Sprint mode", "Toggled", "Toggled", "Held", "Vanilla"),
            ModuleSpec.Option.bool("idle", "Show while idle", true),
            ModuleSpec.Option.bool("brackets", "Show brackets", true));
        // One number option whose default 2 lies between 1 and 10.
        add("fly_speed", "Fly Speed", "Movement", "Boost sprint flight when flying is allowed. Normal flight keeps its usual speed.", false, false,
            ModuleSpec.Option.number("multiplier", "Speed multiplier", 2, 1, 10, .25));
        // Non-HUD entry mixing numbers and booleans. factor starts at 4 within 2 and 16.
        add("zoom", "Zoom", "Movement", "Hold the zoom key. Scroll to change magnification.", false, true,
            ModuleSpec.Option.number("factor", "Magnification", 4, 2, 16, 1),
            ModuleSpec.Option.bool("smooth", "Smooth transition", true),
            ModuleSpec.Option.bool("sensitivity", "Reduce sensitivity", true),
            ModuleSpec.Option.number("turn_speed", "Camera speed", 1, .1, 4, .1),
            ModuleSpec.Option.bool("cinematic", "Cinematic camera", false));
        // Two boolean options, both true by default.
        add("nametag", "NameTag", "Visual", "Show your own name and the crosshair in third person.", false, true,
            ModuleSpec.Option.bool("self", "Own name in third person", true),
            ModuleSpec.Option.bool("crosshair", "Crosshair in third person", true));
        // Four boolean options, all true by default.
        add("icons", "Icons", "Visual", "Choose your name icon in the Locker and control whose icons you see.", false, true,
            ModuleSpec.Option.bool("self", "Show my own icon", true),
            ModuleSpec.Option.bool("others", "Show other players' icons", true),
            ModuleSpec.Option.bool("tab", "Icons in Tab", true),
            ModuleSpec.Option.bool("share", "Show my icon to other clients", true));
        // Fractional strength of .35 within .05 and .85. The choice default "Smooth" is the first
        // of three values.
        add("motionblur", "Motion Blur", "Visual", "Accumulate previous world frames. The HUD stays sharp.", false, false,
            ModuleSpec.Option.number("strength", "Persistence", .35, .05, .85, .05),
            ModuleSpec.Option.choice("mode", "Blur style", "Smooth", "Smooth", "Classic trails", "Camera motion"));
        // Single boolean option defaulting to false.
        add("nofog", "No Fog", "Visual", "Clear terrain fog; optionally clear underwater and lava fog.", false, false,
            ModuleSpec.Option.bool("fluids", "Clear fluid fog", false));
        // Five booleans; the first three default to false and the two transition flags to true.
        add("freelook", "Freelook", "Movement", "Hold Left Alt to orbit the camera without turning your player.", false, false,
            ModuleSpec.Option.bool("toggle", "Toggle instead of hold", false),
            ModuleSpec.Option.bool("invert", "Invert vertical movement", false),
            ModuleSpec.Option.bool("animation", "Camera transition", false),
            ModuleSpec.Option.bool("transition_in", "In transition", true),
            ModuleSpec.Option.bool("transition_out", "Out transition", true));
        // hud is true and the id is in the metric set. If HudTemplates.supports accepts "cps", the
        // styling block uses Center alignment and a minimum width of 50.
        add("cps", "CPS", "HUD", "Real left and right mouse clicks in the last second.", true, true,
            ModuleSpec.Option.bool("right", "Show right CPS", true));
        // A metric id. Its own timeout number starts at 3 within 1 and 10.
        add("combo", "Combo", "HUD", "Consecutive confirmed hits; resets when you take damage or stop attacking.", true, false,
            ModuleSpec.Option.number("timeout", "Reset after (seconds)", 3, 1, 10, 1));
        // Passes no options, so its entire list comes from add: scale, background and color, plus
        // whatever the HudTemplates branch contributes with metric defaults.
        add("fps", "FPS", "HUD", "Current frames per second reported by Minecraft.", true, true);
        // Same shape as fps: no own options and a metric id.
        add("ping", "Ping", "HUD", "Your latency from the current server player list.", true, true);
        // A metric id with two own booleans; Center alignment applies only if the styling block is
        // added.
        add("clock", "Clock", "HUD", "Your computer's local time.", true, false,
            ModuleSpec.Option.bool("24hour", "24-hour clock", true),
            ModuleSpec.Option.bool("seconds", "Show seconds", false));
        // The choice default "m/s" is the first of two values. The id is in the metric set.
        add("speedometer", "Speedometer", "HUD", "Distance travelled per second, sampled each client tick.", true, false,
            ModuleSpec.Option.bool("vertical", "Include vertical movement", false),
            ModuleSpec.Option.choice("unit", "Unit", "m/s", "m/s", "km/h"));
        // A metric id. timeout starts at 5 within 1 and 30.
        add("reach", "Reach Display", "HUD", "Eye-to-hit-point distance of your latest entity attack.", true, false,
            ModuleSpec.Option.number("timeout", "Display duration (seconds)", 5, 1, 30, 1));
        // Non-HUD with no options, so its list holds only what add gets from HudTemplates and may
        // be empty.
        add("borderless", "Borderless Fullscreen", "Utility", "Use a monitor-sized undecorated window with easy Alt-Tab.", false, false);
        // The choice lists six shapes with "Cross" as both default and first value. size starts at
        // 1, its lower bound.
        add("crosshair", "Custom Crosshair", "Visual", "Choose a preset or draw a custom crosshair on a 3 x 3 to 17 x 17 grid.", false, true,
            ModuleSpec.Option.choice("preset", "Shape", "Cross", "Cross", "Dot", "Ring", "Diamond", "Arrow", "Custom"),
            ModuleSpec.Option.color("color", "Color", "#FBF8FF"),
            ModuleSpec.Option.number("size", "Pixel size", 1, 1, 4, 1),
            ModuleSpec.Option.number("gap", "Gap", 2, 0, 5, 1),
            ModuleSpec.Option.bool("outline", "Dark outline", true),
            ModuleSpec.Option.bool("target", "Highlight targeted entities", true),
            ModuleSpec.Option.color("target_color", "Target color", "#FBAA00"));
        // The era values are the strings "1.7" and "1.8", not numbers, and the default matches the
        // first.
        add("old_animations", "Old Animations", "Visual", "Classic first-person item poses and swings; combat rules stay server-side.", false, false,
            ModuleSpec.Option.choice("era", "Animation era", "1.7", "1.7", "1.8"),
            ModuleSpec.Option.bool("swing", "Classic swing", true),
            ModuleSpec.Option.bool("block", "Sword blocking pose", true),
            ModuleSpec.Option.bool("eat", "Classic eating pose", true),
            ModuleSpec.Option.bool("bow", "Classic bow pose", true),
            ModuleSpec.Option.bool("sneak", "Classic sneak camera", false));
        // In the color exclusion set but not the background one, so add gives it scale and
        // background but no text color. rows defaults to 15, its upper bound.
        add("scoreboard", "Scoreboard", "HUD", "Move the live server sidebar and style its rows.", true, true,
            ModuleSpec.Option.bool("numbers", "Show score numbers", false),
            ModuleSpec.Option.number("rows", "Maximum rows", 15, 1, 15, 1));
        // Excluded from both sets, so the only option add prepends for every HUD module, scale, is
        // all it gets before any HudTemplates additions.
        add("bossbar", "Bossbar", "HUD", "Move live boss health bars and choose how many to show.", true, true,
            ModuleSpec.Option.bool("names", "Show boss names", true),
            ModuleSpec.Option.number("count", "Maximum bars", 3, 1, 8, 1));
        // A single choice defaulting to "Clear", the first of three values.
        add("weather", "Weather Changer", "World", "Override the weather appearance on this client.", false, false,
            ModuleSpec.Option.choice("mode", "Weather", "Clear", "Clear", "Rain", "Thunder"));
        // time starts at 6000 within 0 and 23000.
        add("time", "Time Changer", "World", "Override the visible sky time without changing the server clock.", false, false,
            ModuleSpec.Option.number("time", "Time of day (ticks)", 6000, 0, 23000, 1000));
        // Twelve options mixing colors, widths and entity filters. width 1.5 and highlight_width
        // 2.5 share bounds 1 and 6.
        add("hitbox", "Hitbox", "Visual", "Custom entity outlines. Highlight the aimed entity within your interaction reach.", false, false,
            ModuleSpec.Option.bool("highlight", "Highlight reachable target", true),
            ModuleSpec.Option.color("color", "Outline color", "#FFFFFF"),
            ModuleSpec.Option.number("width", "Line width (px)", 1.5, 1, 6, .5),
            ModuleSpec.Option.color("highlight_color", "Target color", "#FFBE00"),
            ModuleSpec.Option.number("highlight_width", "Highlight width (px)", 2.5, 1, 6, .5),
            ModuleSpec.Option.number("opacity", "Opacity (%)", 100, 10, 100, 5),
            ModuleSpec.Option.number("distance", "Render distance (blocks)", 48, 8, 128, 8),
            ModuleSpec.Option.bool("players", "Players", true),
            ModuleSpec.Option.bool("mobs", "Mobs", true),
            ModuleSpec.Option.bool("other", "Other entities", false),
            ModuleSpec.Option.bool("self", "Own hitbox in third person", false),
            ModuleSpec.Option.bool("eyes", "Eye-height outline", false));
        // Excluded from both sets like bossbar, and it passes no options, so its list is scale
        // plus any HudTemplates additions.
        add("potion_effects", "Potion Effects", "HUD", "Move and resize Minecraft's original status-effect icons.", true, true);
        // Outside the metric set, so any HudTemplates styling gets Left alignment and minimum
        // width 0. The layout default "Movement" is the first of two values.
        add("keystrokes", "Keystrokes", "HUD", "Live movement, jump and mouse button states.", true, true,
            ModuleSpec.Option.choice("layout", "Layout", "Movement", "Movement", "Keyboard"),
            ModuleSpec.Option.bool("mouse", "Show mouse buttons", true),
            ModuleSpec.Option.bool("cps", "Show mouse CPS", true),
            ModuleSpec.Option.color("pressed_color", "Pressed key color", "#FBAA00"),
            ModuleSpec.Option.bool("jump", "Show jump key", true));
        // Two choices: corner has four values and gallery_view has two, each defaulting to its
        // first value.
        add("screenshot", "Screenshot Tools", "Utility", "F2 saves a screenshot. Preview, copy and crop pictures in the gallery.", false, true,
            ModuleSpec.Option.bool("clean", "Hide HUD in screenshots", false),
            ModuleSpec.Option.bool("preview", "Show screenshot preview", true),
            ModuleSpec.Option.choice("corner", "Preview position", "Top left", "Top left", "Top right", "Bottom left", "Bottom right"),
            ModuleSpec.Option.bool("actions", "Screenshot chat actions", true),
            ModuleSpec.Option.choice("gallery_view", "Gallery navigation", "Scroll", "Scroll", "Pages"),
            ModuleSpec.Option.bool("scroll_animation", "Smooth scrolling", true));
        // All three numbers start inside their bounds; critical starts at 0, its lower bound.
        add("particles", "Particles", "Visual", "Control particle density, size and critical-hit feedback.", false, false,
            ModuleSpec.Option.number("density", "Particle density (%)", 100, 0, 100, 10),
            ModuleSpec.Option.number("size", "Particle scale", 1, .25, 3, .25),
            ModuleSpec.Option.number("critical", "Extra critical particles", 0, 0, 20, 1));
        // Single color option.
        add("glint", "Glint Colorizer", "Visual", "Tint enchanted-item glint while keeping its texture.", false, false,
            ModuleSpec.Option.color("color", "Glint color", "#A911FD"));
        // distance starts at 48 within 8 and 128.
        add("tnt", "TNT Timer", "Visual", "Display the locally tracked remaining fuse above primed TNT.", false, true,
            ModuleSpec.Option.number("distance", "Maximum distance", 48, 8, 128, 8));
        // Three numbers and a color; offset starts at .4 within 0 and 1.
        add("low_fire", "Fire Overlay", "Visual", "Adjust the height, size, color and opacity of first-person flames.", false, false,
            ModuleSpec.Option.number("offset", "Lower fire", .4, 0, 1, .05),
            ModuleSpec.Option.number("height", "Flame height", 1, .2, 1.5, .05),
            ModuleSpec.Option.number("opacity", "Opacity (%)", 90, 0, 100, 5),
            ModuleSpec.Option.color("color", "Flame tint", "#FFFFFF"));
        // Non-HUD with no options, like borderless.
        add("noadvancement", "No Advancement", "Utility", "Hide advancement notification toasts.", false, false);
        // hud is true and the id is not in the metric set, so any styling block uses Left
        // alignment.
        add("server", "Server", "HUD", "Display the current server address or Singleplayer.", true, false,
            ModuleSpec.Option.bool("hide", "Hide address for streaming", false));
        // The category string says HUD, but the hud flag is false, so add prepends no HUD options.
        // add never reads the category.
        add("saturation", "Saturation", "HUD", "Yellow saturation overlay on the hunger bar.", false, false,
            ModuleSpec.Option.bool("food", "Preview held food", true));
        // HUD entry outside the metric set, with one boolean.
        add("coordinates", "Coordinates", "HUD", "Block coordinates and the current dimension.", true, false,
            ModuleSpec.Option.bool("dimension", "Show dimension", true));
        // Single boolean option, true by default.
        add("voice_calls", "Friend Calls", "Utility", "Private voice calls with your Velredex friends.", false, true,
            ModuleSpec.Option.bool("notifications", "Incoming call notifications", true));
        // Four booleans, all true by default.
        add("discord_rpc", "Discord RPC", "Utility", "Show Velredex in Discord. Server address is public when enabled. Requires Discord desktop.", false, true,
            ModuleSpec.Option.bool("server", "Show server address", true),
            ModuleSpec.Option.bool("time", "Show elapsed time", true),
            ModuleSpec.Option.bool("menu", "Show in main menu", true),
            ModuleSpec.Option.bool("image", "Show Velredex logo", true));
        // volume starts at 55 within 0 and 100. All seven song booleans default to true.
        add("menu_music", "Menu Music", "Utility", "Select songs (at least one). Separate music volume; master volume still applies.", false, true,
            ModuleSpec.Option.number("volume", "Music volume (%)", 55, 0, 100, 5),
            ModuleSpec.Option.bool("offline", "Keep music downloaded", false),
            ModuleSpec.Option.bool("auto_update", "Update music automatically", true),
            ModuleSpec.Option.bool("normal", "Pitschonix Theme", true),
            ModuleSpec.Option.bool("halloween", "Pitschonix Halloween Theme", true),
            ModuleSpec.Option.bool("afterglow", "Velredex Afterglow", true),
            ModuleSpec.Option.bool("far_horizon", "Velredex Far Horizon", true),
            ModuleSpec.Option.bool("sands_of_dawn", "Velredex Sands of Dawn", true),
            ModuleSpec.Option.bool("astral_voyage", "Velredex Astral Voyage", true),
            ModuleSpec.Option.bool("cleopatra", "Velredex Cleopatra", true));
        // Non-HUD, so the id "background" never meets the prepended background boolean that add
        // adds only for HUD modules. sky_speed starts at 20 within 1 and 120.
        add("background", "Background", "Visual", "Select backgrounds (at least one). Disable this mod for Minecraft's panorama.", false, true,
            ModuleSpec.Option.choice("style", "Background style", "Violet sky", "Violet sky", "Scenery"),
            ModuleSpec.Option.choice("sky_time", "Sky time", "Local time", "Local time", "Day", "Night", "Cycle"),
            ModuleSpec.Option.number("sky_speed", "Day cycle (minutes)", 20, 1, 120, 1),
            ModuleSpec.Option.bool("parallax", "Follow pointer", true),
            ModuleSpec.Option.bool("birds", "Birds and owls", true),
            ModuleSpec.Option.bool("classic", "Pitschonix Halloween", true),
            ModuleSpec.Option.bool("millennium", "Millennium", true),
            ModuleSpec.Option.bool("hall", "Grand Hall", true),
            ModuleSpec.Option.bool("cavern", "Cavern", true),
            ModuleSpec.Option.bool("dyinglight", "Dying Light", true),
            ModuleSpec.Option.bool("sands_of_dawn", "Sands of Dawn", true));
        // duration starts at 150 within 0 and 1000. Two of the booleans default to false.
        add("chat", "Chat", "Utility", "Movable chats, tabs, filters, Chat Heads and Smooth Chat.", false, true,
            ModuleSpec.Option.bool("heads", "Chat Heads", false),
            ModuleSpec.Option.bool("smooth", "Smooth Chat", true),
            ModuleSpec.Option.bool("message_menu", "Message context menu", true),
            ModuleSpec.Option.bool("peek", "Peek Chat (hold)", false),
            ModuleSpec.Option.number("duration", "Slide duration (ms)", 150, 0, 1000, 10),
            ModuleSpec.Option.bool("fade", "Fade in", true),
            ModuleSpec.Option.bool("input", "Animate input", true),
            ModuleSpec.Option.bool("snap", "Align and snap windows", true));
        // Text options take a key, a label and a default string; channel starts empty.
        add("twitch_chat", "Twitch Chat", "Utility", "Read a public Twitch channel in its own chat tab. Does not send messages or require account credentials.", false, false,
            ModuleSpec.Option.text("channel", "Twitch channel", ""),
            ModuleSpec.Option.bool("timestamps", "Timestamps", true),
            ModuleSpec.Option.bool("emotes", "Emote images", true),
            ModuleSpec.Option.bool("badges", "Chat badges", true));
        // Ten booleans, all true by default.
        add("fancy_gui", "Fancy GUI", "Visual", "Choose which parts of Minecraft use the Velredex design.", false, true,
            ModuleSpec.Option.bool("rounded_corners", "Rounded corners (Beta)", true),
            ModuleSpec.Option.bool("custom_font", "Velredex UI", true),
            ModuleSpec.Option.bool("tooltips", "Custom tooltips", true),
            ModuleSpec.Option.bool("server_list", "Classic server lists", true),
            ModuleSpec.Option.bool("menus", "Minecraft menus", true),
            ModuleSpec.Option.bool("containers", "Inventory controls", true),
            ModuleSpec.Option.bool("buttons", "Buttons", true),
            ModuleSpec.Option.bool("fields", "Text fields", true),
            ModuleSpec.Option.bool("sliders", "Sliders", true),
            ModuleSpec.Option.bool("backgrounds", "Menu backgrounds", true));
        // Registered last, so it is the final element of ALL.
        add("custom_sky", "Custom Sky", "Visual", "Resource-pack skies, lightmaps and environmental colors.", false, true,
            ModuleSpec.Option.bool("visible_sky", "Sky", true),
            ModuleSpec.Option.bool("sun_moon", "Sun & Moon", true),
            ModuleSpec.Option.bool("stars", "Stars", true),
            ModuleSpec.Option.bool("sunrise", "Sunrise & Sunset", true),
            ModuleSpec.Option.bool("sky", "Custom skies", true),
            ModuleSpec.Option.bool("lightmap", "Custom lightmaps", true),
            ModuleSpec.Option.bool("colormap", "Custom colors", true));
    }

    /**
     * Option order in the spec is fixed: scale, background, text color, format, then the styling
     * block, then the caller's options. For toggle_sprint this gives scale, background and color;
     * a format only if HudTemplates.supports accepts it; shadow, Left alignment, padding 3,
     * minimum_width 0, background_color and background_opacity; then mode, idle and brackets.
     */
    private static void add(String id, String name, String category, String description, boolean hud, boolean enabled, ModuleSpec.Option... options) {
        // Collects the prepended options first, so they always precede the module's own options.
        List<ModuleSpec.Option> all = new ArrayList<>();
        // Every HUD module gets scale, with default 1 inside .25 and 4.
        if (hud) all.add(ModuleSpec.Option.number("scale", "Scale", 1, .25, 4, .05));
        // bossbar and potion_effects skip the panel background; any other HUD id gets it.
        if (hud && !Set.of("bossbar", "potion_effects").contains(id)) all.add(ModuleSpec.Option.bool("background", "Panel background", true));
        // The exclusion set for text color adds scoreboard to the two ids skipped above.
        if (hud && !Set.of("bossbar", "scoreboard", "potion_effects").contains(id)) all.add(ModuleSpec.Option.color("color", "Text color", "#FBF8FF"));
        // This test ignores hud, so a non-HUD id accepted by HudTemplates.supports also gets a
        // format option. Its default comes from HudTemplates.initial, which is called only after
        // supports accepts the id.
        if (HudTemplates.supports(id)) all.add(ModuleSpec.Option.text("format", "Text format", HudTemplates.initial(id)));
        // toggle_sprint joins this block without a format option unless supports also accepts it.
        if (HudTemplates.supports(id) || id.equals("toggle_sprint")) {
            // The seven ids in this set decide two defaults below. For "fps" the result is true;
            // for "server" it is false.
            boolean metric = Set.of("fps", "cps", "ping", "combo", "clock", "speedometer", "reach").contains(id);
            all.add(ModuleSpec.Option.bool("shadow", "Text shadow", true));
            // The default is passed before the value list, so metric ids default to Center, the
            // second of the three values.
            all.add(ModuleSpec.Option.choice("alignment", "Text alignment", metric ? "Center" : "Left", "Left", "Center", "Right"));
            all.add(ModuleSpec.Option.number("padding", "Padding", 3, 0, 16, 1));
            // Metric ids start at 50 and all others at 0, both within 0 and 240.
            all.add(ModuleSpec.Option.number("minimum_width", "Minimum width", metric ? 50 : 0, 0, 240, 5));
            all.add(ModuleSpec.Option.color("background_color", "Background color", "#0B0710"));
            all.add(ModuleSpec.Option.number("background_opacity", "Background opacity (%)", 53, 0, 100, 1));
        }
        // List.of rejects null elements, so a null Option among the arguments throws
        // NullPointerException here, before the spec is registered. Empty varargs add nothing.
        all.addAll(List.of(options));
        // List.copyOf returns an unmodifiable list, so the local list cannot later change the
        // spec's options through this reference.
        ModuleSpec spec = new ModuleSpec(id, name, category, description, hud, enabled, List.copyOf(all));
        // Appended after all options are built, so a failure earlier in add leaves neither
        // collection changed.
        ALL.add(spec);
        // Written right after ALL, keeping both collections in step for each successful call.
        BY_ID.put(id, spec);
    }

    /**
     * Only ids registered by the static block resolve; there is no fallback or default spec.
     */
    public static ModuleSpec get(String id) {
        // HashMap accepts a null key, so get(null) reaches the check below rather than failing
        // here.
        ModuleSpec spec = BY_ID.get(id);
        // An unknown id, null included, throws NoSuchElementException whose message ends with the
        // id, e.g. "Unknown module: null".
        if (spec == null) throw new NoSuchElementException("Unknown module: " + id);
        return spec;
    }
    /**
     * Blocks instantiation; everything is used through static members.
     */
    private Modules() {}
}
