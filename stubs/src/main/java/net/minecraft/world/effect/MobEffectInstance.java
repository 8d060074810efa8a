// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.effect;

import java.util.Comparator;

import net.minecraft.core.Holder;

/** An effect a living entity has: how long it lasts (ticks), its level from 0, and how it shows. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    /**
     * Minecraft puts non-ambient effects first and breaks ties by effect colour, not by amplifier
     * or name.
     */
    private static final Comparator<MobEffectInstance> ORDER = Comparator.comparing(MobEffectInstance::isAmbient).reversed()
            .thenComparingInt(MobEffectInstance::getDuration).thenComparingInt(MobEffectInstance::getAmplifier)
            .thenComparing(e -> e.effect.getRegisteredName());
    private final Holder<MobEffect> effect;
    private final int duration, amplifier;
    private final boolean ambient, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.showIcon = showIcon;
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.showIcon); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean showIcon() { return showIcon; }
    /** Ambient effects first, then shorter before longer, weaker before stronger. */
    @Override public int compareTo(MobEffectInstance other) { return ORDER.compare(this, other); }
}
