/*
 * Extra per-avatar render state fields shared by the cape code: CapePhysics reads the owner and
 * portrait flag, and ClothCapeModel reads the stored cloth frame, chroma set and cosmetic time.
 */
package eu.velredex.client.cosmetics;

import java.util.Set;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

public interface CapeRenderState {
    String pixo$aura(); void pixo$aura(String value);
    Set<String> pixo$chroma(); void pixo$chroma(Set<String> value);
    String pixo$wing(); void pixo$wing(String value);
    double pixo$cosmeticTime(); void pixo$cosmeticTime(double value);
    Avatar pixo$capeOwner(); void pixo$capeOwner(Avatar value);
    boolean pixo$capePortrait(); void pixo$capePortrait(boolean value);
    CapePhysics.Frame pixo$cloth(); void pixo$cloth(CapePhysics.Frame value);
    PlayerSkin pixo$originalSkin(); void pixo$originalSkin(PlayerSkin value);
    boolean pixo$preserveWings(); void pixo$preserveWings(boolean value);
}
