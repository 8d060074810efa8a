/*
 * Shows a small modal over its parent screen in one of three modes: rename when a rename callback
 * is given, import when the document is null, and share otherwise. Share and import call
 * AccountService asynchronously, then switch back to the render thread and drop the result if
 * another screen has replaced this one. State lives in fields and survives rebuildWidgets, which
 * reruns init to rebuild the widgets and their labels from that state. Layout uses a fixed 320x132
 * box in scaled units, and mouse input is divided by the same scale so it lines up with the drawn
 * widgets.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonObject;

import eu.velredex.client.config.ProfileTransfer;
import eu.velredex.client.network.AccountService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** Share/import a profile JSON document online, or rename a profile locally. */
public final class ProfileCodeScreen extends Screen {
    private final Screen parent;
    private final JsonObject document;
    private final Consumer<ProfileTransfer.Document> imported;
    private Consumer<String> renamed;
    private EditBox input;
    private PixelButton action;
    /**
     * Set when the first share request starts, so that later init runs neither send another
     * request nor show "Retry" before one has been tried.
     */
    private boolean started;
    /**
     * True while a request is in flight; it locks the input, disables the action and blocks Enter.
     */
    private boolean busy;

    public static ProfileCodeScreen renameProfile(Screen parent, String name,
                                                  Consumer<String> renamed) {
        return new ProfileCodeScreen(parent, name, renamed);
    }

    private ProfileCodeScreen(Screen parent, String name, Consumer<String> renamed) {
        super(Component.literal("Rename profile"));
        this.parent = parent;
        this.document = null;
        this.imported = null;
        this.renamed = renamed;
        // Field initializers run before any constructor body, so the value = "" declaration
        // further down does not overwrite the name set here.
        this.value = name;
    }

    private String value = "";
    private String status = "";
    private String expiry = "";
    private int left, top;
    private float scale;

    /** Null document means import, non-null means share. */
    public ProfileCodeScreen(Screen parent, JsonObject document,
                             Consumer<ProfileTransfer.Document> imported) {
        super(Component.literal(document == null ? "Import profile" : "Share profile"));
        this.parent = parent;
        this.document = document;
        this.imported = imported;
    }

    @Override
    protected void init() {
        int vw = minecraft.getWindow().getGuiScaledWidth(), vh = minecraft.getWindow().getGuiScaledHeight();
        // The parent is laid out at the real GUI size so it can be drawn full-size behind this
        // modal.
        if (parent != null) parent.init(vw, vh);
        // width and height are turned into scaled units, so every coordinate below is in the
        // modal's own scaled space.
        scale = ModalMetrics.of(vw, vh).scale(); width = Math.round(vw / scale); height = Math.round(vh / scale);
        left = (width - 320) / 2; top = (height - 132) / 2;
        input = addRenderableWidget(new EditBox(font, left + 18, top + 43, 284, 24,
                Component.literal(renamed != null ? "Profile name" : "Code")));
        // Length limits: 32 characters for a profile name, 10 for a share code.
        input.setMaxLength(renamed != null ? 32 : 10); input.setValue(value);
        input.setEditable(document == null && !busy);
        input.setHint(Component.literal(renamed != null ? "Profile name" : "Code"));
        input.moveCursorToStart(false);
        action = addRenderableWidget(new PixelButton(left + 168, top + 99, 134, 24,
                renamed != null ? "Rename" : document == null ? "Import"
                        : value.isEmpty() && started && !busy ? "Retry" : "Copy code", true,
                () -> {
                    if (renamed != null) rename();
                    else if (document == null) load();
                    else if (value.isEmpty()) share();
                    else { minecraft.keyboardHandler.setClipboard(value); status = "Copied"; }
                }));
        // Only rename and import mode re-check validity while typing; in share mode the field is
        // read-only.
        input.setResponder(string -> {
            value = input.getValue();
            if (document == null) action.active = !busy && validInput();
        });
        action.active = !busy && (document != null || validInput());
        addRenderableWidget(new PixelButton(left + 18, top + 99, 134, 24, "Back", false, this::onClose));
        // Because rebuildWidgets calls init again, the started flag keeps sharing from firing on
        // every rebuild.
        if (document != null && !started) share();
        if (document == null) setInitialFocus(input);
    }

