// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BELL_BLOCK = register("block.bell.use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder.Reference<>(null, register("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder.Reference<>(null, register("ui.button.click"));
    public static final SoundEvent UI_TOAST_IN = register("ui.toast.in");
    public static final SoundEvent UI_TOAST_OUT = register("ui.toast.out");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");

    private SoundEvents() {}

    /**
     * Nothing is registered here, unlike Minecraft, which adds each sound event to its built-in
     * registry.
     */
    private static SoundEvent register(String name) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)); }
}
