/*
 * Runs a three-step setup wizard in a scaled modal. Step 0 picks a SetupPreset, step 1 picks the
 * "Classic" or "Dark" design, and step 2 summarises the choice and saves it. The fields step,
 * preset and design hold the wizard state. method_25426 places the buttons for the current step,
 * and method_25394 draws the matching text at the same left/top offsets, so both must change
 * together when the layout moves. The chosen design is shown live through UiTheme.preview and
 * dropped with UiTheme.endPreview. While saving is true, every button action returns early and
 * closing is refused.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.SetupPreset;
import eu.velredex.client.performance.PerformancePreset;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class SetupScreen extends class_437
{
    private final class_437 parent;
    private final boolean firstRun;

    private SetupPreset preset = SetupPreset.NONE;
    /**
     * Starts from the profile's current design, so the design step opens with the active one
     * selected.
     */
    private String design = PixoClient.config().profile().interfaceDesign;
    private int step;
    private int left;
    private int top;
    private float scale = 1.0f;
    private boolean saving;
    /**
     * An empty string means no error; the status line in method_25394 appears only when this is
     * non-empty or a save is running.
     */
    private String error = "";

    public SetupScreen(final class_437 parent)
    {
        super(class_2561.method_43470("Welcome to Velredex"));
        this.parent = parent;
        // Read once here; it picks the Quit or Cancel label, whether closing is allowed, and the
        // flag passed to setupComplete when saving fails.
        firstRun = PixoClient.config().needsSetup();
    }

    private void button(final int x, final int y, final int width, final String label, final boolean accent, final Runnable action)
    {
        method_37063(new PixelButton(x, y, width, 24, label, accent, action));
    }

    @Override
    protected void method_25426()
    {
        // Width and height are replaced with the modal's own size, so all layout below is in
        // unscaled modal coordinates; method_25394 applies scale when drawing.
        final ModalMetrics metrics = ModalMetrics.of(field_22787.method_22683().method_4486(), field_22787.method_22683().method_4502());
        scale = metrics.scale();
        field_22789 = metrics.width();
        field_22790 = metrics.height();
        left = metrics.left();
        top = metrics.top();
        // Re-applied on every layout pass so the palette follows the design being chosen rather
        // than the saved profile.
        UiTheme.preview(design);

        if (step == 0)
        {
            int row = 0;
            for (final SetupPreset choice : SetupPreset.values())
            {
                // Rows are 39 pixels apart, starting at top + 99; method_25394 draws each
                // description at top + 101 with the same spacing, so the text sits beside its
                // button.
                final int y = top + 99 + row++ * 39;
                // The accent flag marks the currently selected preset; picking one stores it and
                // calls method_41843.
                button(left + 22, y, 155, choice.label, preset == choice, () -> {
                    preset = choice;
                    method_41843();
                });
            }
        }
        else if (step == 1)
        {
            button(left + 22, top + 233, 270, "Classic", design.equals("Classic"), () -> choose("Classic"));
            button(left + 308, top + 233, 270, "Dark", design.equals("Dark"), () -> choose("Dark"));
        }

        // At step 0 the left button leaves the wizard instead of going back: Quit on a first run,
        // Cancel otherwise.
        button(left + 22, top + 295, 115, step > 0 ? "< Back" : firstRun ? "Quit" : "Cancel", false, () -> {
            if (saving) return;
            if (step > 0)
            {
                step--;
                method_41843();
            }
            else if (firstRun)
            {
                field_22787.method_1592();
            }
            else
            {
                method_25419();
            }
        });
        // Only the last step turns this into "Let's play", which saves; earlier steps just
        // advance.
        button(left + 443, top + 295, 135, step == 2 ? "Let's play" : "Continue >", true, () -> {
            if (saving) return;
            if (step < 2)
            {
                step++;
                method_41843();
            }
            else
            {
                finish();
            }
        });
        // Lock every widget while the configuration is being written
        if (saving) for (final class_364 child : method_25396()) if (child instanceof class_339 widget) widget.field_22763 = false;
    }

    /**
     * Stores the new design and previews it at once, so the whole modal recolours while the user
     * compares the two.
     */
    private void choose(final String next)
    {
        design = next;
        UiTheme.preview(design);
        method_41843();
    }

    /**
     * Sets saving first so that clicks arriving during the write are ignored, clears any old
     * error, stores preset and design, and applies them. It then calls method_41843 while saving
     * is set. The Performance preset also changes Minecraft video options before PixoClient.apply
     * runs.
     */
    private void finish()
    {
        saving = true;
        error = "";
        PixoClient.config().completeSetup(preset, design);
        if (preset == SetupPreset.PERFORMANCE) PerformancePreset.applyMinecraft();
        PixoClient.apply();
        method_41843();
        PixoClient.saveAsync(success -> {
            // Cleared before either branch, so button actions stop returning early and the widget
            // lock in method_25426 no longer applies.
            saving = false;
            if (success)
            {
                UiTheme.endPreview();
                field_22787.method_1507(parent);
            }
            else
            {
                // Passes false on a first run and true otherwise, then shows the message; step
                // stays at 2, so the user can press "Let's play" again.
                PixoClient.config().setupComplete(!firstRun);
                error = "Could not save. Please try again.";
                method_41843();
            }
        });
    }

    @Override
    public void method_25419()
    {
        // Does nothing while saving or on a first run, so the wizard cannot be dismissed before
        // setup is stored.
        if (!saving && !firstRun) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25422()
    {
        // Matches method_25419: returns false on a first run or during a save.
        return !firstRun && !saving;
    }

    @Override
    public void method_25432()
    {
        // Drops the preview whenever the screen goes away, so the theme falls back to the
        // profile's darkMode.
        UiTheme.endPreview();
    }

    /**
     * Draws nothing; method_25394 paints its own backdrop inside the scaled matrix.
     */
    @Override
    public void method_25420(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) { }

    private void wrap(final class_332 graphics, final String text, final int x, int y, final int maxWidth, final int color)
    {
        for (final class_5481 line : field_22793.method_1728(class_2561.method_43470(text), maxWidth))
        {
            graphics.method_51430(field_22793, line, x, y, color, false);
            y += 12;
        }
    }

    @Override
    public void method_25394(final class_332 graphics, int mouseX, int mouseY, final float partialTick)
    {
        // Everything up to popMatrix is drawn in modal coordinates and scaled by scale, so the
        // push and pop must stay paired.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(scale, scale);
        // A null field_1687 selects the animated backdrop; otherwise a translucent black layer
        // (alpha 0x66) is drawn over what lies behind.
        if (field_22787.field_1687 == null) MenuBackdrop.render(graphics, field_22789, field_22790, MenuBackdrop.time());
        else graphics.method_25294(0, 0, field_22789, field_22790, 0x66000000);
        UiTheme.window(graphics, left, top, 600, 340);
        PixelStyle.text(graphics, "Welcome to Velredex", left + 22, top + 13, UiTheme.heading());
        PixelStyle.text(graphics, "Make yourself at home.", left + 22, top + 47, PixelStyle.MUTED);

        // Draws three step labels 190 pixels apart, each with a 175-pixel bar. At step 1, for
        // example, bars 0 and 1 are purple, bar 2 uses LINE, and only "Your design" is white.
        for (int i = 0; i < 3; i++)
        {
            final int x = left + 22 + i * 190;
            PixelStyle.text(graphics, (i + 1) + "  " + new String[] {"Your play style", "Your design", "Ready to play"}[i], x, top + 69,
                i == step ? PixelStyle.WHITE : PixelStyle.MUTED);
            graphics.method_25294(x, top + 84, x + 175, top + 86, i <= step ? PixelStyle.PURPLE : PixelStyle.LINE);
        }

        if (step == 0)
        {
            int row = 0;
            // Uses the same row order and 39-pixel spacing as the buttons built in method_25426.
            for (final SetupPreset choice : SetupPreset.values()) wrap(graphics, choice.description, left + 195, top + 101 + row++ * 39, 375, PixelStyle.MUTED);
            PixelStyle.text(graphics, "Performance also changes Minecraft video options. Other presets keep your video settings.", left + 22, top + 270, PixelStyle.MUTED);
        }
        else if (step == 1)
        {
            preview(graphics, left + 22, top + 99, true);
            preview(graphics, left + 308, top + 99, false);
            PixelStyle.text(graphics, "Switch designs anytime in Settings. Your mods and layouts stay yours.", left + 22, top + 272, PixelStyle.MUTED);
        }
        else
        {
            PixelStyle.text(graphics, preset.label + " / " + design, left + 22, top + 106, PixelStyle.WHITE);
            wrap(graphics, preset.description, left + 22, top + 129, 545, PixelStyle.MUTED);
            // The summary line depends only on whether the preset is Performance.
            PixelStyle.text(graphics, preset == SetupPreset.PERFORMANCE ? "Visual extras, blur and shadows off. Shortest render distance." : "Always on: Icons, Capes, Screenshot Tools, Custom Sky", left + 22, top + 169, PixelStyle.WHITE);
            PixelStyle.text(graphics, "HUD: off. Enable individual widgets later in Mods.", left + 22, top + 193, PixelStyle.WHITE);
            wrap(graphics, design.equals("Classic") ? "Classic also enables Fancy GUI for Minecraft menus. You can fine-tune it later." : "Dark uses the same Classic layout with charcoal panels.", left + 22, top + 217, 545, PixelStyle.MUTED);
            PixelStyle.text(graphics, "Applies to profile: " + PixoClient.config().active(), left + 22, top + 259, PixelStyle.MUTED);
        }

        // finish clears error before saving, so "Saving..." is always muted and only a failure
        // message uses the red colour.
        if (saving || !error.isEmpty()) PixelStyle.center(graphics, saving ? "Saving..." : error, left + 300, top + 283, error.isEmpty() ? PixelStyle.MUTED : 0xFFFF7777);
        // The mouse position is divided by scale so hover checks happen in the same space as the
        // widgets; with scale 0.5, a cursor at 150 maps to 300.
        super.method_25394(graphics, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        graphics.method_51448().popMatrix();
    }

    /**
     * Each card switches UiTheme to its own design so the PixelStyle colours match that card. The
     * last line restores the wizard's design; without it, the rest of the frame would use the Dark
     * card's palette.
     */
    private void preview(final class_332 graphics, final int x, final int y, final boolean classic)
    {
        UiTheme.preview(classic ? "Classic" : "Dark");
        PixelGeometry.box(graphics, x, y, 270, 122, PixelStyle.BG, PixelStyle.LINE);
        UiTheme.bevel(graphics, x, y, 270, 25, classic ? 0xFFE0E0E0 : 0xFF393939, 0xFFFFFFFF, 0xFF888888, 0xFF111111);
        PixelStyle.text(graphics, classic ? "CLASSIC" : "DARK", x + 12, y + 9, PixelStyle.WHITE);
        // The left sample button is plain and the right one primary; both are drawn enabled and
        // not hovered.
        UiTheme.button(graphics, x + 15, y + 38, 110, 25, false, false, true);
        UiTheme.button(graphics, x + 140, y + 38, 115, 25, true, false, true);
        PixelStyle.text(graphics, "Settings", x + 43, y + 46, PixelStyle.WHITE);
        PixelStyle.text(graphics, "Play", x + 183, y + 46, PixelStyle.WHITE);
        wrap(graphics, classic ? "Bedrock buttons, stone-grey panels and Velmora purple." : "Dark Bedrock surfaces with purple highlights.", x + 15, y + 78, 240, PixelStyle.MUTED);
        UiTheme.preview(design);
    }

    // Mouse input is mapped into the scaled modal space before it reaches the widgets
    @Override
    public boolean method_25402(final class_11909 event, final boolean doubleClick)
    {
        return super.method_25402(new class_11909(event.comp_4798() / scale, event.comp_4799() / scale, event.comp_4800()), doubleClick);
    }

    @Override
    public boolean method_25406(final class_11909 event)
    {
        // A release uses the same division as a press, so both land on the same widget.
        return super.method_25406(new class_11909(event.comp_4798() / scale, event.comp_4799() / scale, event.comp_4800()));
    }

    @Override
    public void method_16014(final double x, final double y)
    {
        // Mouse movement is scaled too, which keeps hover and drag positions consistent with
        // clicks.
        super.method_16014(x / scale, y / scale);
    }
}
