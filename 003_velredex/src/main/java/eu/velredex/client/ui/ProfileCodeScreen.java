/*
 * One modal serves three modes, chosen by which fields are set: a non-null renamed means rename, a
 * null document means import by code, and a document means share. Share mode asks AccountService
 * for a code on first init. Import sends the typed code to AccountService.loadProfile and hands
 * the result to imported. Replies are posted through field_22787.execute and ignored unless this
 * screen is still field_1755. Widgets are laid out in scaled units, so mouse events are divided by
 * scale before they reach them.
 */
package eu.velredex.client.ui;

import com.google.gson.JsonObject;

import eu.velredex.client.config.ProfileTransfer;
import eu.velredex.client.network.AccountService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Pixel modal for sharing or importing a profile code, or renaming a profile. */
public final class ProfileCodeScreen extends class_437 {
    private final class_437 parent;

    private final JsonObject document;

    private final Consumer<ProfileTransfer.Document> imported;

    /**
     * Non-null only in rename mode, and every mode check tests it first, so it takes priority over
     * document.
     */
    private Consumer<String> renamed;

    private class_342 input;

    private PixelButton action;

    /**
     * Holds the field text, or in share mode the returned code; init copies it back into each new
     * input, so it survives re-initialisation.
     */
    private String value = "";

    private String status = "";
    private String expiry = "";

    /**
     * started stops a later init from requesting another code and lets a failed share show Retry;
     * busy blocks new requests while one is pending.
     */
    private boolean started;
    private boolean busy;

    private int left;

    private int top;

    private float scale;

    public static ProfileCodeScreen renameProfile(class_437 parent, String name, Consumer<String> renamed) {
        return new ProfileCodeScreen(parent, name, renamed);
    }

    private ProfileCodeScreen(class_437 parent, String name, Consumer<String> renamed) {
        super(class_2561.method_43470("Rename profile"));
        this.parent = parent;
        this.document = null;
        this.imported = null;
        this.renamed = renamed;
        this.value = name;
    }

    public ProfileCodeScreen(class_437 parent, JsonObject document, Consumer<ProfileTransfer.Document> imported) {
        super(class_2561.method_43470(document == null ? "Import profile" : "Share profile"));
        this.parent = parent;
        this.document = document;
        this.imported = imported;
    }

    @Override
    protected void method_25426() {
        int vw = field_22787.method_22683().method_4486(), vh = field_22787.method_22683().method_4502();
        // The parent is resized too, because method_25394 draws it behind the panel.
        if (parent != null)
            parent.method_25423(vw, vh);
        scale = ModalMetrics.of(vw, vh).scale();
        // Width and height become the window size divided by scale, so left and top centre a 320
        // by 132 panel; 1000 wide at scale 2 gives width 500 and left 90.
        field_22789 = Math.round(vw / scale);
        field_22790 = Math.round(vh / scale);
        left = (field_22789 - 320) / 2;
        top = (field_22790 - 132) / 2;
        input = method_37063(new class_342(field_22793, left + 18, top + 43, 284, 24,
                class_2561.method_43470(renamed != null ? "Profile name" : "Code")));
        input.method_1880(renamed != null ? 32 : 10);
        input.method_1852(value);
        input.method_1888(document == null && !busy);
        input.method_47404(class_2561.method_43470(renamed != null ? "Profile name" : "Code"));
        input.method_1870(false);
        // Share mode shows Retry only when a share was attempted, nothing is in flight and no code
        // came back.
        action = method_37063(new PixelButton(left + 168, top + 99, 134, 24,
                renamed != null ? "Rename"
                        : document == null ? "Import"
                                : value.isEmpty() && started && !busy ? "Retry" : "Copy code",
                true, () -> {
                    if (renamed != null)
                        rename();
                    else if (document == null)
                        load();
                    else if (value.isEmpty())
                        share();
                    else {
                        field_22787.field_1774.method_1455(value);
                        status = "Copied";
                    }
                }));
        // Only import and rename re-check the button on each edit; in share mode the field is not
        // editable.
        input.method_1863(s -> {
            value = input.method_1882();
            if (document == null)
                action.field_22763 = !busy && validInput();
        });
        action.field_22763 = !busy && (document != null || validInput());
        method_37063(new PixelButton(left + 18, top + 99, 134, 24, "Back", false, this::method_25419));
        // started stays true across re-initialisation, so resizing never requests a second code.
        if (document != null && !started)
            share();
        if (document == null)
            method_48265(input);
    }

