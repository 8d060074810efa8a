/*
 * Each frame, render builds a drawable box for every HUD module that is switched on, places the
 * boxes through stored group placements, and draws each one at its placement with its own fade
 * alpha and scale. It then publishes the drawn boxes for the layout editor's hit tests. A module
 * that stops showing keeps its last content and position in its Fade entry and is drawn fading out
 * until its alpha drops below one percent. Text modules turn live game values into lines through
 * templates, while the scoreboard, boss bar, keystrokes and panel modules build their own drawers.
 * The crosshair path is separate: it draws either the profile's custom pixel grid or a cached
 * preset grid at the screen centre.
 */
package eu.velredex.client.hud;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.HudTemplates;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;
import eu.velredex.client.config.PixelPattern;
import eu.velredex.client.media.SpotifyHud;
import eu.velredex.client.mixin.BossAccess;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiOpacity;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Draws the HUD modules, reports their drawn boxes for the layout editor, and draws the custom crosshair. */
public final class HudRenderer {
    /** A module's drawn box in GUI pixels, scale included. */
    public record Bounds(String id, int x, int y, int w, int h) {
        /**
         * Half-open box: the left and top edges are inside and the right and bottom edges are
         * outside, so a box at x 10 with w 20 holds 10 up to but not including 30.
         */
        public boolean contains(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }
    /**
     * Draws at the module's own origin before scaling; fading is true only when a module no longer
     * shown is drawn from its last content, and only the potion drawer reads it.
     */
    @FunctionalInterface private interface Drawer { void draw(GuiGraphicsExtractor g, boolean fading); }
    /** A module's unscaled size and how to draw it at its own origin. */
    private record Content(int w, int h, Drawer drawer) {}
    /**
     * Per-module state kept across frames: alpha eases show and hide, width eases a text panel's
     * width, last holds the content drawn while fading out, and x, y and scale keep the last
     * placement so a fading module stays where it was.
     */
    private static final class Fade { final AnimatedValue alpha = new AnimatedValue(), width = new AnimatedValue(); Content last; double x, y, scale; }
    private record Row(Component name, String score) {}
    /**
     * Keyed by module id; an entry is made the first time a HUD module is seen and is never
     * removed, so the drawing pass in render visits only modules seen at least once.
     */
    private static final Map<String, Fade> FADES = new HashMap<>();
    /**
     * Preset grids cached under "name:gap", such as "Ring:2", so each shape is built once per gap.
     */
    private static final Map<String, boolean[]> PRESETS = new HashMap<>();
    /**
     * Replaced as a whole by each render call with an unmodifiable list, and emptied when the HUD
     * is hidden.
     */
    private static List<Bounds> bounds = List.of();
    /**
     * Sidebar rows cached between frames; scoreTitle and scoreKey belong with them.
     */
    private static List<Row> scoreRows = List.of();
    private static Component scoreTitle = Component.empty();
    /**
     * The (board, objective, revision, limit) list the cached rows were built from, or null while
     * preview rows are cached.
     */
    private static Object scoreKey;

    /**
     * The boxes from the most recent render call, in scaled GUI pixels.
     */
    public static List<Bounds> bounds() { return bounds; }

