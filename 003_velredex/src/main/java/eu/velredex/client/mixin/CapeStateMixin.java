/*
 * Adds fields to class_10055 and implements CapeRenderState and EmoteRenderState over them. Data
 * filled during extraction by AnimatedCapeMixin travels with each render state to CapeWingsMixin
 * and other readers. Every getter returns what its setter last wrote; nothing is computed here.
 * The ids start as empty strings and the colors as an empty immutable set. The emote data, owner,
 * cloth frame and original skin start null, and the booleans start false.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapePhysics;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.emotes.EmoteContent;
import eu.velredex.client.emotes.EmoteRenderState;

import java.util.Set;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries cosmetic and emote state on the player render state. */
@Mixin(class_10055.class)
public class CapeStateMixin implements CapeRenderState, EmoteRenderState {
    /**
     * Set together by pixo$emote(data, time) and read back through two separate getters.
     */
    @Unique private EmoteContent.Data pixo$emoteData;
    @Unique private double pixo$emoteTime;
    @Unique private String pixo$auraId = "";
    /**
     * AnimatedCapeMixin stores an unmodifiable copy here, so callers must not try to modify the
     * returned set.
     */
    @Unique private Set<String> pixo$colors = Set.of();
    @Unique private String pixo$wingId = "";
    @Unique private double pixo$time;
    @Unique private class_11890 pixo$owner;
    @Unique private boolean pixo$portrait;
    @Unique private CapePhysics.Frame pixo$cloth;
    /**
     * Must be set, with its fields, whenever pixo$wings is true: CapeWingsMixin reads it without a
     * null check in that case.
     */
    @Unique private class_8685 pixo$skin;
    @Unique private boolean pixo$wings;

    @Override
    public EmoteContent.Data pixo$emote() { return pixo$emoteData; }

    @Override
    public double pixo$emoteTime() { return pixo$emoteTime; }

    @Override
    public void pixo$emote(EmoteContent.Data data, double time) {
        pixo$emoteData = data;
        pixo$emoteTime = time;
    }

    @Override
    public String pixo$aura() { return pixo$auraId; }

    @Override
    public void pixo$aura(String auraId) { pixo$auraId = auraId; }

    @Override
    public Set<String> pixo$chroma() { return pixo$colors; }

    @Override
    public void pixo$chroma(Set<String> colors) { pixo$colors = colors; }

    @Override
    public String pixo$wing() { return pixo$wingId; }

    @Override
    public void pixo$wing(String wingId) { pixo$wingId = wingId; }

    @Override
    public double pixo$cosmeticTime() { return pixo$time; }

    @Override
    public void pixo$cosmeticTime(double seconds) { pixo$time = seconds; }

    @Override
    public class_11890 pixo$capeOwner() { return pixo$owner; }

    @Override
    public void pixo$capeOwner(class_11890 owner) { pixo$owner = owner; }

    @Override
    public boolean pixo$capePortrait() { return pixo$portrait; }

    @Override
    public void pixo$capePortrait(boolean portrait) { pixo$portrait = portrait; }

    @Override
    public CapePhysics.Frame pixo$cloth() { return pixo$cloth; }

    @Override
    public void pixo$cloth(CapePhysics.Frame cloth) { pixo$cloth = cloth; }

    @Override
    public class_8685 pixo$originalSkin() { return pixo$skin; }

    @Override
    public void pixo$originalSkin(class_8685 skin) { pixo$skin = skin; }

    @Override
    public boolean pixo$preserveWings() { return pixo$wings; }

    @Override
    public void pixo$preserveWings(boolean preserve) { pixo$wings = preserve; }
}
