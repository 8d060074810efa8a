/*
 * Hosts two mini-games on a 360×400 board scaled into a centred panel, and drives an
 * ArcadeSimulation from the render loop at a fixed 60 steps per second. Starting a round asks
 * AccountService for a run id, best score and seed. Without a connection, on a request error, or
 * on a proof version other than 2, the round falls back to practice mode. In a ranked round the
 * tick count and input log are sent as checkpoints every 240 ticks and once more at the end, and
 * play stalls while it runs 480 or more ticks past the last acknowledged count. A generation
 * counter lets callbacks from replaced rounds or a closed screen discard themselves.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.velredex.client.network.AccountService;

import java.security.SecureRandom;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Flappy Lynx and Snake with server-backed records and practice fallback. */
public final class ArcadeScreen extends Screen {
    private final Screen parent;
    private String game = "flappy";
    private String round = "";
    private String status = "Space or click to flap.";
    private String receiptStatus = "";
    private ArcadeSimulation simulation = new ArcadeSimulation("flappy", 1L);
    private PixelButton start;
    private boolean running;
    private boolean pending;
    private boolean checkpoint;
    private boolean finishing;
    private boolean practice;
    /**
     * Incremented by choose, start and removed; each async callback captures the value when its
     * request is sent and ignores the reply if the value has since changed.
     */
    private int generation;
    private int best;
    /**
     * Tick count confirmed by the last checkpoint reply; advance stops stepping once the
     * simulation is 480 ticks (8 seconds at 60 per second) past it.
     */
    private int acknowledged;
    /**
     * Simulation tick at which the most recent checkpoint was sent, used to space checkpoints 240
     * ticks apart.
     */
    private int lastCheckpoint;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int boardX;
    private int boardY;
    /**
     * Real seconds not yet consumed by fixed 1/60 s steps.
     */
    private double accumulated;
    /**
     * System.nanoTime of the previous frame; 0 means no baseline, so the next frame counts as zero
     * elapsed time.
     */
    private long lastFrame;
    private float boardScale;

