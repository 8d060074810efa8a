/*
 * Runs after class_5375.method_25426 finishes, and only when field_25474's last path element is
 * named resourcepacks. It hides class_7842 children whose method_46427 is below 30 and adds two
 * PixelButton tabs. The first tab does nothing; the second opens ModrinthPackScreen on the same
 * path, whose callback reopens this screen and calls method_29680.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.packs.ModrinthPackScreen;
import eu.velredex.client.ui.PixelButton;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5375;
import net.minecraft.class_7842;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the resource-pack screen's plain title with Resource packs / Modrinth tabs. */
@Mixin(class_5375.class)
public abstract class ResourcePackTabsMixin extends class_437 {
    @Shadow @Final private Path field_25474;
    @Shadow private void method_29680() {}

    protected ResourcePackTabsMixin() {
        super(class_2561.method_43473());
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void pixo$tabs(CallbackInfo ci) {
        // getFileName returns null for a root path, so that case is checked before toString.
        if (field_25474.getFileName() == null
                || !field_25474.getFileName().toString().equals("resourcepacks")) return;
        for (class_364 child : method_25396()) {
            if ((Object) child instanceof class_7842 title && title.method_46427() < 30) {
                title.field_22764 = false;
            }
        }
        // With field_22789 at 400, total is 244 and left is 78; each tab is 120 wide, the second
        // starting at 78 + 124 = 202, leaving a gap of 4.
        int total = Math.min(244, field_22789 - 16);
        int left = (field_22789 - total) / 2;
        method_37063(new PixelButton(left, 4, (total - 4) / 2, 20, "Resource packs", true, () -> {}));
        method_37063(new PixelButton(left + (total + 4) / 2, 4, (total - 4) / 2, 20,
                "Modrinth", false, () -> field_22787.method_1507(
                new ModrinthPackScreen(field_25474, () -> {
                    field_22787.method_1507(this);
                    method_29680();
                }))));
    }
}
