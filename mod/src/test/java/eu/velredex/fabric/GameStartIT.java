/*
 * Starts the packaged mod in a separate JVM through the stubs jar's
 * net.fabricmc.loader.impl.launch.Launch, sends it input on a real X display with xdotool, and
 * checks what it draws. The tests talk to the game over its standard streams: a command goes to
 * stdin, and the game answers with text lines ended by "done <command>". The answer to "frame" is
 * a text dump of the frame, which the assertions search. start must run first in each test because
 * it fills the shared fields in and lines. JUnit makes a new instance for each test, so each game
 * gets its own queue and writer.
 */
package eu.velredex.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the packaged jar through the loader stand-in on the X display and drives it as a new user would. */
class GameStartIT {
    /**
     * The jar paths resolve mod/ and stubs/ against this directory, so the tests expect a working
     * directory one level below the project root, as the mod module's is.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir")).getParent();
    private static final Path STUBS = ROOT.resolve("stubs/target/velredex-stubs-1.0.2.jar"), MOD = ROOT.resolve("mod/target/velredex-1.0.2.jar");
    /**
     * Holds every stdout line of the game, filled by the reader thread started in start and
     * drained in order by next, so the lines of one reply are never mixed up or skipped.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * An auto-flushing writer to the game's stdin, set in start, so each println reaches the game
     * at once.
     */
    private PrintWriter in;