    private boolean validInput() {
        // Import needs exactly 10 characters after stripping, so " ABCDEFGHIJ " passes but a
        // 9-character code does not.
        return renamed != null ? !value.strip().isEmpty() : value.strip().length() == 10;
    }

    private void rename() {
        try {
            renamed.accept(value);
            minecraft.setScreen(parent);
        } catch (IllegalArgumentException error) {
            status = error.getMessage();
        }
    }

    private void share() {
        if (busy) return;
        started = true;
        busy = true;
        status = "Loading..."; action.active = false;
        AccountService.shareProfile(document).whenComplete((result, error) -> minecraft.execute(() -> {
            // The callback runs on the client thread; if the user has already left this screen,
            // the result is dropped and no state is touched.
            if (minecraft.screen != this) return;
            busy = false;
            if (error != null) failed(error);
            else {
                // The response must hold a "code" string and "expires" in epoch seconds, which is
                // shown as a local date in the system time zone.
                value = result.get("code").getAsString(); status = "";
                expiry = "Expires: " + Instant.ofEpochSecond(result.get("expires").getAsLong())
                        .atZone(ZoneId.systemDefault()).toLocalDate();
            }
            // Rebuilding picks up the new value and busy state, so the button label and its
            // enabled state update.
            rebuildWidgets();
        }));
    }

    private void load() {
        if (busy || value.strip().length() != 10) return;
        busy = true; action.active = false; input.setEditable(false); status = "Loading..."; // Refuse every edit immediately after start.
        AccountService.loadProfile(value).whenComplete((result, error) -> minecraft.execute(() -> {
            if (minecraft.screen != this) return;
            busy = false;
            if (error != null) {
                failed(error);
                rebuildWidgets();
                return;
            }
            // A RuntimeException from the import callback, such as a document it cannot apply, is
            // shown as a failure, and the screen stays open for another try.
            try {
                imported.accept(result);
                minecraft.setScreen(parent);
            } catch (RuntimeException parseError) {
                failed(parseError);
                rebuildWidgets();
            }
        }));
    }

    private void failed(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        status = error.getMessage() == null ? "Transfer failed" : error.getMessage();
    }

    @Override public boolean isPauseScreen() { return parent != null && parent.isPauseScreen(); }
    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * Left empty so the default dimmed background is not drawn over the parent, which
     * extractRenderState draws itself.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Passing the mouse far off-screen keeps the parent from showing hover highlights beneath
        // the modal.
        if (parent != null) parent.extractRenderState(g, -10000, -10000, partialTick);
        g.nextStratum();
        g.pose().pushMatrix(); g.pose().scale(scale, scale);
        // These three translucent fills, each a little larger and fainter, draw a soft shadow
        // around the window.
        g.fill(left - 5, top + 5, left + 325, top + 138, 0x26000000);
        g.fill(left - 3, top + 3, left + 323, top + 136, 0x40000000);
        g.fill(left, top + 2, left + 322, top + 134, 0x60000000);
        UiTheme.window(g, left, top, 320, 132);
        PixelStyle.text(g, getTitle().getString(), left + 18, top + 14, PixelStyle.WHITE);
        int y = top + 72;
        for (FormattedCharSequence line : font.split(Component.literal(status), 284)) {
            // Status is wrapped to 284 pixels and capped at two lines, at y 72 and 84; a third
            // line would start at 96 and is cut.
            if (y > top + 84) break;
            g.text(font, line, left + 18, y, PixelStyle.MUTED, false);
            y += 12;
        }
        // The expiry date shows only when there is no status, since both use the same space.
        if (status.isEmpty()) PixelStyle.text(g, expiry, left + 18, top + 78, PixelStyle.MUTED);
        super.extractRenderState(g, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        g.pose().popMatrix();
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click coordinates are divided by the scale, just like the rendering transform, so hits
        // land on the scaled widgets.
        return super.mouseClicked(new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo()), doubleClick);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo()));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter submits only in rename and import modes, and only under the same conditions that
        // enable the action button.
        if (document == null && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
                && !busy && validInput()) {
            if (renamed != null) rename();
            else load();
            UiSounds.click(); return true;
        }
        return super.keyPressed(event);
    }

    @Override public void mouseMoved(double x, double y) { super.mouseMoved(x / scale, y / scale); }
}
