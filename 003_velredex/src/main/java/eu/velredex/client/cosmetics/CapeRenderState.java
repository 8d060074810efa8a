/*
 * Extra per-render data, reached by casting state objects to this interface as CapePhysics and
 * ClothCapeModel do. pixo$cloth carries the frame from ClothCapeModel.prepare to its method_2819.
 */
package eu.velredex.client.cosmetics;

import java.util.Set;

import net.minecraft.class_11890;
import net.minecraft.class_8685;

public interface CapeRenderState {
    String pixo$aura(); void pixo$aura(String v);
    Set<String> pixo$chroma(); void pixo$chroma(Set<String> v);
    String pixo$wing(); void pixo$wing(String v);
    double pixo$cosmeticTime(); void pixo$cosmeticTime(double v);
    class_11890 pixo$capeOwner(); void pixo$capeOwner(class_11890 v);
    boolean pixo$capePortrait(); void pixo$capePortrait(boolean v);
    CapePhysics.Frame pixo$cloth(); void pixo$cloth(CapePhysics.Frame v);
    class_8685 pixo$originalSkin(); void pixo$originalSkin(class_8685 v);
    boolean pixo$preserveWings(); void pixo$preserveWings(boolean v);
}