    /** Draws every enabled HUD module; {@code editor} shows each enabled module with preview content, as the layout editor needs. */
    public static void render(GuiGraphicsExtractor g, boolean editor, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        ClientConfig config = PixoClient.config();
        // A missing config clears the boxes in both modes; outside the editor, the debug hide flag
        // or the game's hide-GUI option does the same, since && binds tighter than ||.
        if (config == null || !editor && (PixoClient.hideHudForDebug() || mc.options.hideGui)) { bounds = List.of(); return; }
        // One timestamp is shared by every animation in the frame so that all modules advance
        // together.
        long now = System.nanoTime();
        boolean animated = MenuEffects.animated();
        int screenW = g.guiWidth(), screenH = g.guiHeight();
        // Insertion order follows Modules.ALL, and layout hands that order on to placement.
        LinkedHashMap<String, Content> shown = new LinkedHashMap<>();
        for (ModuleSpec spec : Modules.ALL) {
            if (!spec.hud()) continue;
            Fade fade = FADES.computeIfAbsent(spec.id(), id -> new Fade());
            // In the editor the stored enabled flag decides, so disabled-at-runtime modules can
            // still be arranged; in play PixoClient.on decides, and an off module gets null.
            Content content = (editor ? config.state(spec.id()).enabled : PixoClient.on(spec.id())) ? content(spec.id(), editor, mc, fade, now, animated) : null;
            // A box with zero width or height counts as not shown and fades out; last is updated
            // only from shown content.
            if (content != null && content.w() > 0 && content.h() > 0) { shown.put(spec.id(), content); fade.last = content; }
        }
        Map<String, HudLayout.Rect> rects = layout(config, shown, screenW, screenH);
        List<Bounds> drawn = new ArrayList<>();
        for (ModuleSpec spec : Modules.ALL) {
            Fade fade = FADES.get(spec.id());
            if (fade == null) continue;
            Content content = shown.get(spec.id());
            // The alpha target is 1 while shown and 0 otherwise; animation is off in the editor,
            // so modules appear and vanish at once there.
            double alpha = fade.alpha.update(content != null ? 1 : 0, now, animated && !editor);
            if (content != null) {
                HudLayout.Rect rect = rects.get(spec.id());
                // Placement is rounded to whole pixels, and the scale is the placed width over the
                // unscaled width, so content 60 wide placed at 90 draws at 1.5.
                fade.x = Math.round(rect.x()); fade.y = Math.round(rect.y()); fade.scale = rect.w() / content.w();
                drawn.add(new Bounds(spec.id(), (int) fade.x, (int) fade.y, (int) Math.round(rect.w()), (int) Math.round(rect.h())));
            } else if (alpha < .01 || fade.last == null) { fade.last = null; continue; }
            draw(g, content != null ? content : fade.last, fade, content == null, alpha);
        }
        bounds = List.copyOf(drawn);
    }

    /**
     * Translates before scaling so the offset stays in screen pixels while the content is scaled
     * about its own origin; the finally block restores the matrix and opacity even if a drawer
     * throws.
     */
    private static void draw(GuiGraphicsExtractor g, Content content, Fade fade, boolean fading, double alpha) {
        // The value push returns is handed back to pop, so nested opacity is restored after this
        // module.
        float opacity = UiOpacity.push(g, (float) alpha);
        g.pose().pushMatrix();
        try {
            g.pose().translate((float) fade.x, (float) fade.y);
            g.pose().scale((float) fade.scale, (float) fade.scale);
            content.drawer().draw(g, fading);
        } finally { g.pose().popMatrix(); UiOpacity.pop(g, opacity); }
    }

