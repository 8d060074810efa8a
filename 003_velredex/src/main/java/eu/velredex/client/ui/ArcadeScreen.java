/*
 * Runs two small games, flappy and snake, as a screen that steps an ArcadeSimulation at a fixed 60
 * steps per second from the render callback. Keyboard and mouse input is recorded by the
 * simulation. When AccountService is connected, start asks the server for a round id and seed,
 * sync sends the input trace as periodic checkpoints, and finish sends it once more for a verified
 * score. A generation counter is captured by every async callback so replies for an older round,
 * an older game choice or a closed screen are dropped. The pending, checkpoint and finishing flags
 * keep at most one start, checkpoint or finish request in flight at a time.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.velredex.client.network.AccountService;

import java.security.SecureRandom;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ArcadeScreen extends class_437 {
	private final class_437 parent;
	/**
	 * An empty round means no server round exists, and finish then reports the score only locally.
	 */
	private String game = "flappy", round = "", status = "Space or click to flap.", receiptStatus = "";
	/**
	 * Seed 1 gives the board something to draw before any round has been started.
	 */
	private ArcadeSimulation simulation = new ArcadeSimulation("flappy", 1L);
	private PixelButton start;
	/**
	 * The pending flag covers the runs request, checkpoint covers a checkpoint in flight, and
	 * finishing covers the finish request; practice stops all server reporting for the current
	 * round.
	 */
	private boolean running, pending, checkpoint, finishing, practice;
	/**
	 * The acknowledged field holds the tick count the server last confirmed, and lastCheckpoint
	 * holds the tick at which the last checkpoint was sent.
	 */
	private int generation, best, acknowledged, lastCheckpoint;
	private int panelX, panelY, panelW, panelH, boardX, boardY;
	private float boardScale;
	private double accumulated;
	private long lastFrame;

	public ArcadeScreen(class_437 parent) {
		super(class_2561.method_43470("Velredex Arcade"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The panel is capped at 440 by 510 and shrinks to leave at least 10 and 8 pixels of
		// margin on each side, then is centered.
		panelW = Math.min(440, field_22789 - 20);
		panelH = Math.min(510, field_22790 - 16);
		panelX = (field_22789 - panelW) / 2;
		panelY = (field_22790 - panelH) / 2;
		method_37063(new PixelIconButton(panelX + panelW - 28, panelY + 7, 20, 20, "Close", PixelIconButton.Icon.CLOSE, this::method_25419));
		int tab = (panelW - 28) / 2;
		method_37063(new PixelButton(panelX + 10, panelY + 41, tab, 20, "Flappy Lynx", game.equals("flappy"), () -> choose("flappy")));
		method_37063(new PixelButton(panelX + 18 + tab, panelY + 41, tab, 20, "Snake", game.equals("snake"), () -> choose("snake")));
		// The board is 360 by 400 units, scaled to fit. For a 440 by 510 panel this is
		// min(416/360, 367/400) = 0.9175, and it never drops below 0.12.
		boardScale = Math.max(0.12F, Math.min((panelW - 24) / 360.0F, (panelH - 143) / 400.0F));
		boardX = panelX + (panelW - Math.round(360.0F * boardScale)) / 2;
		boardY = panelY + 85;
		start = method_37063(new PixelButton(panelX + panelW / 2 - 74, panelY + panelH - 32, 148, 20,
		running ? "Restart" : "Play", true, this::start));
		// Because layout can run again mid-round, the start button is rebuilt disabled while a
		// start or finish request is outstanding.
		start.field_22763 = !pending && !finishing;
		// Clearing lastFrame makes the next advance count zero elapsed time instead of the gap
		// since the last layout.
		lastFrame = 0L;
	}

	private void choose(String selected) {
		// A checkpoint in flight does not block switching games, but bumping generation makes its
		// reply be ignored.
		if (pending || finishing || game.equals(selected)) return;
		generation++;
		game = selected;
		round = "";
		running = checkpoint = false;
		best = 0;
		status = game.equals("flappy") ? "Space or click to flap." : "Arrow keys or WASD to move.";
		simulation = new ArcadeSimulation(game, 1L);
		method_41843();
	}

	private void start() {
		if (pending || finishing) return;
		// The stamp identifies this attempt, so a second start or a game switch invalidates this
		// reply.
		final int stamp = ++generation;
		running = false;
		pending = true;
		checkpoint = false;
		start.field_22763 = false;
		status = "Starting…";
		receiptStatus = "";
		round = "";
		if (!AccountService.connected()) {
			// Offline play is practice with a random seed of 1 plus an unsigned int, so the seed
			// lies between 1 and 2^32 and is never zero.
			begin(1L + Integer.toUnsignedLong(new SecureRandom().nextInt()), true);
			return;
		}
		JsonObject data = new JsonObject();
		data.addProperty("game", game);
		AccountService.arcade("runs", data).whenComplete((result, error) -> field_22787.execute(() -> {
			if (stamp != generation || field_22787.field_1755 != this) return;
			if (error != null) {
				begin(1L + Integer.toUnsignedLong(new SecureRandom().nextInt()), true);
				status = "Practice · coin service unavailable";
				return;
			}
			// The server must report proofVersion 2. Otherwise the round is practice with fixed
			// seed 1 and nothing is sent.
			if (!result.has("proofVersion") || result.get("proofVersion").getAsInt() != 2) {
				begin(1L, true);
				status = "Practice · client update required";
				return;
			}
			// The id, best and seed fields are read without checks, so a reply missing one of them
			// throws inside the callback.
			round = result.get("id").getAsString();
			best = result.get("best").getAsInt();
			begin(result.get("seed").getAsLong(), false);
		}));
	}

	private void begin(long seed, boolean practiceRun) {
		// Resets every per-round counter, so a restart never carries acknowledgements or pending
		// flags from the previous round.
		practice = practiceRun;
		simulation = new ArcadeSimulation(game, seed);
		pending = false;
		running = true;
		finishing = checkpoint = false;
		lastCheckpoint = acknowledged = 0;
		accumulated = 0;
		lastFrame = 0L;
		start.field_22763 = true;
		start.method_25355(class_2561.method_43470("Restart"));
		status = practiceRun ? "Practice · coins require a connection" : "New records earn coins · 100 daily limit";
	}

	/**
	 * Builds {id, ticks, inputs: [[tick, action], …]} from the whole recorded input list, so every
	 * checkpoint and the finish call resend the full trace from tick zero.
	 */
	private JsonObject trace() {
		JsonObject data = new JsonObject();
		data.addProperty("id", round);
		data.addProperty("ticks", simulation.ticks);
		JsonArray commands = new JsonArray();
		for (ArcadeSimulation.Input input : simulation.inputs) {
			JsonArray command = new JsonArray();
			command.add(input.tick());
			command.add(input.action());
			commands.add(command);
		}
		data.add("inputs", commands);
		return data;
	}

	private void sync() {
		// A checkpoint is skipped while another is in flight; advance calls again on a later step.
		if (practice || checkpoint || finishing) return;
		checkpoint = true;
		// The 240-tick spacing is measured from when the checkpoint was sent, not from when it was
		// acknowledged.
		lastCheckpoint = simulation.ticks;
		int stamp = generation;
		AccountService.arcade("checkpoint", trace()).whenComplete((result, error) -> field_22787.execute(() -> {
			if (stamp != generation || field_22787.field_1755 != this) return;
			checkpoint = false;
			if (error != null) {
				// A failed checkpoint turns the round into practice, so no further checkpoint or
				// finish is sent.
				practice = true;
				status = "Practice · connection interrupted";
			} else acknowledged = result.get("ticks").getAsInt();
			// If the run ended while this checkpoint was in flight, finish returned early, so it
			// is completed here.
			if (simulation.dead) finish();
		}));
	}

	private void finish() {
		running = false;
		start.method_25355(class_2561.method_43470("Play again"));
		if (practice || round.isEmpty()) {
			status = "Score " + simulation.score + " · Practice";
			start.field_22763 = true;
			return;
		}
		// If a checkpoint is still in flight, the sync callback calls finish again once it lands.
		if (checkpoint || finishing) return;
		finishing = true;
		start.field_22763 = false;
		status = "Checking score…";
		int stamp = generation;
		AccountService.arcade("finish", trace()).whenComplete((result, error) -> field_22787.execute(() -> {
			if (stamp != generation || field_22787.field_1755 != this) return;
			finishing = false;
			start.field_22763 = true;
			if (error != null) status = "Score " + simulation.score + " · could not verify";
			else {
				best = result.get("best").getAsInt();
				int coins = result.get("coins").getAsInt();
				// With 5 coins this reads "Score 12 · +5 coins". With 0 coins and a new record it
				// adds " · New record", and otherwise only the score is shown.
				status = "Score " + result.get("score").getAsInt() + (coins > 0 ? " · +" + coins + " coins" : result.get("newRecord").getAsBoolean() ? " · New record" : "");
				receiptStatus = status;
			}
		}));
	}

	private void advance() {
		long now = System.nanoTime();
		// Elapsed time is capped at 0.25 s, so a stalled frame yields at most 15 catch-up steps.
		double elapsed = lastFrame == 0L ? 0D : Math.min(.25D, (now - lastFrame) / 1_000_000_000D);
		lastFrame = now;
		// Pause while unfocused or while too far ahead of the last acknowledged checkpoint
		if (!running || !field_22787.method_1569() || (!practice && simulation.ticks - acknowledged >= 480)) {
			// Dropping accumulated time means resuming does not burst through a backlog of steps.
			accumulated = 0D;
			return;
		}
		accumulated += elapsed;
		// Checking running stops the loop once finish or the limit branch has ended the round
		// mid-batch.
		while (accumulated >= 1D / 60D && running) {
			accumulated -= 1D / 60D;
			simulation.step();
			if (simulation.dead) {
				finish();
				break;
			}
			// 108000 ticks is 30 minutes at 60 steps per second. Past that, or past 6000 inputs,
			// the round is marked practice, so it is never reported.
			if (simulation.ticks >= 108_000 || simulation.inputs.size() >= 6000) {
				running = false;
				practice = true;
				status = "Round limit reached · Score " + simulation.score;
				start.method_25355(class_2561.method_43470("Play again"));
				break;
			}
			// Checkpoints fall every 240 ticks, or 4 seconds. With the 480-tick hold, play can run
			// at most about two intervals past the last acknowledgement.
			if (!practice && simulation.ticks - lastCheckpoint >= 240) sync();
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		// Because stepping happens here, the game only advances while the screen is being drawn.
		advance();
		UiTheme.sync();
		UiTheme.window(graphics, panelX, panelY, panelW, panelH);
		PixelStyle.icon(graphics, "controller", panelX + 10, panelY + 9, 2, 0xFFFFFFFF);
		graphics.method_51433(field_22793, "Velredex Arcade", panelX + 32, panelY + 13, UiTheme.dark() ? PixelStyle.WHITE : 0xFF242424, UiTheme.dark());
		graphics.method_51433(field_22793, "Score " + simulation.score, boardX, boardY - 15, PixelStyle.WHITE, false);
		String bestText = "Best " + best;
		// The best score is right-aligned to the board's scaled right edge.
		graphics.method_51433(field_22793, bestText, boardX + Math.round(360.0F * boardScale) - field_22793.method_1727(bestText), boardY - 15, PixelStyle.MUTED, false);

		graphics.method_51448().pushMatrix();
		// The board is drawn in its own 360 by 400 units, so renderBoard uses fixed coordinates at
		// any panel size.
		graphics.method_51448().translate(boardX, boardY);
		graphics.method_51448().scale(boardScale, boardScale);
		graphics.method_44379(0, 0, 360, 400);
		renderBoard(graphics);
		graphics.method_44380();
		graphics.method_51448().popMatrix();

		// Paused takes priority while unfocused, then Syncing while held by the 480-tick limit,
		// and otherwise the stored status is shown.
		String suffix = running && !field_22787.method_1569() ? "Paused"
		: !practice && running && simulation.ticks - acknowledged >= 480 ? "Syncing…" : status;
		graphics.method_25300(field_22793, TextCache.trim(field_22793, suffix, panelW - 24), panelX + panelW / 2, panelY + panelH - 46, PixelStyle.MUTED);

		super.method_25394(graphics, mouseX, mouseY, delta);
		PixelIconButton.drawTooltips(graphics, method_25396(), mouseX, mouseY, field_22789, field_22790);
	}

	private void renderBoard(class_332 graphics) {
		graphics.method_25294(0, 0, 360, 400, 0xFF192432);
		graphics.method_25294(0, 98, 360, 223, 0xFF233848);
		graphics.method_25294(0, 223, 360, 400, 0xFF304856);
		graphics.method_25294(262, 31, 300, 61, 0xFFC9D1C2);
		graphics.method_25294(266, 27, 296, 65, 0xFFC9D1C2);
		graphics.method_25294(277, 36, 287, 44, 0xFF9DAEB0);
		graphics.method_25294(268, 48, 276, 56, 0xFF9DAEB0);
		for (int i = 0; i < 10; i++) {
			int x = i * 43 - 22;
			// Heights repeat as 26 + (i·31 mod 65). For example i = 1 gives 57 and i = 3 gives 26
			// + 28 = 54.
			int height = 26 + ((i * 31) % 65);
			graphics.method_25294(x, 302 - height, x + 40, 380, 0xFF20393C);
			graphics.method_25294(x + 8, 290 - height, x + 32, 302 - height, 0xFF20393C);
			graphics.method_25294(x + 10, 312 - height, x + 14, 380, 0xFF1B3134);
		}

		if (game.equals("snake")) {
			// An 18 by 20 grid of 20-unit cells exactly fills the 360 by 400 board.
			for (int y = 0; y < 20; y++) {
				for (int x = 0; x < 18; x++) {
					graphics.method_25294(x * 20, y * 20, x * 20 + 20, y * 20 + 20, (x + y) % 2 == 0 ? 0xFF233936 : 0xFF29413B);
				}
			}
			if (simulation.fruit != null) {
				ArcadeSimulation.Cell fruit = simulation.fruit;
				UiTheme.bevel(graphics, fruit.x() * 20 + 3, fruit.y() * 20 + 3, 14, 14, 0xFFDE5D6C, 0xFFFFA6AB, 0xFF943744, 0xFF462F36);
				graphics.method_25294(fruit.x() * 20 + 9, fruit.y() * 20 + 1, fruit.x() * 20 + 12, fruit.y() * 20 + 5, 0xFF95BF67);
			}
			// The tail is drawn first so the head, index 0 and drawn in a brighter colour, ends on
			// top.
			for (int i = simulation.snake.size() - 1; i >= 0; i--) {
				ArcadeSimulation.Cell cell = simulation.snake.get(i);
				UiTheme.bevel(graphics, cell.x() * 20 + 1, cell.y() * 20 + 1, 18, 18, i == 0 ? 0xFFB4E481 : 0xFF7EB45C, 0xFFD7EFA4, 0xFF436B3F, 0xFF15312C);
			}
			// The snake is assumed to have at least one cell, because getFirst is called
			// unconditionally.
			ArcadeSimulation.Cell head = simulation.snake.getFirst();
			graphics.method_25294(head.x() * 20 + 5, head.y() * 20 + 5, head.x() * 20 + 8, head.y() * 20 + 8, 0xFF1A2824);
			graphics.method_25294(head.x() * 20 + 12, head.y() * 20 + 5, head.x() * 20 + 15, head.y() * 20 + 8, 0xFF1A2824);
		} else {
			for (int i = 0; i < 5; i++) {
				// Clouds drift left by 0.16 units per tick, spaced 95 units apart.
				int x = (int)(i * 95 - simulation.ticks * .16D) % 470;
				graphics.method_25294(x, 42 + i % 3 * 23, x + 52, 50 + i % 3 * 23, 0x50FFFFFF);
				graphics.method_25294(x + 12, 34 + i % 3 * 23, x + 39, 50 + i % 3 * 23, 0x50FFFFFF);
			}
			for (ArcadeSimulation.Pipe pipe : simulation.pipes) {
				int x = (int)pipe.x;
				int gap = (int)pipe.gap;
				// The opening is 132 units tall. The upper pipe runs from 0 to gap with its cap 10
				// units above the gap, and the lower pipe runs from mouth to the board bottom with
				// its cap at mouth.
				int mouth = gap + 132;
				renderPipe(graphics, x, 0, gap, gap - 10);
				renderPipe(graphics, x, mouth, 400 - mouth, mouth);
			}
			// The icon is drawn at x 66, offset 16 units above the simulated y position.
			PixelStyle.icon(graphics, "velredex_menu", 66, (int)simulation.y - 16, 4, 0xFFFFFFFF);
			graphics.method_25294(0, 385, 360, 400, 0xFF7B725C);
			graphics.method_25294(0, 381, 360, 385, 0xFFA8BC7C);
		}

		for (int y = 0; y < 400; y += 3) graphics.method_25294(0, y, 360, y + 1, 0x24000000);
		for (int i = 0; i < 12; i++) {
			// The vignette fades from alpha 26 at the outer edge down to 4 at 11 units in.
			int alpha = (26 - i * 2) << 24;
			graphics.method_25294(i, 0, i + 1, 400, alpha);
			graphics.method_25294(359 - i, 0, 360 - i, 400, alpha);
			graphics.method_25294(0, i, 360, i + 1, alpha);
			graphics.method_25294(0, 399 - i, 360, 400 - i, alpha);
		}
		// When idle, a dim overlay shows Game over after a death, Starting while the runs request
		// is pending, and Ready otherwise.
		if (!running) {
			graphics.method_25294(0, 0, 360, 400, 0x44000000);
			String label = simulation.dead ? "Game over" : pending ? "Starting…" : "Ready";
			PixelStyle.icon(graphics, "velredex_menu", 164, 139, 4, 0xFFFFFFFF);
			graphics.method_25300(field_22793, label, 180, 193, 0xFFFFFFFF);
		}
	}

	private static void renderPipe(class_332 graphics, int x, int y, int height, int cap) {
		graphics.method_25294(x, y, x + 48, y + height, 0xFF38353E);
		graphics.method_25294(x + 3, y + 2, x + 45, y + height - 2, 0xFF66636A);
		graphics.method_25294(x + 3, y + 2, x + 5, y + height - 2, 0xFF969198);
		// Brick rows are 18 units tall, and odd rows shift their joints 10 units left so the
		// bricks stagger.
		for (int i = 0; i < height / 18; i++) {
			int brickY = y + i * 18;
			graphics.method_25294(x + 3, brickY + 16, x + 45, brickY + 18, 0xFF413E48);
			for (int column = 0; column < 3; column++) {
				int brickX = Math.max(x + 3, x + 4 + column * 20 - (i % 2) * 10);
				// Joints that would reach the right inner wall are skipped.
				if (brickX + 2 < x + 45) graphics.method_25294(brickX, brickY + 2, brickX + 2, brickY + 16, 0xFF46434C);
			}
		}
		graphics.method_25294(x, cap, x + 48, cap + 10, 0xFF493F55);
		graphics.method_25294(x + 2, cap + 2, x + 46, cap + 8, 0xFF83718E);
		graphics.method_25294(x + 2, cap + 2, x + 46, cap + 3, 0xFFB8A7BE);
		graphics.method_25294(x + 18, cap + 2, x + 30, cap + 8, 0xFF7900DF);
	}

	private boolean action(String action) {
		// Input is ignored while no round runs; the result is whatever the simulation's input
		// returns.
		return running && simulation.input(action);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		int key = event.comp_4795();
		// Key 32 is space and 265 is the up arrow in GLFW codes. In flappy either key starts a
		// round when idle and otherwise flaps.
		if (game.equals("flappy") && (key == 32 || key == 265)) {
			if (!running && !pending && !finishing) start();
			else action("f");
			return true;
		}
		String action = switch (key) {
			case 87, 265 -> "u";
			case 83, 264 -> "d";
			case 65, 263 -> "l";
			case 68, 262 -> "r";
			default -> "";
		};
		if (game.equals("snake") && !action.isEmpty()) {
			// The key that starts a snake round is not recorded as a move.
			if (!running && !pending && !finishing) start();
			else action(action);
			return true;
		}
		return super.method_25404(event);
	}

	@Override
	public boolean method_25402(class_11909 event, boolean consumed) {
		// Only button 0 inside the scaled board is handled; every other click goes to the default
		// handling.
		if (event.method_74245() != 0 || event.comp_4798() < boardX || event.comp_4798() >= boardX + 360.0F * boardScale
		|| event.comp_4799() < boardY || event.comp_4799() >= boardY + 400.0F * boardScale) return super.method_25402(event, consumed);
		if (!running && !pending && !finishing) start();
		else if (game.equals("flappy")) action("f");
		return true;
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public void method_25432() {
		// Bumping generation makes any reply arriving after the screen is removed be ignored.
		generation++;
		running = false;
		super.method_25432();
	}
}
