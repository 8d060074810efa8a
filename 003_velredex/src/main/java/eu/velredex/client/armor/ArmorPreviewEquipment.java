/*
 * Builds an armor preview item stack that carries an equippable component for the given slot with
 * a fixed asset, plus a second component set to the item's own registry id.
 */
package eu.velredex.client.armor;

import net.minecraft.class_10191;
import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

public final class ArmorPreviewEquipment {

    public static class_1799 iron(class_1792 item, class_1304 slot) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_54196, class_10192.method_64202(slot)
                .method_64204(class_10191.field_54136)
                .method_64203());
        stack.method_57379(class_9334.field_54199, class_7923.field_41178.method_10221(item));
        return stack;
    }

    private ArmorPreviewEquipment() {
    }
}