    /**
     * Places the shown modules: each keeps its group placement; modules without one (just moved or never placed)
     * are placed from their stored position and anchors, and the groups are captured again.
     */
    private static Map<String, HudLayout.Rect> layout(ClientConfig config, Map<String, Content> shown, int screenW, int screenH) {
        // Scaled sizes are the content size times the module's scale setting, so 60 by 20 at scale
        // 1.5 becomes 90 by 30.
        Map<String, HudPlacement.Size> sizes = new LinkedHashMap<>();
        shown.forEach((id, content) -> { double scale = config.state(id).number("scale"); sizes.put(id, new HudPlacement.Size(content.w() * scale, content.h() * scale)); });
        // Placements are rebuilt only when some shown module lacks one; otherwise the stored
        // groups are resolved directly.
        if (shown.keySet().stream().anyMatch(id -> config.state(id).placement == null)) {
            // When no shown module has a placement yet, the old positions are read against the
            // reference height from HudMigration rather than the screen height.
            boolean legacy = shown.keySet().stream().allMatch(id -> config.state(id).placement == null);
            double height = legacy ? HudMigration.referenceHeight(config, screenH) : screenH;
            // Modules that already have a placement keep where it resolves to.
            Map<String, HudLayout.Rect> placed = HudPlacement.resolve(placements(config, shown), sizes, screenW, height);
            List<HudLayout.Rect> rects = new ArrayList<>();
            Map<String, HudPlacement.Anchor> anchors = new HashMap<>();
            for (String id : shown.keySet()) {
                ClientConfig.State state = config.state(id);
                HudPlacement.Size size = sizes.get(id);
                // The stored width reference times the scale; a positive one lets a module on the
                // right half grow leftward.
                double reference = state.widthReference * state.number("scale");
                // With screen width 400, a module at 300 with reference 80 has its centre at 340,
                // past 200, so it grows to the left.
                boolean left = reference > 0 && HudLayout.position(state.x, state.anchorX, screenW, reference) + reference / 2 > screenW / 2.0;
                // Unplaced modules are placed from their stored offsets and anchors, growing left
                // when the check above says so.
                rects.add(state.placement != null ? placed.get(id) : new HudLayout.Rect(id,
                        left ? HudLayout.growingLeft(state.x, state.anchorX, screenW, size.w(), reference) : HudLayout.position(state.x, state.anchorX, screenW, size.w()),
                        HudLayout.position(state.y, state.anchorY, height, size.h()), size.w(), size.h()));
                // The anchors and the growth side go along to capture so each new group remembers
                // them.
                anchors.put(id, new HudPlacement.Anchor(state.anchorX, state.anchorY, left));
            }
            // Writes a placement into the config state of each id capture returns, so the next
            // frame skips this branch for those modules.
            HudPlacement.capture(rects, anchors, screenW, height).forEach((id, placement) -> config.state(id).placement = placement);
        }
        // The final resolve always uses the real screen height, even after a capture made against
        // the reference height.
        return HudPlacement.resolve(placements(config, shown), sizes, screenW, screenH);
    }

    /**
     * Only shown modules that hold a placement, in shown order.
     */
    private static Map<String, HudPlacement> placements(ClientConfig config, Map<String, Content> shown) {
        Map<String, HudPlacement> placements = new LinkedHashMap<>();
        for (String id : shown.keySet()) if (config.state(id).placement != null) placements.put(id, config.state(id).placement);
        return placements;
    }

    /**
     * Named ids get their own builders; any other id is treated as a text module, and null means
     * nothing to show.
     */
    private static Content content(String id, boolean editor, Minecraft mc, Fade fade, long now, boolean animated) {
        return switch (id) {
            case "direction" -> panel(id, DirectionHud.width(), DirectionHud.height(), (g, fading) -> DirectionHud.render(g, editor));
            // The media panel shows nothing when it has no lines.
            case "spotify" -> SpotifyHud.lines(editor).isEmpty() ? null : panel(id, SpotifyHud.width(), SpotifyHud.height(), (g, fading) -> SpotifyHud.render(g, editor));
            // Potion content has no panel background and is the one drawer handed the fading flag.
            case "potion_effects" -> { PotionHud.Layout layout = PotionHud.layout(editor); yield layout == null ? null : new Content(layout.width(), layout.height(), (g, fading) -> PotionHud.render(g, layout, fading)); }
            case "scoreboard" -> scoreboard(editor, mc);
            case "bossbar" -> bossbar(editor, mc);
            case "keystrokes" -> keystrokes(mc);
            default -> text(id, lines(id, editor, mc), fade, now, animated);
        };
    }

    /**
     * The background flag and colour are read once when the content is built and are filled behind
     * the drawer.
     */
    private static Content panel(String id, int w, int h, Drawer drawer) {
        boolean background = PixoClient.bool(id, "background");
        int color = background(id);
        return new Content(w, h, (g, fading) -> { if (background) g.fill(0, 0, w, h, color); drawer.draw(g, fading); });
    }

    private static int background(String id) {
        // Opacity percent is clamped to 0 to 100 and scaled to a byte, so 100 gives 255 and 40
        // gives 102.
        int alpha = (int) Math.round(Math.max(0, Math.min(100, PixoClient.number(id, "background_opacity"))) * 2.55);
        // Alpha fills the top byte and the parsed colour gives only the low 24 bits, discarding
        // any alpha it carries.
        return alpha << 24 | PixelStyle.color(PixoClient.text(id, "background_color")) & 0xFFFFFF;
    }

