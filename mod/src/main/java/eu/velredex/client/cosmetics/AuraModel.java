/*
 * Draws a player-shaped aura shell over an avatar with one of four player meshes, which differ in
 * arm width and in how far the cuboids are inflated past the skin. setupAnim must run before
 * renderMesh. It reads the aura id, chroma flag, time and owner from the render state, then picks
 * and poses the mesh and resolves any custom colour into fields. renderMesh combines the id, an
 * optional asset descriptor, chroma and that colour into one tint and draws the six body parts
 * with it.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;
import eu.velredex.client.network.AccountService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerModelType;

public final class AuraModel extends Model<AvatarRenderState> implements CosmeticMesh {
    /**
     * The two aura shells are inflated more than the glint pair, which sit almost on the skin.
     */
    private final PlayerModel wide = create(false, 0.51F);
    private final PlayerModel narrow = create(true, 0.51F);
    private final PlayerModel glintWide = create(false, 0.001F);
    private final PlayerModel glintNarrow = create(true, 0.001F);
    private PlayerModel body = wide;
    private static PlayerModel create(boolean slim, float inflation) {
        return new PlayerModel(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(inflation), slim), 64, 64).bakeRoot(), slim);
    }
    private String aura = "";
    private double time;
    private boolean chroma;
    private String customColor = "";

    public AuraModel() {
        // The root given to Model is empty, and all geometry comes from the player meshes drawn in
        // renderMesh.
        super(new ModelPart(List.of(), Map.of()), RenderTypes::entityTranslucent);
    }

    /**
     * Takes an id without the aura: prefix and adds it back for custom ids, so custom_x looks up
     * aura:custom_x; unlisted ids fall back to the vanilla armour glint.
     */
    public static Identifier texture(String id) {
        if (id.startsWith("custom_")) return ContentTextures.texture("aura:" + id);
        if (id.equals("hacker")) return Identifier.fromNamespaceAndPath("velredex", "textures/cosmetics/hacker_aura.png");
        String path = switch (id) {
            case "charged_creeper" -> "textures/entity/creeper/creeper_armor.png";
            case "wither_armor" -> "textures/entity/wither/wither_armor.png";
            default -> "textures/misc/enchanted_glint_armor.png";
        };
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        // The state must also implement CapeRenderState, or this cast throws.
        CapeRenderState c = (CapeRenderState) state;
        aura = c.pixo$aura();
        boolean narrowSkin = state.skin.model() == PlayerModelType.SLIM;
        boolean glint = aura.equals("aura:enchant_glint");
        body = glint
                ? (narrowSkin ? glintNarrow : glintWide)
                : (narrowSkin ? narrow : wide);
        body.setupAnim(state);
        time = c.pixo$cosmeticTime();
        chroma = c.pixo$chroma().contains(aura);
        // Aura shells hide hat, jacket, sleeves and pants, and these flags stay false on those
        // shared instances; the glint meshes keep their overlays.
        if (!glint) {
            body.hat.visible = false;
            body.jacket.visible = false;
            body.leftSleeve.visible = false;
            body.rightSleeve.visible = false;
            body.leftPants.visible = false;
            body.rightPants.visible = false;
        }
        // A null owner reads the config like the local player does. A missing account look or a
        // missing entry gives an empty string, which means no custom colour.
        Avatar owner = c.pixo$capeOwner();
        Minecraft mc = Minecraft.getInstance();
        // Other players' colours come from their account look, the local player's from the config
        customColor = owner != null && !owner.getUUID().equals(mc.getUser().getProfileId())
                ? Optional.ofNullable(AccountService.look(owner.getUUID()))
                .map(look -> look.auraColors().getOrDefault(aura, "")).orElse("")
                : PixoClient.config().cosmetics().auraColors.getOrDefault(aura, "");
    }

    @Override
    public void renderMesh(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (aura.isEmpty()) return;
        int base = aura.equals("aura:hacker") ? 0xB030FF60
                : aura.equals("aura:enchant_glint") ? 0xFFFFFFFF
                : aura.equals("aura:wither_armor") ? 0x99FFFFFF : 0x9970DFFF;
        var descriptor = CosmeticAssetManager.descriptor(aura);
        // An aura descriptor replaces the built-in base. An opacity of 0.5 gives (int)127.5 = 127
        // as the top byte, and the hex color string fills the lower bits.
        if (descriptor != null && descriptor.type().equals("aura")) {
            base = ((int) (descriptor.number("opacity") * 255f) << 24) | Integer.parseInt(descriptor.string("color"), 16);
        }
        int shade = chroma ? CosmeticColors.rainbow(time) : base;
        // Applied only when neither the cosmetic nor the custom value is chroma; an unparsable
        // value leaves the shade unchanged.
        if (!customColor.isEmpty()) {
            try {
                if (!chroma && !Colors.isChroma(customColor)) shade = Colors.parse(customColor);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int tint = CosmeticColors.multiply(color, shade);
        // Keep the base alpha regardless of the chosen colour
        tint = (tint & 0xFFFFFF) | (base & 0xFF000000);
        if (aura.equals("aura:enchant_glint") && (chroma || !customColor.isEmpty())) tint = (tint & 0x00FFFFFF) | 0x88000000;
        for (ModelPart part : List.of(body.head, body.body, body.leftArm, body.rightArm, body.leftLeg, body.rightLeg)) {
            // Each part is forced visible only for its own draw and then restored, so the state
            // set by setupAnim stays intact.
            boolean shown = part.visible;
            part.visible = true;
            part.render(pose, out, light, overlay, tint);
            part.visible = shown;
        }
    }
}
