/*
 * Runs one of two games in fixed 1/60 s steps, drawing all randomness from a 32-bit xorshift
 * generator seeded at construction. The same seed, with the same inputs applied on the same ticks,
 * reproduces a run. Callers apply actions with input, which changes state at once and logs the
 * current tick, and call step to advance; the public fields expose state for drawing and for the
 * input trace.
 */
package eu.velredex.client.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Small deterministic arcade engine. All inputs are aligned to game ticks. */
public final class ArcadeSimulation {
    public static final int TICKS_PER_SECOND = 60;

    public record Cell(int x, int y) {}

    /** The tick on which the action was applied, not the receipt time. */
    public record Input(int tick, String action) {}

    public static final class Pipe {
        /**
         * Pipes appear at x = 390, just past the right edge of the 360-wide board.
         */
        public double x = 390;
        public double gap;
        public boolean scored;

        Pipe(double gap) {
            this.gap = gap;
        }
    }

    public final String game;
    /**
     * Head first; the snake starts three cells long, facing right.
     */
    public final List<Cell> snake = new ArrayList<>(List.of(
            new Cell(7, 10), new Cell(6, 10), new Cell(5, 10)));
    public final List<Pipe> pipes = new ArrayList<>();
    public final List<Input> inputs = new ArrayList<>();
    public Cell fruit;
    /**
     * Flappy starts with the same upward velocity a flap sets.
     */
    public double y = 172, velocity = -245;
    public int ticks;
    public int score;
    public boolean dead;

    /**
     * Xorshift state: the constructor keeps only the low 32 bits of the given seed.
     */
    private int seed;
    /**
     * Seconds until the next pipe; the first pipe spawns after 1.1 s, later ones every 1.95 s.
     */
    private double spawn = 1.1;
    private double clock;
    private Cell direction = new Cell(1, 0);
    /**
     * Buffered snake turns, at most two, applied one per snake move.
     */
    private final Deque<Cell> turns = new ArrayDeque<>();

    public ArcadeSimulation(String game, long seed) {
        if (!game.equals("snake") && !game.equals("flappy")) {
            throw new IllegalArgumentException("Unknown game");
        }
        this.game = game;
        this.seed = (int) seed;
        // Food is drawn for both games, so Flappy's first pipe gap uses the generator's second
        // value.
        fruit = food();
    }

    private double random() {
        seed ^= seed << 13;
        seed ^= seed >>> 17;
        seed ^= seed << 5;
        // Maps the unsigned 32-bit state into [0, 1).
        return Integer.toUnsignedLong(seed) / 4_294_967_296d;
    }

    private Cell food() {
        List<Cell> free = new ArrayList<>();
        for (int row = 0; row < 20; row++) for (int col = 0; col < 18; col++) {
            Cell cell = new Cell(col, row);
            if (!snake.contains(cell)) free.add(cell);
        }
        // Picks a random unoccupied cell, or null when the snake fills all 360 cells.
        return free.isEmpty() ? null : free.get((int) (random() * free.size()));
    }

    /** Records the action at the current tick; at most four actions are accepted per tick. */
    public boolean input(String action) {
        if (dead || inputs.size() >= 6_000) return false;
        int sameTick = 0;
        // Counts the inputs already logged on the current tick by walking back from the newest.
        for (int i = inputs.size() - 1; i >= 0 && inputs.get(i).tick() == ticks; i--) sameTick++;
        if (sameTick >= 4) return false;

        if (game.equals("flappy")) {
            if (!action.equals("f")) return false;
            velocity = -245;
        } else {
            Cell turn = switch (action) {
                case "u" -> new Cell(0, -1);
                case "d" -> new Cell(0, 1);
                case "l" -> new Cell(-1, 0);
                case "r" -> new Cell(1, 0);
                default -> null;
            };
            if (turn == null) return false;
            Cell last = turns.isEmpty() ? direction : turns.getLast();
            // A turn is queued only if fewer than two are buffered, it differs from the last
            // queued or current direction, and it is not a reversal. A rejected turn is still
            // logged and reported as accepted.
            if (turns.size() < 2 && !turn.equals(last)
                    && (turn.x() != -last.x() || turn.y() != -last.y())) {
                turns.addLast(turn);
            }
        }
        inputs.add(new Input(ticks, action));
        return true;
    }

    public void step() {
        if (dead) return;
        double dt = 1.0 / TICKS_PER_SECOND;
        if (game.equals("flappy")) {
            // Gravity of 610 units/s² applied with semi-implicit Euler: velocity first, then
            // position.
            velocity += 610 * dt;
            y += velocity * dt;
            if ((spawn -= dt) <= 0) {
                pipes.add(new Pipe(65 + random() * 145));
                spawn = 1.95;
            }
            // Pipes speed up 1.2 units/s per point, capped at score 15, giving a range of 109 to
            // 127.
            double speed = 109 + Math.min(score, 15) * 1.2;
            for (Pipe pipe : pipes) {
                pipe.x -= speed * dt;
                if (!pipe.scored && pipe.x + 48 < 80) {
                    pipe.scored = true;
                    score++;
                }
                // The bird's box spans x 68 to 92 and y ±14 around its centre; it dies on
                // overlapping a pipe column outside the 132-unit opening.
                if (80 + 12 > pipe.x && 68 < pipe.x + 48
                        && (y - 14 < pipe.gap || y + 14 > pipe.gap + 132)) {
                    dead = true;
                    break;
                }
            }
            pipes.removeIf(pipe -> pipe.x <= -60);
            dead |= y < 15 || y > 369;
        } else {
            clock += dt;
            // The snake moves every 0.155 − 0.002·score seconds, down to a floor of 0.085 s
            // reached at score 35; at score 10 it moves every 0.135 s, about every 8 ticks.
            double interval = Math.max(0.085, 0.155 - score * 0.002);
            if (clock < interval) { ticks++; return; }
            clock -= interval;
            if (!turns.isEmpty()) direction = turns.removeFirst();
            Cell first = snake.getFirst();
            Cell head = new Cell(first.x() + direction.x(), first.y() + direction.y());
            boolean eat = head.equals(fruit);
            dead = head.x() < 0 || head.x() >= 18 || head.y() < 0 || head.y() >= 20
                    || snake.subList(0, snake.size() - (eat ? 0 : 1)).contains(head);
            if (!dead) {
                snake.addFirst(head);
                if (eat) {
                    score++;
                    fruit = food();
                    // Eating the last free cell leaves no place for food, which ends the game.
                    dead = fruit == null;
                } else {
                    snake.removeLast();
                }
            }
        }
        ticks++;
    }
}