    /** The text lines of a text module, or null when it has nothing to show. */
    static List<String> lines(String id, boolean editor, Minecraft mc) {
        // Toggle sprint builds its single line itself rather than from a template.
        if (id.equals("toggle_sprint")) return sprint(editor, mc);
        // Keys here are the placeholders the module's format template fills, such as {fps}.
        Map<String, String> values = new HashMap<>();
        switch (id) {
            case "fps" -> values.put("fps", Integer.toString(mc.getFps()));
            case "cps" -> {
                int left = PixoClient.cps(false), right = PixoClient.cps(true);
                values.put("left", Integer.toString(left)); values.put("right", Integer.toString(right));
                // With the right option the value reads "left | right", such as "7 | 3"; otherwise
                // just the left count.
                values.put("cps", PixoClient.bool("cps", "right") ? left + " | " + right : Integer.toString(left));
            }
            case "ping" -> {
                PlayerInfo info = mc.getConnection() == null || mc.player == null ? null : mc.getConnection().getPlayerInfo(mc.player.getUUID());
                // Without player info the module hides in play, while the editor previews a
                // latency of 0.
                if (info == null && !editor) return null;
                values.put("ping", Integer.toString(info == null ? 0 : info.getLatency()));
            }
            case "combo" -> values.put("combo", Integer.toString(PixoClient.combo));
            // A 24-hour clock uses "HH:mm" and a 12-hour one "h:mm" with " a"; the seconds option
            // inserts ":ss", and Locale.ROOT keeps the AM and PM text fixed.
            case "clock" -> values.put("time", LocalTime.now().format(DateTimeFormatter.ofPattern((PixoClient.bool("clock", "24hour") ? "HH:mm" : "h:mm") + (PixoClient.bool("clock", "seconds") ? ":ss" : "") + (PixoClient.bool("clock", "24hour") ? "" : " a"), Locale.ROOT)));
            case "speedometer" -> {
                boolean kmh = PixoClient.text("speedometer", "unit").equals("km/h");
                // Speed is scaled by 3.6 for km/h and shown with two decimals, so 5 m/s reads
                // "18.00".
                values.put("speed", String.format(Locale.ROOT, "%.2f", PixoClient.speed * (kmh ? 3.6 : 1)));
                values.put("unit", kmh ? "km/h" : "m/s");
            }
            case "reach" -> {
                // Reach shows only after a hit has been recorded and until timeout seconds pass; a
                // timeout of 3 hides it 3000 ms later.
                if (!editor && (PixoClient.reachTime == 0L || System.currentTimeMillis() - PixoClient.reachTime >= PixoClient.number("reach", "timeout") * 1000)) return null;
                values.put("reach", String.format(Locale.ROOT, "%.2f", PixoClient.reach));
            }
            case "server" -> {
                if (mc.level == null && !editor) return null;
                var server = mc.getCurrentServer();
                // No current server reads "Singleplayer"; the hide option shows the server's name
                // in place of its address.
                values.put("server", server == null ? "Singleplayer" : PixoClient.bool("server", "hide") ? server.name : server.ip);
            }
            case "coordinates" -> {
                if (mc.player == null && !editor) return null;
                // Without a player the editor previews 0, 64, 0 in the overworld.
                var pos = mc.player == null ? null : mc.player.blockPosition();
                values.put("x", pos == null ? "0" : Integer.toString(pos.getX()));
                values.put("y", pos == null ? "64" : Integer.toString(pos.getY()));
                values.put("z", pos == null ? "0" : Integer.toString(pos.getZ()));
                values.put("dimension", dimension(mc.level == null ? "minecraft:overworld" : mc.level.dimension().identifier().toString()));
            }
            // Ids without a case give null, so the module has no content.
            default -> { return null; }
        }
        String format = PixoClient.text(id, "format");
        // Copied into a mutable list so the dimension line can be appended below.
        List<String> lines = new ArrayList<>(List.of(HudTemplates.fill(format, values)));
        // The dimension is added as its own line only when the option is on and the template does
        // not already place it.
        if (id.equals("coordinates") && PixoClient.bool("coordinates", "dimension") && !format.contains("{dimension}")) lines.add(values.get("dimension"));
        return lines;
    }

