/*
 * Builds and draws the Pixo+ name-style page, editing the profile's NameStyle in place. init adds
 * widgets for one of two tabs, name effects or subtitle, as chosen by the subtitles flag. Tab
 * switches and edits that change labels or selection call rebuild, so the screen runs init again
 * with fresh state. draw renders a preview of the subtitle and the styled player name, plus a hint
 * line, using the bounds stored by the last init. Each accepted edit normalizes the style and
 * starts an asynchronous save.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.NameEffects;
import eu.velredex.client.render.NameStyle;
import eu.velredex.client.render.SubtitleText;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class PixoPlusView {
    private int x, y, w;
    private boolean subtitles;
    /**
     * limitUntil is a wall-clock deadline in milliseconds until which draw shows the effect-limit
     * warning.
     */
    private long limitUntil;
    public void init(int left, int top, int width, Consumer<AbstractWidget> add, Runnable rebuild) {
        x = left; y = top; w = width;
        // Without entitlement no widgets are added, and draw shows only the requirement notice.
        if (!NameEffects.entitled()) return;
        NameStyle style = PixoClient.config().profile().nameStyle;
        // Normalizes before the selection states below are read from the style.
        style.normalize();
        // The current tab's button is drawn selected. Each tab button sets the flag and rebuilds
        // the page.
        add.accept(new PixelButton(left, top + 48, width / 2 - 3, 22, "Name effects", !subtitles, () -> { subtitles = false; rebuild.run(); }));
        add.accept(new PixelButton(left + width / 2 + 3, top + 48, width / 2 - 3, 22, "Subtitle", subtitles, () -> { subtitles = true; rebuild.run(); }));
        if (!subtitles) {
            for (int i=0;i<NameStyle.EFFECTS.length;i++) {
                String effect = NameStyle.EFFECTS[i];
                // A rejected toggle means the effect limit is reached; show the hint for a moment
                add.accept(new EffectButton(left + i % 4 * (width / 4), top + 127 + i / 4 * 24,
                    width / 4 - 5, 21, effect, effect.equals("None") ? style.effects.isEmpty() : style.effects.contains(effect),
                    () -> { if (style.toggle(effect)) { save(); rebuild.run(); } else limitUntil = System.currentTimeMillis() + 2500; }));
            }
            // These toggles read the style fields live, so they update without a rebuild.
            add.accept(new PixelToggle(left, top + 253, width / 2 - 8, 24, "Nametag", () -> style.nametag, () -> { style.nametag = !style.nametag; save(); }));
            add.accept(new PixelToggle(left + width / 2, top + 253, width / 2 - 8, 24, "Tab list", () -> style.tab, () -> { style.tab = !style.tab; save(); }));
            add.accept(new PixelToggle(left, top + 280, width / 2 - 8, 24, "Chat", () -> style.chat, () -> { style.chat = !style.chat; save(); }));
            add.accept(new PixelToggle(left + width / 2, top + 280, width / 2 - 8, 24, "Scoreboard", () -> style.scoreboard, () -> { style.scoreboard = !style.scoreboard; save(); }));
        } else {
            EditBox field = new EditBox(Minecraft.getInstance().font, left + 4, top + 135, width - 8, 20, Component.literal("Subtitle text"));
            field.setMaxLength(120); field.setValue(style.subtitle);
            // Every change to the text writes the subtitle and saves.
            field.setResponder(value -> { style.subtitle = value; save(); });
            add.accept(field);
            add.accept(new PixelToggle(left, top + 164, width / 2 - 8, 24, "Show your subtitle", () -> style.showSelf, () -> { style.showSelf = !style.showSelf; save(); }));
            add.accept(new PixelToggle(left + width / 2, top + 164, width / 2 - 8, 24, "Show others", () -> style.showOthers, () -> { style.showOthers = !style.showOthers; save(); }));
            add.accept(new PixelToggle(left, top + 192, width / 2 - 8, 24, "Background", () -> style.background, () -> { style.background = !style.background; save(); }));
            // Cycles the size in 5% steps up to 100%, then wraps to 40%: 0.95 becomes 1.0, and the
            // next press sees >= .99 and resets to .40. Rebuilding refreshes the label.
            add.accept(new PixelButton(left + width / 2, top + 194, width / 2 - 8, 22, "Size: " + Math.round(style.scale * 100) + "%", false, () -> { style.scale = style.scale >= .99 ? .40 : Math.min(1, style.scale + .05); save(); rebuild.run(); }));
            add.accept(new PixelButton(left, top + 226, 110, 22, "Clear subtitle", false, () -> { style.subtitle = ""; save(); rebuild.run(); }));
        }
    }
    public void draw(GuiGraphicsExtractor g) {
        if (!NameEffects.entitled()) { PixelStyle.center(g, "Pixo+ is required", x + w / 2, y + 130, PixelStyle.MUTED); return; }
        NameStyle style = PixoClient.config().profile().nameStyle;
        Minecraft minecraft = Minecraft.getInstance();
        PixelStyle.box(g, x, y + 80, w, 43, PixelStyle.PANEL, PixelStyle.LINE);
        if (!style.subtitle.isBlank()) {
            // The subtitle is scaled about the top centre of the preview panel. Its backdrop is
            // sized from the unscaled text width, so it scales along with the text.
            g.pose().pushMatrix(); g.pose().translate(x + w / 2f, y + 87); g.pose().scale((float)style.scale, (float)style.scale);
            Component text = SubtitleText.parse(style.subtitle);
            int textWidth = minecraft.font.width(text);
            if (style.background) g.fill(-textWidth / 2 - 3, -2, textWidth / 2 + 3, 11, 0x80000000);
            g.centeredText(minecraft.font, text, 0, 0, 0xffe2ccff); g.pose().popMatrix();
        }
        // Previews the player's own name with all chosen effects combined.
        g.centeredText(minecraft.font, NameEffects.preview(
            minecraft.getUser().getName(), style.combined()), x + w / 2, y + 104, PixelStyle.WHITE);
        // The subtitle tab lists the format codes. The effects tab shows the limit warning for 2.5
        // s after a rejected toggle, and the selected count otherwise.
        PixelStyle.text(g, subtitles ? "Colors: &0-9, &a-f / Bold: &l / Reset: &r"
            : System.currentTimeMillis() < limitUntil ? "Maximum 3 effects. Deselect one to add another."
            : style.effects.size() + " / 3 effects selected",
            x, y + (subtitles ? 268 : 314), PixelStyle.MUTED);
    }
    /**
     * Normalizes the shared style first, then passes null to PixoClient.saveAsync.
     */
    private static void save() { PixoClient.config().profile().nameStyle.normalize(); PixoClient.saveAsync(null); }

    /**
     * Draws each label in its own effect. chosen is fixed when the button is built, so a rebuild
     * is needed to show a new selection.
     */
    public static final class EffectButton extends Button {
        private final String effect;
        private final boolean chosen;
        EffectButton(int x, int y, int w, int h, String effect, boolean chosen, Runnable action) {
            super(x, y, w, h, Component.literal(effect), b -> { action.run(); UiSounds.click(); }, DEFAULT_NARRATION);
            this.effect = effect;
            this.chosen = chosen;
        }

        @Override
        public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            UiTheme.button(graphics, getX(), getY(), width, height, chosen, isHovered(), active);
            graphics.centeredText(Minecraft.getInstance().font, NameEffects.preview(effect, effect),
                getX() + width / 2, getY() + (height - 8) / 2 - 1, PixelStyle.WHITE);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {}
    }
}
