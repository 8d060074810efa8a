package eu.velredex.client.cosmetics;

import java.util.Set;

import net.minecraft.class_2350;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_591;
import net.minecraft.class_9950;

public final class PxCapeModel {
    public static class_9950 create() {
        class_5609 mesh = class_591.method_32028(class_5605.field_27715, false);
        class_5610 body = mesh.method_32111().method_72895().method_32116("body");
        class_5606 faces = class_5606.method_32108()
                .method_32101(11, 0).method_49304(-5f, 0f, -1f, 10f, 16f, 1f, Set.of(class_2350.field_11043))
                .method_32101(-11, 0).method_49304(-5f, 0f, -1f, 10f, 16f, 1f, Set.of(class_2350.field_11035))
                .method_32101(0, 0).method_49304(-5f, 0f, -1f, 10f, 16f, 1f,
                        Set.of(class_2350.field_11036, class_2350.field_11033, class_2350.field_11039, class_2350.field_11034));
        body.method_32117("cape", faces, class_5603.method_32091(0, 0, 2f, 0, (float) Math.PI, 0));
        return new class_9950(class_5607.method_32110(mesh, 64, 32).method_32109());
    }

    private PxCapeModel() {
    }
}
