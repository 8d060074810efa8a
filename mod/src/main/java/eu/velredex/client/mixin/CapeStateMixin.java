/*
 * Adds per-render cosmetic and emote fields to AvatarRenderState by implementing CapeRenderState
 * and EmoteRenderState on it. Renderer hooks such as AnimatedCapeMixin write these values when the
 * state is extracted, and CapeWingsMixin reads the skin and wings flag back while drawing. Each
 * field holds whatever was last set on this state object.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.cosmetics.CapePhysics;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.emotes.EmoteContent;
import eu.velredex.client.emotes.EmoteRenderState;

import java.util.Set;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public class CapeStateMixin implements CapeRenderState, EmoteRenderState {
    /**
     * Cosmetic clock in seconds, copied from ExtraCosmetics.seconds() during extraction.
     */
    @Unique private double pixo$time;
    /**
     * The colour set and the wing and aura ids start empty rather than null, so they read as empty
     * until they are first set.
     */
    @Unique private Set<String> pixo$colors = Set.of();
    @Unique private String pixo$wingId = "";
    @Unique private String pixo$auraId = "";
    /**
     * Skin, owner, cloth frame and emote data start null and stay null until a hook sets them.
     */
    @Unique private PlayerSkin pixo$skin;
    /**
     * When true, CapeWingsMixin takes the elytra or cape texture from pixo$skin, so pixo$skin must
     * be set before this flag is.
     */
    @Unique private boolean pixo$wings;
    @Unique private Avatar pixo$owner;
    @Unique private boolean pixo$portrait;
    @Unique private CapePhysics.Frame pixo$cloth;
    @Unique private EmoteContent.Data pixo$emoteData;
    @Unique private double pixo$emoteTime;

    @Override public EmoteContent.Data pixo$emote() { return pixo$emoteData; }
    @Override public double pixo$emoteTime() { return pixo$emoteTime; }
    /**
     * Data and time are set in one call, so the stored time always belongs to the stored emote.
     */
    @Override public void pixo$emote(EmoteContent.Data value, double time) { pixo$emoteData = value; pixo$emoteTime = time; }

    @Override
    public String pixo$aura() { return pixo$auraId; }

    @Override
    public void pixo$aura(String value) { pixo$auraId = value; }

    @Override
    public Set<String> pixo$chroma() { return pixo$colors; }

    /**
     * Stores the set reference as given; AnimatedCapeMixin passes an immutable copy.
     */
    @Override
    public void pixo$chroma(Set<String> value) { pixo$colors = value; }

    @Override
    public String pixo$wing() { return pixo$wingId; }

    @Override
    public void pixo$wing(String value) { pixo$wingId = value; }

    @Override
    public double pixo$cosmeticTime() { return pixo$time; }

    @Override
    public void pixo$cosmeticTime(double value) { pixo$time = value; }

    @Override
    public Avatar pixo$capeOwner() { return pixo$owner; }

    @Override
    public void pixo$capeOwner(Avatar value) { pixo$owner = value; }

    @Override
    public boolean pixo$capePortrait() { return pixo$portrait; }

    @Override
    public void pixo$capePortrait(boolean value) { pixo$portrait = value; }

    @Override
    public CapePhysics.Frame pixo$cloth() { return pixo$cloth; }

    @Override
    public void pixo$cloth(CapePhysics.Frame value) { pixo$cloth = value; }

    @Override
    public PlayerSkin pixo$originalSkin() { return pixo$skin; }

    @Override
    public void pixo$originalSkin(PlayerSkin value) { pixo$skin = value; }

    @Override
    public boolean pixo$preserveWings() { return pixo$wings; }

    @Override
    public void pixo$preserveWings(boolean value) { pixo$wings = value; }
}