    public ArcadeScreen(Screen parent) {
        super(Component.literal("Velredex Arcade"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        panelW = Math.min(440, width - 20);
        panelH = Math.min(510, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        addRenderableWidget(new PixelIconButton(panelX + panelW - 28, panelY + 7, 20, 20,
                "Close", PixelIconButton.Icon.CLOSE, this::onClose));
        int tabW = (panelW - 28) / 2;
        addRenderableWidget(new PixelButton(panelX + 10, panelY + 41, tabW, 20, "Flappy Lynx",
                game.equals("flappy"), () -> choose("flappy")));
        addRenderableWidget(new PixelButton(panelX + 18 + tabW, panelY + 41, tabW, 20, "Snake",
                game.equals("snake"), () -> choose("snake")));
        // Fits the board into the panel width minus margins and the height left after header and
        // footer, never below 0.12; a 440×510 panel gives min(416/360, 367/400) = min(1.156,
        // 0.9175) = 0.9175.
        boardScale = Math.max(0.12F, Math.min((panelW - 24) / 360.0F, (panelH - 143) / 400.0F));
        boardX = panelX + (panelW - Math.round(360 * boardScale)) / 2;
        boardY = panelY + 85;
        // init also runs from rebuildWidgets and on resize, so the label and active state are
        // rebuilt from the current flags.
        start = addRenderableWidget(new PixelButton(panelX + panelW / 2 - 74, panelY + panelH - 32,
                148, 20, running ? "Restart" : "Play", true, this::start));
        start.active = !pending && !finishing;
        // Prevents the time spent rebuilding from being counted as play time on the next frame.
        lastFrame = 0L;
    }

    /**
     * Ignored while a start or finish request is outstanding. Bumping generation drops any
     * checkpoint reply still in flight, and the seed-1 simulation only serves as an idle board
     * until Play is pressed.
     */
    private void choose(String selected) {
        if (pending || finishing || game.equals(selected)) return;
        generation++;
        game = selected;
        round = "";
        running = false;
        checkpoint = false;
        best = 0;
        status = game.equals("flappy") ? "Space or click to flap." : "Arrow keys or WASD to move.";
        simulation = new ArcadeSimulation(game, 1L);
        rebuildWidgets();
    }

    private void start() {
        if (pending || finishing) return;
        // Captured so the reply can tell whether another start, a game switch or closing the
        // screen happened meanwhile.
        int stamp = ++generation;
        running = false;
        pending = true;
        checkpoint = false;
        start.active = false;
        status = "Starting…";
        receiptStatus = "";
        round = "";
        if (!AccountService.connected()) {
            // Offline play draws a local random seed and never contacts the service.
            begin(1L + Integer.toUnsignedLong(new SecureRandom().nextInt()), true);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("game", game);
        AccountService.arcade("runs", data).whenComplete((result, error) -> minecraft.execute(() -> {
            // Drops replies for a superseded round or a screen that is no longer shown.
            if (stamp != generation || minecraft.screen != this) return;
            if (error != null) {
                begin(1L + Integer.toUnsignedLong(new SecureRandom().nextInt()), true);
                // Set after begin because begin overwrites status with its own practice message.
                status = "Practice · coin service unavailable";
                return;
            }
            // Only proof version 2 yields a ranked round; a missing or other version plays
            // practice with the fixed seed 1 and ignores the server's seed.
            if (!result.has("proofVersion") || result.get("proofVersion").getAsInt() != 2) {
                begin(1L, true);
                status = "Practice · client update required";
                return;
            }
            round = result.get("id").getAsString();
            best = result.get("best").getAsInt();
            begin(result.get("seed").getAsLong(), false);
        }));
    }

    /**
     * Resets all per-round progress and replaces the simulation; called only from start, so the
     * button is re-enabled for Restart.
     */
    private void begin(long seed, boolean practice) {
        this.practice = practice;
        simulation = new ArcadeSimulation(game, seed);
        pending = false;
        running = true;
        finishing = false;
        checkpoint = false;
        lastCheckpoint = 0;
        acknowledged = 0;
        accumulated = 0.0;
        lastFrame = 0L;
        start.active = true;
        start.setMessage(Component.literal("Restart"));
        status = practice ? "Practice · coins require a connection" : "New records earn coins · 100 daily limit";
    }

    /**
     * Builds the checkpoint and finish payload: round id, current tick count and every recorded
     * input as a [tick, action] pair in recording order. The whole log is sent each time, not just
     * what followed the last checkpoint.
     */
    private JsonObject trace() {
        JsonObject data = new JsonObject();
        data.addProperty("id", round);
        data.addProperty("ticks", simulation.ticks);
        JsonArray inputs = new JsonArray();
        for (ArcadeSimulation.Input input : simulation.inputs) {
            JsonArray row = new JsonArray();
            row.add(input.tick());
            row.add(input.action());
            inputs.add(row);
        }
        data.add("inputs", inputs);
        return data;
    }

    /**
     * At most one checkpoint is in flight; practice rounds and rounds already finishing send none.
     */
    private void sync() {
        if (practice || checkpoint || finishing) return;
        checkpoint = true;
        lastCheckpoint = simulation.ticks;
        int stamp = generation;
        AccountService.arcade("checkpoint", trace()).whenComplete((result, error) -> minecraft.execute(() -> {
            if (stamp != generation || minecraft.screen != this) return;
            checkpoint = false;
            if (error != null) {
                // A failed checkpoint turns the rest of the round into practice, so no further
                // checkpoints go out and finish reports a practice score.
                practice = true;
                status = "Practice · connection interrupted";
            } else {
                acknowledged = result.get("ticks").getAsInt();
            }
            // If the round ended while this checkpoint was pending, finish returned early; calling
            // it now sends the deferred finish request.
            if (simulation.dead) finish();
        }));
    }

    /**
     * Ends the round. Practice rounds, and rounds without a server id, stop locally; ranked rounds
     * submit the trace for verification.
     */
    private void finish() {
        running = false;
        start.setMessage(Component.literal("Play again"));
        if (practice || round.isEmpty()) {
            status = "Score " + simulation.score + " · Practice";
            start.active = true;
            return;
        }
        // Waits while a checkpoint is pending; that checkpoint's callback calls finish again
        // because the simulation is dead.
        if (checkpoint || finishing) return;
        finishing = true;
        start.active = false;
        status = "Checking score…";
        int stamp = generation;
        AccountService.arcade("finish", trace()).whenComplete((result, error) -> minecraft.execute(() -> {
            if (stamp != generation || minecraft.screen != this) return;
            finishing = false;
            start.active = true;
            if (error != null) {
                status = "Score " + simulation.score + " · could not verify";
                return;
            }
            best = result.get("best").getAsInt();
            int coins = result.get("coins").getAsInt();
            // Shows the server's score, then coins if any were granted, otherwise a new-record
            // note when the server flags one.
            status = "Score " + result.get("score").getAsInt()
                    + (coins > 0 ? " · +" + coins + " coins" : (result.get("newRecord").getAsBoolean() ? " · New record" : ""));
            receiptStatus = status;
        }));
    }

    /**
     * Called once per frame. It converts elapsed real time into whole 1/60 s simulation steps and
     * ends or checkpoints the round as those steps require.
     */
    private void advance() {
        long now = System.nanoTime();
        // Caps a frame gap at 0.25 s, so a stall replays at most 15 steps at once.
        double elapsed = lastFrame == 0L ? 0.0 : Math.min(0.25, (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        // Pauses when idle, when the window is unfocused, or when a ranked round is 480 ticks
        // ahead of the acknowledged count. Clearing the accumulator keeps the pause from being
        // replayed as a burst of steps afterwards.
        if (!running || !minecraft.isWindowActive() || (!practice && simulation.ticks - acknowledged >= 480)) {
            accumulated = 0.0;
            return;
        }
        accumulated += elapsed;
        while (accumulated >= 1.0 / 60.0 && running) {
            accumulated -= 1.0 / 60.0;
            simulation.step();
            if (simulation.dead) {
                finish();
                return;
            }
            // 108,000 ticks is 30 minutes at 60 per second, and 6,000 matches the simulation's
            // input cap. Hitting either ends the round as practice, so nothing is submitted.
            if (simulation.ticks >= 108_000 || simulation.inputs.size() >= 6_000) {
                running = false;
                practice = true;
                status = "Round limit reached · Score " + simulation.score;
                start.setMessage(Component.literal("Play again"));
                return;
            }
            // If a checkpoint is already pending, sync returns at once, and the condition retries
            // on every later step until it goes through.
            if (!practice && simulation.ticks - lastCheckpoint >= 240) sync();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The simulation advances from rendering, so it only progresses while this screen is
        // drawn.
        advance();
        UiTheme.sync();
        UiTheme.window(g, panelX, panelY, panelW, panelH);
        PixelStyle.icon(g, "controller", panelX + 10, panelY + 9, 2, 0xFFFFFFFF);
        g.text(font, "Velredex Arcade", panelX + 32, panelY + 13,
                UiTheme.dark() ? PixelStyle.WHITE : 0xFF242424, UiTheme.dark());
        g.text(font, "Score " + simulation.score, boardX, boardY - 15, PixelStyle.WHITE, false);
        String record = "Best " + best;
        g.text(font, record, boardX + Math.round(360 * boardScale) - font.width(record),
                boardY - 15, PixelStyle.MUTED, false);

        // The board is drawn in its own 360×400 units, translated and scaled into place, with a
        // scissor clipping anything drawn beyond those bounds.
        g.pose().pushMatrix();
        g.pose().translate(boardX, boardY);
        g.pose().scale(boardScale, boardScale);
        g.enableScissor(0, 0, 360, 400);
        board(g);
        g.disableScissor();
        g.pose().popMatrix();

        // Caption priority: an unfocused window shows Paused, a ranked round stalled on the
        // 480-tick lead shows Syncing…, otherwise the current status.
        String caption = running && !minecraft.isWindowActive() ? "Paused"
                : !practice && running && simulation.ticks - acknowledged >= 480 ? "Syncing…" : status;
        g.centeredText(font, TextCache.trim(font, caption, panelW - 24), panelX + panelW / 2,
                panelY + panelH - 46, PixelStyle.MUTED);
        super.extractRenderState(g, mx, my, delta);
        PixelIconButton.drawTooltips(g, children(), mx, my, width, height);
    }

    /**
     * Paints in board units: backdrop, scenery, the active game's state, a scanline overlay and
     * edge shading, then a dimmed overlay with a label whenever no round is running.
     */
    private void board(GuiGraphicsExtractor g) {
        g.fill(0, 0, 360, 400, 0xFF192432);
        g.fill(0, 98, 360, 223, 0xFF233848);
        g.fill(0, 223, 360, 400, 0xFF304856);

        // Scenery is hand-built from rectangles.
        g.fill(262, 31, 300, 61, 0xFFC9D1C2);
        g.fill(266, 27, 296, 65, 0xFFC9D1C2);
        g.fill(277, 36, 287, 44, 0xFF9DAEB0);
        g.fill(268, 48, 276, 56, 0xFF9DAEB0);
        for (int i = 0; i < 10; i++) {
            // Multiplication and remainder bind left to right, so h = 26 + (i*31)%65; for i = 3
            // this is 26 + 93%65 = 54.
            int x = i * 43 - 22, h = 26 + i * 31 % 65;
            g.fill(x, 302 - h, x + 40, 380, 0xFF20393C);
            g.fill(x + 8, 290 - h, x + 32, 302 - h, 0xFF20393C);
            g.fill(x + 10, 312 - h, x + 14, 380, 0xFF1B3134);
        }
        if (game.equals("snake")) {
            // Checkerboard of 18 columns by 20 rows of 20-unit cells, the same grid the simulation
            // uses for the snake.
            for (int row = 0; row < 20; row++)
                for (int col = 0; col < 18; col++)
                    g.fill(col * 20, row * 20, col * 20 + 20, row * 20 + 20,
                            (col + row) % 2 == 0 ? 0xFF233936 : 0xFF29413B);
            if (simulation.fruit != null) {
                ArcadeSimulation.Cell food = simulation.fruit;
                UiTheme.bevel(g, food.x() * 20 + 3, food.y() * 20 + 3, 14, 14,
                        0xFFDE5D6C, 0xFFFFA6AB, 0xFF943744, 0xFF462F36);
                g.fill(food.x() * 20 + 9, food.y() * 20 + 1, food.x() * 20 + 12, food.y() * 20 + 5, 0xFF95BF67);
            }
            // Drawn from tail to head so the head, the lighter segment at index 0, ends up on top.
            for (int i = simulation.snake.size() - 1; i >= 0; i--) {
                ArcadeSimulation.Cell cell = simulation.snake.get(i);
                UiTheme.bevel(g, cell.x() * 20 + 1, cell.y() * 20 + 1, 18, 18,
                        i == 0 ? 0xFFB4E481 : 0xFF7EB45C, 0xFFD7EFA4, 0xFF436B3F, 0xFF15312C);
            }
            ArcadeSimulation.Cell head = simulation.snake.getFirst();
            g.fill(head.x() * 20 + 5, head.y() * 20 + 5, head.x() * 20 + 8, head.y() * 20 + 8, 0xFF1A2824);
            g.fill(head.x() * 20 + 12, head.y() * 20 + 5, head.x() * 20 + 15, head.y() * 20 + 8, 0xFF1A2824);
        } else {
            for (int i = 0; i < 5; i++) {
                // Clouds drift left with the tick count and wrap every 470 units.
                int x = (int) (i * 95 - simulation.ticks * 0.16) % 470;
                g.fill(x, 42 + i % 3 * 23, x + 52, 50 + i % 3 * 23, 0x50FFFFFF);
                g.fill(x + 12, 34 + i % 3 * 23, x + 39, 50 + i % 3 * 23, 0x50FFFFFF);
            }
            for (ArcadeSimulation.Pipe pipe : simulation.pipes) {
                // gap is the top of the opening; the 132-unit height matches the simulation's
                // collision test.
                int x = (int) pipe.x, top = (int) pipe.gap, bottom = top + 132;
                tower(g, x, 0, top, top - 10);
                tower(g, x, bottom, 400 - bottom, bottom);
            }
            PixelStyle.icon(g, "velredex_menu", 66, (int) simulation.y - 16, 4, 0xFFFFFFFF);
            g.fill(0, 385, 360, 400, 0xFF7B725C);
            g.fill(0, 381, 360, 385, 0xFFA8BC7C);
        }

        for (int y = 0; y < 400; y += 3) g.fill(0, y, 360, y + 1, 0x24000000);
        // Edge shading whose alpha falls from 26 at the outermost line by 2 per step inward, over
        // 12 lines on every side.
        for (int i = 0; i < 12; i++) {
            int shade = (26 - i * 2) << 24;
            g.fill(i, 0, i + 1, 400, shade);
            g.fill(359 - i, 0, 360 - i, 400, shade);
            g.fill(0, i, 360, i + 1, shade);
            g.fill(0, 399 - i, 360, 400 - i, shade);
        }
        if (!running) {
            g.fill(0, 0, 360, 400, 0x44000000);
            String label = simulation.dead ? "Game over" : pending ? "Starting…" : "Ready";
            PixelStyle.icon(g, "velredex_menu", 164, 139, 4, 0xFFFFFFFF);
            g.centeredText(font, label, 180, 193, 0xFFFFFFFF);
        }
    }

    /**
     * Draws a pipe column of height h from y with staggered brick lines every 18 units, plus a cap
     * band 10 units tall at the cap position.
     */
    private static void tower(GuiGraphicsExtractor g, int x, int y, int h, int cap) {
        g.fill(x, y, x + 48, y + h, 0xFF38353E);
        g.fill(x + 3, y + 2, x + 45, y + h - 2, 0xFF66636A);
        g.fill(x + 3, y + 2, x + 5, y + h - 2, 0xFF969198);
        for (int row = 0; row < h / 18; row++) {
            int by = y + row * 18;
            g.fill(x + 3, by + 16, x + 45, by + 18, 0xFF413E48);
            for (int col = 0; col < 3; col++) {
                int bx = Math.max(x + 3, x + 4 + col * 20 - (row % 2) * 10);
                if (bx + 2 < x + 45) g.fill(bx, by + 2, bx + 2, by + 16, 0xFF46434C);
            }
        }
        g.fill(x, cap, x + 48, cap + 10, 0xFF493F55);
        g.fill(x + 2, cap + 2, x + 46, cap + 8, 0xFF83718E);
        g.fill(x + 2, cap + 2, x + 46, cap + 3, 0xFFB8A7BE);
        g.fill(x + 18, cap + 2, x + 30, cap + 8, 0xFF7900DF);
    }

    /**
     * Inputs reach the simulation only during a running round; returns whether the simulation
     * accepted them.
     */
    private boolean action(String action) {
        return running && simulation.input(action);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // GLFW codes: 32 is space and 265 the up arrow; in Flappy they start a round when idle and
        // otherwise flap.
        if (game.equals("flappy") && (key == 32 || key == 265)) {
            if (!running && !pending && !finishing) start(); else action("f");
            return true;
        }
        // WASD (87, 83, 65, 68) and the arrow keys (265, 264, 263, 262) map to the snake
        // directions.
        String action = switch (key) {
            case 87, 265 -> "u";
            case 83, 264 -> "d";
            case 65, 263 -> "l";
            case 68, 262 -> "r";
            default -> "";
        };
        if (game.equals("snake") && !action.isEmpty()) {
            if (!running && !pending && !finishing) start(); else action(action);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        // Only left clicks inside the scaled board count; a click starts an idle round, flaps in
        // Flappy, and does nothing else for Snake.
        if (event.button() == 0 && event.x() >= boardX && event.x() < boardX + 360 * boardScale
                && event.y() >= boardY && event.y() < boardY + 400 * boardScale) {
            if (!running && !pending && !finishing) start();
            else if (game.equals("flappy")) action("f");
            return true;
        }
        return super.mouseClicked(event, twice);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Bumps generation so any outstanding replies are ignored, and stops the round from advancing.
     */
    @Override
    public void removed() {
        generation++;
        running = false;
        super.removed();
    }
}