    /** Starts the game in this game directory and waits for its first frame. */
    private Process start(Path game) throws Exception {
        boolean ready = Files.isRegularFile(STUBS) && Files.isRegularFile(MOD) && System.getenv("DISPLAY") != null;
        String needs = "needs the packaged jars and an X display (DISPLAY, e.g. Xvfb :99) with xdotool";
        // Outside CI a missing jar, display or DISPLAY variable only skips the test. With CI set
        // the assumption passes, so the next assert fails and the build breaks instead of quietly
        // skipping.
        Assumptions.assumeTrue(ready || System.getenv("CI") != null, needs);
        assertTrue(ready, needs);
        // The loader finds the mod in the game directory's mods folder. Files.copy fails if the
        // target exists, which the fresh TempDir of each test rules out.
        Files.createDirectories(game.resolve("mods"));
        Files.copy(MOD, game.resolve("mods/velredex.jar"));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--enable-native-access=ALL-UNNAMED",
                "-cp", STUBS + ":" + ROOT.resolve("stubs/target/lib") + "/*", "net.fabricmc.loader.impl.launch.Launch",
                "--gameDir", game.toString(), "--username", "Player", "--version", "26.1").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // A virtual thread queues each stdout line until the stream ends, so the test thread only
        // ever waits in next, with its timeout.
        Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
        // The game's startup output up to its "ready" line is read and dropped here.
        until("ready");
        return process;
    }

    @Test
    void setupThenTitleScreenThenTheMenuWithItsMods(@TempDir Path game) throws Exception {
        Process process = start(game);
        try {
            // Takes the first window id that xdotool finds for the title; the mouse moves and
            // clicks below are aimed at it.
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0];
            String frame = command("frame");
            assertTrue(frame.contains("screen eu.velredex.client.ui.SetupScreen"), frame);
            // Clicks through three setup pages. A fresh frame is read after each click because the
            // next label's position comes from the new frame.
            for (String label : new String[] {"Continue >", "Continue >", "Let's play"}) { click(window, frame, label); frame = command("frame"); }
            assertTrue(frame.contains("screen eu.velredex.client.ui.PixoTitleScreen"), frame);
            assertTrue(frame.contains("\"Singleplayer\"") && frame.contains("\"Velredex Menu\""), frame);
            // Sends world and waits for its done line before any input is given.
            command("world");
            // Puts the pointer inside the window at 400,200 window pixels before keys are sent.
            xdotool("mousemove", "--window", window, "400", "200");
            xdotool("key", "Shift_R");
            // Gives the game time to handle the key before the frame is read.
            Thread.sleep(300);
            frame = command("frame");
            assertTrue(frame.contains("screen eu.velredex.client.ui.PixelScreen"), frame);
            click(window, frame, "MOD MENU");
            frame = command("frame");
            assertTrue(frame.contains("\"Item Physics\"") && frame.contains("\"Search mods...\""), frame);
            // quit sits inside try so that a clean exit is also asserted. If an assertion fails
            // first, finally kills the game so it cannot outlive the test.
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void inAWorldTOpensTheChatAndASentLineShowsInTheVelredexChatWithItsSender(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config/velredex-test"));
        // The profile is written before start so the game has it when it launches.
        Files.writeString(game.resolve("config/velredex-test/profiles.json"), // set up before, with the Chat module and its Chat Heads on
                "{\"setupComplete\": true, \"schema\": 1, \"profiles\": {\"Default\": {\"modules\": {\"chat\": {\"enabled\": true, \"settings\": {\"heads\": true}}}}}}");
        Process process = start(game);
        try {
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0];
            command("world");
            xdotool("mousemove", "--window", window, "400", "200");
            xdotool("key", "t");
            // frameWith polls for the text but still returns the last frame when the text never
            // shows up; the assertion on the next line is what fails then.
            String frame = frameWith("screen net.minecraft.client.gui.screens.ChatScreen");
            assertTrue(frame.contains("screen net.minecraft.client.gui.screens.ChatScreen"), frame);
            xdotool("type", "hello there");
            xdotool("key", "Return");
            Thread.sleep(300);
            // Opens the chat screen again, and the check below reads the sent line from a frame
            // drawn while it is open.
            xdotool("key", "t");
            // The Velredex chat window draws its tab; Chat Heads keeps room for the head of the sender the line came with.
            frame = frameWith("\"Main Chat\"");
            assertTrue(frame.contains("\"Main Chat\"") && frame.contains("\"   <Player> hello there\""), frame);
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void heldFreelookTurnsTheCameraWithTheMouseWhileThePlayerKeepsItsRotation(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config/velredex-test"));
        Files.writeString(game.resolve("config/velredex-test/profiles.json"), // set up before, with Freelook on (held on Left Alt)
                "{\"setupComplete\": true, \"schema\": 1, \"profiles\": {\"Default\": {\"modules\": {\"freelook\": {\"enabled\": true}}}}}");
        Process process = start(game);
        try {
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0];
            command("world");
            xdotool("mousemove", "--window", window, "400", "200");
            Thread.sleep(300);
            Matcher held, turned;
            // Alt is released in finally so a failed check never leaves it held down on the shared
            // display.
            xdotool("keydown", "Alt_L");
            try {
                // Groups: 1 is the camera type, 2 and 3 are the player's yaw and pitch, and 4 and
                // 5 are the view's yaw and pitch.
                held = camera(frameWith("camera THIRD_PERSON_BACK"));
                assertEquals("THIRD_PERSON_BACK", held.group(1), held.group());
                // Moves the pointer 300 pixels right and 100 down from 400,200 while Alt is held.
                xdotool("mousemove", "--window", window, "700", "300");
                Thread.sleep(300);
                turned = camera(command("frame"));
            } finally {
                xdotool("keyup", "Alt_L");
            }
            // The player's yaw and pitch are compared as printed text and must not change.
            assertEquals(held.group(2) + " " + held.group(3), turned.group(2) + " " + turned.group(3), "the player turned: " + turned.group());
            // For the move right and down, the view's yaw must rise by more than 1 and its pitch
            // must rise at all.
            assertTrue(Float.parseFloat(turned.group(4)) > Float.parseFloat(held.group(4)) + 1
                    && Float.parseFloat(turned.group(5)) > Float.parseFloat(held.group(5)), "the camera did not turn: " + turned.group());
            Matcher released = camera(frameWith("camera FIRST_PERSON"));
            // After release the view's yaw and pitch must print exactly as the player's yaw and
            // pitch did while the key was held.
            assertEquals(held.group(2) + " " + held.group(3), released.group(4) + " " + released.group(5), released.group());
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void inAWorldHoldingTheZoomKeyNarrowsTheFieldOfViewByTheZoom(@TempDir Path game) throws Exception {
        Process process = start(game);
        try {
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0];
            command("world");
            xdotool("mousemove", "--window", window, "400", "200");
            String frame = command("frame");
            // The spaces on both sides pin the whole number, so for example "170.0" or "70.05"
            // cannot match.
            assertTrue(frame.contains(" fov 70.0 "), frame);
            xdotool("keydown", "c");
            // Zoom eases to its default magnification of 4: the game asks for a quarter of the field of view.
            frame = frameWith(" fov 17.5 ");
            // c is released before the check so a failed check does not leave it held on the
            // display.
            xdotool("keyup", "c");
            assertTrue(frame.contains(" fov 17.5 "), frame);
            // After release, the field of view must come back to 70.0.
            frame = frameWith(" fov 70.0 ");
            assertTrue(frame.contains(" fov 70.0 "), frame);
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void theFullbrightKeyLightsTheLightmapOfTheResourcePackFully(@TempDir Path game) throws Exception {
        Path lightmap = game.resolve("resourcepacks/Dusk/assets/minecraft/optifine/lightmap/world0.png");
        Files.createDirectories(lightmap.getParent());
        BufferedImage dim = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Every texel gets the same dim grey, so the lightmap is uniform.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) dim.setRGB(x, y, 0x202020);
        ImageIO.write(dim, "png", lightmap.toFile());
        // The "file/Dusk" entry enables the folder pack just written under resourcepacks.
        Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/Dusk\"]\n");
        Files.createDirectories(game.resolve("config/velredex-test"));
        Files.writeString(game.resolve("config/velredex-test/profiles.json"), // set up before, with Fullbright on F
                "{\"setupComplete\": true, \"schema\": 1, \"profiles\": {\"Default\": {\"bindings\": {\"fullbright\": \"key.keyboard.f\"}}}}");
        Process process = start(game);
        try {
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0];
            command("world");
            xdotool("mousemove", "--window", window, "400", "200");
            // Custom Sky builds the pack's dim lightmap; Fullbright lifts every texel of it to full light.
            String frame = frameWith(" light 0.27 darkest 0.27");
            assertTrue(frame.contains(" light 0.27 darkest 0.27"), frame);
            xdotool("key", "f");
            frame = frameWith(" light 1.00 darkest 1.00");
            assertTrue(frame.contains(" light 1.00 darkest 1.00"), frame);
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void withBorderlessFullscreenF11MakesAnUndecoratedWindowOfTheScreensSizeAndF11RestoresIt(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config/velredex-test"));
        Files.writeString(game.resolve("config/velredex-test/profiles.json"), // set up before, with Borderless Fullscreen on
                "{\"setupComplete\": true, \"schema\": 1, \"profiles\": {\"Default\": {\"modules\": {\"borderless\": {\"enabled\": true}}}}}");
        Process process = start(game);
        try {
            // The display geometry "W H" becomes "WxH", so "1024 768" gives "1024x768", the form
            // used in the frame's window line.
            String window = xdotool("search", "--name", "Velredex").strip().split("\n")[0], screen = xdotool("getdisplaygeometry").strip().replace(' ', 'x');
            command("world");
            xdotool("mousemove", "--window", window, "400", "200");
            xdotool("key", "F11");
            String frame = frameWith(" fullscreen ");
            assertTrue(frame.contains("window " + screen + " at 0,0 fullscreen undecorated monitor none"), frame);
            xdotool("key", "F11");
            frame = frameWith(" windowed ");
            // F11 again must bring back the 854x480 decorated window.
            assertTrue(frame.contains("window 854x480 at 0,0 windowed decorated monitor none"), frame);
            quit(process);
        } finally {
            process.destroyForcibly();
        }
    }

    /** The camera line of a frame: camera type, the player's yaw and pitch, the view's yaw and pitch. */
    private static Matcher camera(String frame) {
        // The greedy ".*" backtracks so that groups 4 and 5 take the last yaw and pitch before "
        // fov".
        Matcher m = Pattern.compile("camera (\\S+) player .* yaw (\\S+) pitch (\\S+) view at .* yaw (\\S+) pitch (\\S+) fov").matcher(frame);
        assertTrue(m.find(), frame);
        return m;
    }

    private void quit(Process process) throws Exception {
        in.println("quit");
        until("done quit");
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // The game must answer "done quit", then exit within 20 seconds with status 0.
        assertEquals(0, process.exitValue());
    }

    /** Clicks the text drawn with this label in the frame (GUI pixels are 2 window pixels at 854x480). */
    private void click(String window, String frame, String label) throws Exception {
        // Pattern.quote makes labels such as "Continue >" match literally. find takes the first
        // text line drawn with that label.
        Matcher m = Pattern.compile("text (\\d+),(\\d+) \\S+ \"" + Pattern.quote(label) + "\"").matcher(frame);
        assertTrue(m.find(), label + " not drawn in:\n" + frame);
        // Converts GUI pixels to window pixels and adds 6 to land inside the text rather than on
        // its corner. For example, text at 100,50 is clicked at 206,106, and the move and the
        // click go in one xdotool call.
        xdotool("mousemove", "--window", window, String.valueOf(Integer.parseInt(m.group(1)) * 2 + 6), String.valueOf(Integer.parseInt(m.group(2)) * 2 + 6), "click", "1");
        Thread.sleep(300);
    }

    /** The next frame that holds this text, waiting a few frames for it (the game is slower under load). */
    private String frameWith(String text) throws Exception {
        String frame = command("frame");
        // Tries up to 21 frames 150 ms apart, so a little over 3 seconds plus the time the game
        // takes to answer.
        for (int i = 0; i < 20 && !frame.contains(text); i++) { Thread.sleep(150); frame = command("frame"); }
        return frame;
    }

    /**
     * Returns the game's reply lines without the "done" line that ends them.
     */
    private String command(String command) throws Exception {
        in.println(command);
        return until("done " + command);
    }

    private String until(String end) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each line before the exact end line is kept; the end line itself is consumed and
        // dropped.
        for (String line; !(line = next(end)).equals(end); ) out.append(line).append('\n');
        return out.toString();
    }

    private String next(String waitingFor) throws Exception {
        // Waits up to 30 seconds for each line. Null, as when the game has died or hangs, fails
        // the test with the awaited marker.
        String line = lines.poll(30, TimeUnit.SECONDS);
        assertNotNull(line, "no \"" + waitingFor + "\" from the game");
        return line;
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // stderr is merged into stdout, and all output is read before waitFor so a full pipe
        // cannot stall xdotool. A nonzero exit fails the test with that output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "xdotool " + String.join(" ", args) + ": " + out);
        return out;
    }
}