    private static List<String> sprint(boolean editor, Minecraft mc) {
        String mode = PixoClient.text("toggle_sprint", "mode");
        // The editor always previews sprinting; Toggled reads the client flag, Held reads the key,
        // and any other mode reads the player's sprint state.
        boolean sprinting = editor || switch (mode) {
            case "Toggled" -> PixoClient.sprint;
            case "Held" -> mc.options.keySprint.isDown();
            default -> mc.player != null && mc.player.isSprinting();
        };
        // When not sprinting and the idle option is off, null hides the module.
        if (!sprinting && !PixoClient.bool("toggle_sprint", "idle")) return null;
        String line = (sprinting ? "Sprinting (" : "Not sprinting (") + mode + ")";
        // With brackets on this reads like "[Sprinting (Toggled)]".
        return List.of(PixoClient.bool("toggle_sprint", "brackets") ? "[" + line + "]" : line);
    }

    /** "minecraft:the_nether" reads "The Nether". */
    static String dimension(String id) {
        StringBuilder name = new StringBuilder();
        // The namespace up to the first colon is dropped, the rest is split on underscores and
        // slashes, empty pieces are skipped, and each word is capitalised, so "x:deep/dark_cave"
        // becomes "Deep Dark Cave".
        for (String word : id.substring(id.indexOf(':') + 1).split("[_/]")) if (!word.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return name.toString();
    }

    private static Content text(String id, List<String> lines, Fade fade, long now, boolean animated) {
        if (lines == null) return null;
        Font font = Minecraft.getInstance().font;
        int padding = (int) PixoClient.number(id, "padding"), widest = 0;
        for (String line : lines) widest = Math.max(widest, TextCache.width(font, line));
        // The widest line plus padding on both sides, but never under minimum_width; a 50-pixel
        // line with padding 2 gives 54.
        int target = Math.max((int) PixoClient.number(id, "minimum_width"), widest + 2 * padding);
        // The width eases toward the target when smooth text is on; the .001 keeps a value such as
        // 54.0004 from rounding up to 55.
        int w = (int) Math.ceil(fade.width.update(target, now, animated && PixoClient.config().profile().smoothText) - .001);
        // Nine pixels per line less the last line's gap, plus padding, so two lines with padding 2
        // give 21.
        int h = lines.size() * 9 - 1 + 2 * padding;
        String alignment = PixoClient.text(id, "alignment");
        int color = PixelStyle.color(PixoClient.text(id, "color"));
        boolean shadow = PixoClient.bool(id, "shadow");
        return panel(id, w, h, (g, fading) -> {
            for (int i = 0; i < lines.size(); i++) {
                int lw = TextCache.width(font, lines.get(i));
                // Center centres in the box, Right sits padding from the right edge, and any other
                // value sits padding from the left.
                int x = alignment.equals("Center") ? (w - lw) / 2 : alignment.equals("Right") ? w - padding - lw : padding;
                TextCache.draw(g, font, lines.get(i), x, padding + i * 9, color, shadow);
            }
        });
    }

    /** The sidebar of the player's scoreboard; rows are sorted and capped once per scoreboard change. */
    private static Content scoreboard(boolean editor, Minecraft mc) {
        Scoreboard board = mc.level == null ? null : mc.level.getScoreboard();
        // Only the objective in the sidebar slot is shown.
        Objective objective = board == null ? null : board.getDisplayObjective(DisplaySlot.SIDEBAR);
        int limit = (int) PixoClient.number("scoreboard", "rows");
        boolean numbers = PixoClient.bool("scoreboard", "numbers");
        if (objective == null) {
            if (!editor) return null;
            // Preview rows; clearing the key forces a rebuild once a real objective appears.
            scoreKey = null; scoreTitle = Component.literal("Velredex");
            scoreRows = List.of(new Row(Component.literal("Players: 12"), "3"), new Row(Component.literal("Kills: 4"), "2"), new Row(Component.literal("play.arena.example"), "1"));
        } else {
            // A board without the revision counter gets -1, which rebuilds the rows every frame.
            long revision = board instanceof ScoreboardRevision counter ? counter.pixo$revision() : -1L;
            // The limit is part of the key so changing the rows setting rebuilds the list.
            List<Object> key = List.of(board, objective, revision, limit);
            if (revision < 0 || !key.equals(scoreKey)) {
                scoreKey = key; scoreTitle = objective.getDisplayName();
                // Hidden entries are dropped, rows sort by score descending with ties by owner
                // ignoring case, and names take their team formatting.
                scoreRows = board.listPlayerScores(objective).stream().filter(entry -> !entry.isHidden())
                        .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed().thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER))
                        .limit(limit).map(entry -> new Row(PlayerTeam.formatNameForTeam(board.getPlayersTeam(entry.owner()), entry.ownerName()), Integer.toString(entry.value()))).toList();
            }
        }
        // Capped again because the three preview rows may exceed a smaller limit.
        List<Row> rows = scoreRows.size() > limit ? scoreRows.subList(0, limit) : scoreRows;
        Component title = scoreTitle;
        Font font = mc.font;
        int w = font.width(title);
        // With numbers on, each row needs a 6-pixel gap plus its score's width.
        for (Row row : rows) w = Math.max(w, font.width(row.name()) + (numbers ? 6 + font.width(row.score()) : 0));
        // Two pixels of margin per side; a 10-pixel title strip plus 9 per row.
        int width = w + 4, height = 10 + rows.size() * 9;
        boolean background = PixoClient.bool("scoreboard", "background");
        return new Content(width, height, (g, fading) -> {
            // A darker title strip above a lighter body.
            if (background) { g.fill(0, 0, width, 10, 0x66000000); g.fill(0, 10, width, height, 0x4C000000); }
            g.text(font, title, (width - font.width(title)) / 2, 1, 0xFFFFFFFF, false);
            for (int i = 0; i < rows.size(); i++) {
                g.text(font, rows.get(i).name(), 2, 10 + i * 9, 0xFFFFFFFF, false);
                // Scores are right-aligned 2 pixels in from the edge.
                if (numbers) g.text(font, rows.get(i).score(), width - 2 - font.width(rows.get(i).score()), 10 + i * 9, 0xFFFF5555, false);
            }
        });
    }