    private boolean validInput() {
        // Names need any non-blank text; codes must be exactly 10 characters after stripping.
        return renamed != null ? !value.strip().isEmpty() : value.strip().length() == 10;
    }

    /**
     * The callback may reject a name by throwing IllegalArgumentException; its message becomes the
     * status and the modal stays open.
     */
    private void rename() {
        try {
            renamed.accept(value);
            field_22787.method_1507(parent);
        } catch (IllegalArgumentException e) {
            status = e.getMessage();
        }
    }

    private void share() {
        if (busy)
            return;
        started = true;
        busy = true;
        status = "Loading...";
        action.field_22763 = false;
        // Replies arriving after the user left this screen are dropped; otherwise method_41843
        // rebuilds the widgets so the button label changes to Copy code or Retry.
        AccountService.shareProfile(document).whenComplete((result, error) -> field_22787.execute(() -> {
            if (field_22787.field_1755 != this)
                return;
            busy = false;
            if (error != null)
                failed(error);
            else {
                value = result.get("code").getAsString();
                status = "";
                // expires is epoch seconds, shown as a date in the system time zone.
                expiry = "Expires: " + Instant.ofEpochSecond(result.get("expires").getAsLong())
                        .atZone(ZoneId.systemDefault()).toLocalDate();
            }
            method_41843();
        }));
    }

    private void load() {
        if (busy || value.strip().length() != 10)
            return;
        busy = true;
        action.field_22763 = false;
        input.method_1888(false);
        status = "Loading...";
        AccountService.loadProfile(value).whenComplete((result, error) -> field_22787.execute(() -> {
            if (field_22787.field_1755 != this)
                return;
            busy = false;
            if (error != null) {
                failed(error);
                method_41843();
                return;
            }
            // A RuntimeException from the imported callback is reported like a transfer error and
            // keeps the modal open for another try.
            try {
                imported.accept(result);
                field_22787.method_1507(parent);
            } catch (RuntimeException e) {
                failed(e);
                method_41843();
            }
        }));
    }

    /**
     * Shows the innermost cause's message, unwrapping completion wrappers around the service
     * error; a null message falls back to "Transfer failed".
     */
    private void failed(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null)
            cause = cause.getCause();
        status = cause.getMessage() == null ? "Transfer failed" : cause.getMessage();
    }

    @Override
    public boolean method_25421() {
        return parent != null && parent.method_25421();
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 g, int x, int y, float t) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float tick) {
        // The parent is drawn with the mouse at -10000, so none of its widgets react to the real
        // pointer.
        if (parent != null)
            parent.method_25394(g, -10000, -10000, tick);
        g.method_71048();
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        // Three translucent rectangles, offset outward, form a stacked shadow under the window.
        g.method_25294(left - 5, top + 5, left + 325, top + 138, 0x26000000);
        g.method_25294(left - 3, top + 3, left + 323, top + 136, 0x40000000);
        g.method_25294(left, top + 2, left + 322, top + 134, 0x60000000);
        UiTheme.window(g, left, top, 320, 132);
        PixelStyle.text(g, method_25440().getString(), left + 18, top + 14, PixelStyle.WHITE);
        int y = top + 72;
        // Status wraps at 284 wide, and only two 12-high lines fit (y offsets 72 and 84).
        for (var line : field_22793.method_1728(class_2561.method_43470(status), 284)) {
            if (y > top + 84)
                break;
            g.method_51430(field_22793, line, left + 18, y, PixelStyle.MUTED, false);
            y += 12;
        }
        // Expiry shares the status rows, so it is drawn only while the status is empty.
        if (status.isEmpty())
            PixelStyle.text(g, expiry, left + 18, top + 78, PixelStyle.MUTED);
        super.method_25394(g, (int) (mx / scale), (int) (my / scale), tick);
        g.method_51448().popMatrix();
    }

    @Override
    public boolean method_25402(class_11909 e, boolean twice) {
        return super.method_25402(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale, e.comp_4800()), twice);
    }

    @Override
    public boolean method_25406(class_11909 e) {
        return super.method_25406(new class_11909(e.comp_4798() / scale, e.comp_4799() / scale, e.comp_4800()));
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // Key codes 257 and 335 submit in import and rename modes, only when not busy and the
        // input is valid; share mode leaves them to the default handling.
        if (document == null && (e.comp_4795() == 257 || e.comp_4795() == 335) && !busy && validInput()) {
            if (renamed != null)
                rename();
            else
                load();
            UiSounds.click();
            return true;
        }
        return super.method_25404(e);
    }

    @Override
    public void method_16014(double x, double y) {
        super.method_16014(x / scale, y / scale);
    }

}
