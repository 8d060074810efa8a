/*
 * Runs a three-step setup wizard (play-style preset, interface design, summary) inside a fixed
 * 600x340 window drawn at a computed scale. Each navigation or choice changes fields and calls
 * rebuildWidgets, which re-runs init to recreate the buttons for the current step, while
 * extractRenderState draws the matching text and previews. The chosen design is previewed live
 * through UiTheme, and the preview ends when the screen is removed. Finishing writes the choices
 * to the config, applies them, then saves asynchronously. The saving flag blocks input until the
 * save callback either returns to the parent screen or shows an error.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.SetupPreset;
import eu.velredex.client.performance.PerformancePreset;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SetupScreen extends Screen {
    private final Screen parent;
    /**
     * Captured once at construction. On a first run the wizard cannot be cancelled or closed with
     * Esc, and the step-0 left button stops the game instead.
     */
    private final boolean firstRun;
    private SetupPreset preset = SetupPreset.NONE;
    /**
     * Starts from the active profile's design so the wizard opens on the current look; only choose
     * changes it afterwards.
     */
    private String design = PixoClient.config().profile().interfaceDesign;
    /**
     * Wizard page from 0 to 2; the back and continue actions keep it in that range.
     */
    private int step;
    private int left, top;
    /**
     * Layout positions are unscaled units. Rendering multiplies them by this factor, and mouse
     * input is divided by it.
     */
    private float scale = 1f;
    /**
     * True from finish until the save callback runs; while set, both navigation actions, onClose
     * and Esc do nothing.
     */
    private boolean saving;
    private String error = "";

    public SetupScreen(Screen parent) {
        super(Component.literal("Welcome to Velredex"));
        this.parent = parent;
        this.firstRun = PixoClient.config().needsSetup();
    }

    private void button(int x, int y, int w, String text, boolean accent, Runnable action) {
        addRenderableWidget(new PixelButton(x, y, w, 24, text, accent, action));
    }

    @Override
    protected void init() {
        // Width and height are replaced with the metrics' values, which the render pass also uses
        // for the backdrop and fill.
        ModalMetrics metrics = ModalMetrics.of(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        scale = metrics.scale();
        width = metrics.width();
        height = metrics.height();
        left = metrics.left();
        top = metrics.top();
        // Re-applied on every rebuild so the previewed theme always matches the design field.
        UiTheme.preview(design);
        if (step == 0) {
            int i = 0;
            for (SetupPreset choice : SetupPreset.values()) {
                // One row every 39 units from top+99, matching the description rows drawn in
                // extractRenderState; for example, the third preset sits at top+177.
                final int y = top + 99 + i++ * 39;
                // The selected preset gets the accent style, and choosing one rebuilds so the
                // highlight moves.
                button(left + 22, y, 155, choice.label, preset == choice, () -> {
                    preset = choice;
                    rebuildWidgets();
                });
            }
        } else if (step == 1) {
            button(left + 22, top + 233, 270, "Classic", design.equals("Classic"), () -> choose("Classic"));
            button(left + 308, top + 233, 270, "Dark", design.equals("Dark"), () -> choose("Dark"));
        }
        // Label and action cover the same three cases: Back on later steps, Quit (stops the game)
        // on a first-run step 0, and Cancel otherwise.
        button(left + 22, top + 295, 115, step > 0 ? "< Back" : (firstRun ? "Quit" : "Cancel"), false, () -> {
            if (saving) return;
            if (step > 0) {
                step--;
                rebuildWidgets();
            } else if (firstRun) minecraft.stop();
            else onClose();
        });
        // On the last step this calls finish instead of advancing, so step never exceeds 2.
        button(left + 443, top + 295, 135, step == 2 ? "Let's play" : "Continue >", true, () -> {
            if (saving) return;
            if (step < 2) {
                step++;
                rebuildWidgets();
            } else finish();
        });
        // Must run after all buttons are added, because rebuildWidgets creates fresh active
        // widgets; this greys them out while a save is pending.
        if (saving) for (GuiEventListener child : children())
            if (child instanceof AbstractWidget w) w.active = false;
    }

    /**
     * Updates the preview immediately, and the rebuild moves the accent highlight to the newly
     * chosen design button.
     */
    private void choose(String next) {
        design = next;
        UiTheme.preview(design);
        rebuildWidgets();
    }

    /**
     * Commits preset and design to the config and applies them before saving; only the Performance
     * preset also changes Minecraft's own options. The rebuild right after setting saving disables
     * the buttons and lets the render pass show Saving....
     */
    private void finish() {
        saving = true;
        error = "";
        PixoClient.config().completeSetup(preset, design);
        if (preset == SetupPreset.PERFORMANCE) PerformancePreset.applyMinecraft();
        PixoClient.apply();
        rebuildWidgets();
        PixoClient.saveAsync(ok -> {
            saving = false;
            if (ok) {
                // The design is now stored in the config, so the preview override is dropped
                // before leaving.
                UiTheme.endPreview();
                minecraft.setScreen(parent);
            } else {
                // On failure the setup flag is passed false on a first run and true otherwise. The
                // rebuild re-enables the buttons because saving is already false.
                PixoClient.config().setupComplete(!firstRun);
                error = "Could not save. Please try again.";
                rebuildWidgets();
            }
        });
    }

    @Override
    public void onClose() {
        // A first run can end only through finish or Quit.
        if (!saving && !firstRun) minecraft.setScreen(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !firstRun && !saving;
    }

    @Override
    public void removed() {
        // Runs whenever the screen is replaced, including after Cancel, so an unsaved design
        // preview does not outlive the wizard.
        UiTheme.endPreview();
    }

    /**
     * Intentionally draws nothing; extractRenderState paints its own backdrop inside the scaled
     * pose instead.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float tick) {
    }

    /**
     * Splits s into lines no wider than w and draws them 12 units apart without shadow.
     */
    private void wrap(GuiGraphicsExtractor g, String s, int x, int y, int w, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(s), w)) {
            g.text(font, line, x, y, color, false);
            y += 12;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float tick) {
        // Everything up to popMatrix is drawn in the unscaled layout units used by init.
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // Outside a world an animated backdrop is drawn; in-world a translucent fill keeps the
        // world visible behind the window.
        if (minecraft.level == null) MenuBackdrop.render(g, width, height, MenuBackdrop.time());
        else g.fill(0, 0, width, height, 0x66000000);
        UiTheme.window(g, left, top, 600, 340);
        PixelStyle.text(g, "Welcome to Velredex", left + 22, top + 13, UiTheme.heading());
        PixelStyle.text(g, "Make yourself at home.", left + 22, top + 47, PixelStyle.MUTED);
        // Three step labels 190 units apart. The current step's label is white, and the bar under
        // each completed or current step is purple.
        for (int i = 0; i < 3; i++) {
            int x = left + 22 + i * 190;
            PixelStyle.text(g, (i + 1) + "  " + new String[]{"Your play style", "Your design", "Ready to play"}[i],
                    x, top + 69, i == step ? PixelStyle.WHITE : PixelStyle.MUTED);
            g.fill(x, top + 84, x + 175, top + 86, i <= step ? PixelStyle.PURPLE : PixelStyle.LINE);
        }
        if (step == 0) {
            int i = 0;
            for (SetupPreset choice : SetupPreset.values())
                wrap(g, choice.description, left + 195, top + 101 + i++ * 39, 375, PixelStyle.MUTED);
            PixelStyle.text(g, "Performance also changes Minecraft video options. Other presets keep your video settings.",
                    left + 22, top + 270, PixelStyle.MUTED);
        } else if (step == 1) {
            preview(g, left + 22, top + 99, true);
            preview(g, left + 308, top + 99, false);
            PixelStyle.text(g, "Switch designs anytime in Settings. Your mods and layouts stay yours.",
                    left + 22, top + 272, PixelStyle.MUTED);
        } else {
            PixelStyle.text(g, preset.label + " / " + design, left + 22, top + 106, PixelStyle.WHITE);
            wrap(g, preset.description, left + 22, top + 129, 545, PixelStyle.MUTED);
            PixelStyle.text(g, preset == SetupPreset.PERFORMANCE
                            ? "Visual extras, blur and shadows off. Shortest render distance."
                            : "Always on: Icons, Capes, Screenshot Tools, Custom Sky", left + 22, top + 169, PixelStyle.WHITE);
            PixelStyle.text(g, "HUD: off. Enable individual widgets later in Mods.", left + 22, top + 193,
                    PixelStyle.WHITE);
            wrap(g, design.equals("Classic")
                            ? "Classic also enables Fancy GUI for Minecraft menus. You can fine-tune it later."
                            : "Dark uses the same Classic layout with charcoal panels.", left + 22, top + 217, 545,
                    PixelStyle.MUTED);
            PixelStyle.text(g, "Applies to profile: " + PixoClient.config().active(), left + 22, top + 259, PixelStyle.MUTED);
        }
        // finish clears error before saving, so while saving the line always reads Saving... in
        // the muted color. Afterwards only a failed save leaves a message, drawn in its own color.
        if (saving || !error.isEmpty())
            PixelStyle.center(g, saving ? "Saving..." : error, left + 300, top + 283, error.isEmpty() ? PixelStyle.MUTED : 0xFFFF7777);
        // Widgets receive the mouse position divided by scale, so hover tests use the same units
        // as their positions.
        super.extractRenderState(g, (int) (mx / scale), (int) (my / scale), tick);
        g.pose().popMatrix();
    }

    /**
     * Switches the theme to the sample design to draw its mock window, then restores the chosen
     * design. Without the restore, widgets drawn later in the frame would use the Dark style,
     * since Dark is previewed last.
     */
    private void preview(GuiGraphicsExtractor g, int x, int y, boolean classic) {
        UiTheme.preview(classic ? "Classic" : "Dark");
        PixelGeometry.box(g, x, y, 270, 122, PixelStyle.BG, PixelStyle.LINE);
        UiTheme.bevel(g, x, y, 270, 25, classic ? 0xFFE0E0E0 : 0xFF393939, 0xFFFFFFFF, 0xFF888888, 0xFF111111);
        PixelStyle.text(g, classic ? "CLASSIC" : "DARK", x + 12, y + 9, PixelStyle.WHITE);
        UiTheme.button(g, x + 15, y + 38, 110, 25, false, false, true);
        UiTheme.button(g, x + 140, y + 38, 115, 25, true, false, true);
        PixelStyle.text(g, "Settings", x + 43, y + 46, PixelStyle.WHITE);
        PixelStyle.text(g, "Play", x + 183, y + 46, PixelStyle.WHITE);
        wrap(g, classic ? "Bedrock buttons, stone-grey panels and Brightwater purple." : "Dark Bedrock surfaces with purple highlights.", x + 15, y + 78, 240, PixelStyle.MUTED);
        UiTheme.preview(design);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
        // Click coordinates are converted to layout units before widgets test them, mirroring the
        // scale applied when rendering.
        return super.mouseClicked(new MouseButtonEvent(e.x() / scale, e.y() / scale, e.buttonInfo()), twice);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Releases and hover movement get the same division by scale.
        return super.mouseReleased(new MouseButtonEvent(e.x() / scale, e.y() / scale, e.buttonInfo()));
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(x / scale, y / scale);
    }
}