    /** Live boss bars, 182 wide, with their names above them when the option is on. */
    private static Content bossbar(boolean editor, Minecraft mc) {
        BossAccess overlay = (BossAccess) mc.gui.getBossOverlay();
        // Live bars are capped at the count setting.
        List<LerpingBossEvent> events = overlay.pixo$events().values().stream().limit((long) PixoClient.number("bossbar", "count")).toList();
        if (events.isEmpty() && !editor) return null;
        boolean names = PixoClient.bool("bossbar", "names");
        // A named entry takes 9 pixels of text plus the bar and gap; count stays at least 1 so the
        // editor previews one bar.
        int stride = names ? 19 : 10, count = Math.max(1, events.size());
        Font font = mc.font;
        // The last bar has no trailing 5-pixel gap, so two named bars give 38 - 5 = 33.
        return new Content(182, count * stride - 5, (g, fading) -> {
            for (int i = 0; i < count; i++) {
                int y = i * stride;
                Component name = events.isEmpty() ? Component.literal("Boss") : events.get(i).getName();
                if (names) { g.text(font, name, (182 - font.width(name)) / 2, y, 0xFFFFFFFF, true); y += 9; }
                // The preview bar is a dark track 182 wide with 120 pixels lit.
                if (events.isEmpty()) { g.fill(0, y, 182, y + 5, 0xFF4A1030); g.fill(0, y, 120, y + 5, 0xFFE0409A); }
                else overlay.pixo$drawBar(g, 0, y, events.get(i));
            }
        });
    }

