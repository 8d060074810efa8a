/*
 * Renders an aura as an inflated copy of the player model. method_2819 picks one of four prebuilt
 * models by arm width and hull thickness, poses it, and records the aura id, time, chroma and
 * custom colour from the render state. renderMesh then uses those fields to build a tint and draw
 * six parts, so it relies on method_2819 having run first for the same state.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;
import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7920;

/**
 * Dedicated aura renderer drawing an inflated copy of the player model.
 */
public final class AuraModel extends class_3879<class_10055> implements CosmeticMesh {
    /**
     * A .51 inflation gives a thick shell; the .001 glint hull lies almost on the skin.
     */
    private final class_591 wide = create(false, .51f), narrow = create(true, .51f);
    /** Thin hull used for the enchantment-glint aura. */
    private final class_591 glintWide = create(false, .001f), glintNarrow = create(true, .001f);
    private class_591 body = wide;
    private String aura = ""; private double time; private boolean chroma; private String customColor = "";

    /**
     * Builds a 64x64 model with every cube grown by the given inflation.
     */
    private static class_591 create(boolean slim, float inflation) {
        return new class_591(class_5607.method_32110(class_591.method_32028(new class_5605(inflation), slim), 64, 64).method_32109(), slim);
    }

    /**
     * The root part is empty; drawing goes through the chosen body's parts instead.
     */
    public AuraModel() { super(new class_630(List.of(), Map.of()), class_12249::method_76000); }

    /** Maps an aura id to its texture. */
    public static class_2960 texture(String id) {
        // Ids with the custom_ prefix come from content textures; every unknown id falls back to
        // the glint texture.
        if (id.startsWith("custom_")) return ContentTextures.texture("aura:" + id);
        if (id.equals("hacker")) return class_2960.method_60655("velredex", "textures/cosmetics/hacker_aura.png");
        return class_2960.method_60655("minecraft", switch (id) {
            case "charged_creeper" -> "textures/entity/creeper/creeper_armor.png";
            case "wither_armor" -> "textures/entity/wither/wither_armor.png";
            default -> "textures/misc/enchanted_glint_armor.png"; });
    }

    @Override public void method_2819(class_10055 state) {
        CapeRenderState c = (CapeRenderState) state; aura = c.pixo$aura();
        boolean narrowSkin = state.field_53520.comp_1629() == class_7920.field_41122;
        boolean glint = aura.equals("aura:enchant_glint");
        body = glint ? narrowSkin ? glintNarrow : glintWide : narrowSkin ? narrow : wide;
        body.method_62110(state);
        time = c.pixo$cosmeticTime(); chroma = c.pixo$chroma().contains(aura);
        // For every aura except the glint, these six parts are switched off after posing.
        if (!glint) {
            body.field_3394.field_3665 = body.field_3483.field_3665 = body.field_3484.field_3665 = false;
            body.field_3486.field_3665 = body.field_3482.field_3665 = body.field_3479.field_3665 = false; }
        class_11890 owner = c.pixo$capeOwner(); var mc = class_310.method_1551();
        // The local player, or a state with no owner, uses the colours from local config; other
        // players use their looked-up colours, or "" when none are found.
        customColor = owner == null || owner.method_5667().equals(mc.method_1548().method_44717()) ? PixoClient.config().cosmetics().auraColors.getOrDefault(aura, "")
                : Optional.ofNullable(AccountService.look(owner.method_5667())).map(look -> look.auraColors().getOrDefault(aura, "")).orElse("");
    }

    @Override public void renderMesh(class_4587 pose, class_4588 out, int light, int overlay, int color) {
        if (aura.isEmpty()) return;
        // Built-in defaults per aura id. An aura descriptor overrides them: opacity 0.5 puts
        // (int)(0.5 * 255) = 127 in the top byte, above the hex colour.
        int base = aura.equals("aura:hacker") ? -1338966176 : aura.equals("aura:enchant_glint") ? -1 : aura.equals("aura:wither_armor") ? -1711276033 : -1720655873;
        AssetDescriptor descriptor = CosmeticAssetManager.descriptor(aura);
        if (descriptor != null && descriptor.type().equals("aura")) base = (int) (descriptor.number("opacity") * 255f) << 24
                | Integer.parseInt(descriptor.string("color"), 16);
        // A custom colour applies only when neither the aura's chroma flag nor a chroma colour
        // string is set.
        int shade = chroma ? CosmeticColors.rainbow(time) : base;
        if (!customColor.isEmpty()) {
            try { if (!chroma && !Colors.isChroma(customColor)) shade = Colors.parse(customColor); }
            catch (IllegalArgumentException ignored) {} // an invalid custom colour keeps the default shade
        }
        int tint = CosmeticColors.multiply(color, shade);
        tint = tint & 16777215 | base & -16777216; // keep the alpha of the base colour
        // A recoloured glint gets a fixed alpha of 0x88 in place of the base alpha.
        if (aura.equals("aura:enchant_glint") && (chroma || !customColor.isEmpty())) tint = tint & 16777215 | 0x88000000;
        for (class_630 part : List.of(body.field_3398, body.field_3391, body.field_27433, body.field_3401, body.field_3397, body.field_3392)) {
            // Each part's visibility is forced on for drawing, then restored so the posed state is
            // left unchanged.
            boolean shown = part.field_3665; part.field_3665 = true; part.method_22699(pose, out, light, overlay, tint); part.field_3665 = shown; }
    }
}
