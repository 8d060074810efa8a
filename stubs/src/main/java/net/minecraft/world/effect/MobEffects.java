// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", true);
    public static final Holder<MobEffect> STRENGTH = register("strength", true);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", true);
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", true);
    public static final Holder<MobEffect> DARKNESS = register("darkness", false);

    /**
     * Makes a holder that no registry holds, unlike the game, which registers each effect in its
     * mob effect registry.
     */
    private static Holder<MobEffect> register(String id, boolean beneficial) {
        return new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("mob_effect"), Identifier.withDefaultNamespace(id)), new MobEffect(beneficial));
    }
    private MobEffects() {}
}