    /** Movement keys, the jump bar and the mouse buttons, lit while held. */
    private static Content keystrokes(Minecraft mc) {
        var options = mc.options;
        boolean keyboard = PixoClient.text("keystrokes", "layout").equals("Keyboard"), jump = PixoClient.bool("keystrokes", "jump"), mouse = PixoClient.bool("keystrokes", "mouse"), cps = PixoClient.bool("keystrokes", "cps"), background = PixoClient.bool("keystrokes", "background");
        // The pressed colour keeps its RGB but always gets alpha 0xC0.
        int color = PixelStyle.color(PixoClient.text("keystrokes", "color")), pressed = 0xC0000000 | PixelStyle.color(PixoClient.text("keystrokes", "pressed_color")) & 0xFFFFFF;
        KeyMapping[] keys = {options.keyUp, options.keyLeft, options.keyDown, options.keyRight};
        String[] labels = {"W", "A", "S", "D"};
        // W sits above S, and A, S and D form the row below, on a 24-pixel pitch for 22-pixel
        // keys.
        int[][] cells = {{24, 0}, {0, 24}, {24, 24}, {48, 24}};
        // The mouse row sits below the 12-pixel jump bar when it is on; the height ends after
        // whichever row is last.
        int mouseY = jump ? 62 : 48, height = mouse ? mouseY + 22 : jump ? 60 : 46;
        Font font = mc.font;
        return new Content(70, height, (g, fading) -> {
            for (int i = 0; i < 4; i++) {
                // The Keyboard layout shows each bound key's name trimmed to 20 pixels; otherwise
                // the fixed WASD letters.
                String label = keyboard ? TextCache.trim(font, keys[i].getTranslatedKeyMessage().getString(), 20) : labels[i];
                key(g, font, cells[i][0], cells[i][1], 22, 22, label, "", keys[i].isDown(), background, pressed, color);
            }
            if (jump) {
                boolean down = options.keyJump.isDown();
                key(g, font, 0, 48, 70, 12, "", "", down, background, pressed, color);
                // A small bar drawn inside the jump key as its mark.
                g.fill(27, 53, 43, 55, color);
            }
            if (mouse) {
                key(g, font, 0, mouseY, 34, 22, "LMB", cps ? PixoClient.cps(false) + " CPS" : "", options.keyAttack.isDown(), background, pressed, color);
                key(g, font, 36, mouseY, 34, 22, "RMB", cps ? PixoClient.cps(true) + " CPS" : "", options.keyUse.isDown(), background, pressed, color);
            }
        });
    }

    private static void key(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String label, String detail, boolean down, boolean background, int pressed, int color) {
        // A held key fills with the pressed colour whether or not the background option is on.
        if (down) g.fill(x, y, x + w, y + h, pressed); else if (background) g.fill(x, y, x + w, y + h, 0x800B0710);
        if (label.isEmpty()) return;
        // A lone label is centred vertically; with a detail, the label moves to the top and the
        // detail sits below it.
        int top = detail.isEmpty() ? y + (h - 8) / 2 : y + 3;
        TextCache.draw(g, font, label, x + (w - TextCache.width(font, label)) / 2, top, color, true);
        if (!detail.isEmpty()) {
            // The detail is drawn at half size centred on the key's middle.
            g.pose().pushMatrix(); g.pose().translate(x + w / 2f, y + 13); g.pose().scale(.5f, .5f);
            TextCache.draw(g, font, detail, -TextCache.width(font, detail) / 2, 0, color, false);
            g.pose().popMatrix();
        }
    }

    /** The crosshair in place of vanilla's, centred where vanilla centres its own; entity targets use the target colour. */
    public static void crosshair(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        ClientConfig.State state = PixoClient.config().state("crosshair");
        // The target colour is used when the option is on and the game reports an entity under the
        // crosshair.
        boolean target = PixoClient.bool("crosshair", "target") && (mc.crosshairPickEntity != null || (Object) mc.hitResult instanceof EntityHitResult);
        int color = PixelStyle.color(state.text(target ? "target_color" : "color")), size = (int) state.number("size");
        // For a GUI width of 427 the centre column is 213.
        int x = (g.guiWidth() - 1) / 2, y = (g.guiHeight() - 1) / 2;
        String preset = state.text("preset");
        // Custom draws the profile's own grid through the size check in pixelCrosshair.
        if (preset.equals("Custom")) { pixelCrosshair(g, PixoClient.config().profile().pixels, x, y, size, color, state.bool("outline")); return; }
        boolean[] pixels = PRESETS.computeIfAbsent(preset + ":" + (int) state.number("gap"), key -> preset(preset, (int) state.number("gap")));
        // Preset grids are square, so their side is the square root of the cell count.
        draw(g, pixels, (int) Math.round(Math.sqrt(pixels.length)), x, y, size, color, state.bool("outline"));
    }

    /** Draws an n x n grid (3 to 17) of lit cells; an odd grid centres its middle cell, an even one the point between cells. */
    public static void pixelCrosshair(GuiGraphicsExtractor g, boolean[] pixels, int centerX, int centerY, int pixelSize, int argb, boolean outline) {
        int n = PixelPattern.size(pixels);
        // A non-positive size from PixelPattern draws nothing, and the pixel size is raised to at
        // least 1.
        if (n > 0) draw(g, pixels, n, centerX, centerY, Math.max(1, pixelSize), argb, outline);
    }

    private static void draw(GuiGraphicsExtractor g, boolean[] pixels, int n, int centerX, int centerY, int size, int argb, boolean outline) {
        // An odd grid shifts half a cell more so its middle cell covers the centre: n 3, size 2
        // and centre 100 give cells at 97, 99 and 101.
        int left = centerX - n / 2 * size - (n % 2 == 1 ? size / 2 : 0), top = centerY - n / 2 * size - (n % 2 == 1 ? size / 2 : 0);
        // With outline on, a first pass draws every lit cell 1 pixel larger in a dark colour, and
        // the second pass draws the cells over it.
        for (int pass = outline ? 0 : 1; pass < 2; pass++)
            for (int i = 0; i < n * n; i++) {
                if (!pixels[i]) continue;
                int x = left + i % n * size, y = top + i / n * size, grow = pass == 0 ? 1 : 0;
                g.fill(x - grow, y - grow, x + size + grow, y + size + grow, pass == 0 ? 0xFF15101A : argb);
            }
    }

    /** The preset shapes as grids; the gap keeps their arms away from the centre. */
    static boolean[] preset(String name, int gap) {
        // Arms reach gap + 4 cells, or gap + 3 for Arrow, and the grid spans both sides plus the
        // centre, so a cross with gap 1 is 11 by 11; Dot is a fixed 2 by 2.
        int reach = name.equals("Dot") ? 0 : gap + (name.equals("Arrow") ? 3 : 4), n = name.equals("Dot") ? 2 : 2 * reach + 1, c = n / 2;
        boolean[] pixels = new boolean[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int dx = x - c, dy = y - c;
                pixels[y * n + x] = switch (name) {
                    case "Dot" -> true;
                    // Cells within half a cell of a circle of radius gap + 3.
                    case "Ring" -> Math.abs(Math.hypot(dx, dy) - (gap + 3)) < .5;
                    // Cells at a Manhattan distance of exactly gap + 3.
                    case "Diamond" -> Math.abs(dx) + Math.abs(dy) == gap + 3;
                    // A V opening downward from gap rows below the centre.
                    case "Arrow" -> dy >= gap && dy - gap == Math.abs(dx);
                    // The cross lights the centre row and column beyond the gap, and with gap 0
                    // the centre cell as well.
                    default -> (dx == 0 || dy == 0) && Math.abs(dx + dy) > gap || gap == 0 && dx == 0 && dy == 0;
                };
            }
        return pixels;
    }

    /**
     * Only static members; no instances.
     */
    private HudRenderer() {}
}
