/*
 * Adds extra cosmetic models to the cape layer before it submits the cape: an aura overlay, emote
 * props and decorative wings, plus a round shield on the locker preview avatar only. Each is
 * looked up from fields the avatar render state carries. The first three are skipped for invisible
 * or spectating players and whenever the design or texture is missing. The four models are built
 * once per layer and reused for every avatar it submits.
 */
package eu.velredex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import eu.velredex.client.cosmetics.AssetDescriptor;
import eu.velredex.client.cosmetics.AuraModel;
import eu.velredex.client.cosmetics.AuraRenderTypes;
import eu.velredex.client.cosmetics.CapeRenderState;
import eu.velredex.client.cosmetics.ContentTextures;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.cosmetics.DecorativeWingModel;
import eu.velredex.client.cosmetics.ExtraCosmetics;
import eu.velredex.client.cosmetics.RoundShieldModel;
import eu.velredex.client.emotes.EmoteContent;
import eu.velredex.client.emotes.EmotePropModel;
import eu.velredex.client.emotes.EmoteRenderState;
import eu.velredex.client.ui.LockerView;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CapeLayer.class)
public class DecorativeWingMixin {
	@Unique private final AuraModel pixo$auraModel = new AuraModel();
	@Unique private final DecorativeWingModel pixo$decorativeWings = new DecorativeWingModel();
	@Unique private final RoundShieldModel pixo$previewShield = new RoundShieldModel();
	@Unique private final EmotePropModel pixo$emoteProps = new EmotePropModel();

	@Inject(
			method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V",
			at = @At("HEAD")
	)
	private void wings(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
					   float yaw, float pitch, CallbackInfo ci) {
		ExtraCosmetics.Design aura = ExtraCosmetics.get(((CapeRenderState) state).pixo$aura());
		Identifier auraTexture = aura == null ? null : aura.texture();
		if (aura != null && auraTexture != null && !state.isInvisible && !state.isSpectator) {
			// Cosmetic time times 20 gives the tick count that the scroll offsets are built from.
			float ticks = (float) (((CapeRenderState) state).pixo$cosmeticTime() * 20.0);
			// wither_armor sways U with a cosine of amplitude 3, while other auras scroll U
			// linearly; at 100 ticks both U and V are 1.0.
			float u = aura.id().equals("wither_armor") ? (float) Math.cos(ticks * 0.02F) * 3.0F : ticks * 0.01F;
			AssetDescriptor descriptor = CosmeticAssetManager.descriptor(aura.key());
			float v = ticks * 0.01F;
			// An aura descriptor overrides both speeds as amounts per 20 ticks, so scrollX 0.5 at
			// 40 ticks gives U 1.0.
			if (descriptor != null && descriptor.type().equals("aura")) {
				u = ticks / 20.0F * descriptor.number("scrollX");
				v = ticks / 20.0F * descriptor.number("scrollY");
			}
			// Offsets are taken modulo 1, so U 1.0 becomes 0.0. enchant_glint instead lays a glint
			// type over the player's own skin texture.
			RenderType layer = aura.id().equals("enchant_glint")
					? AuraRenderTypes.glint(state.skin.body().texturePath())
					: RenderTypes.energySwirl(auraTexture, u % 1.0F, v % 1.0F);
			// The aura is submitted under order 1, apart from the default order used for the other
			// models here.
			collector.order(1).submitModel(pixo$auraModel, state, pose, layer, light, OverlayTexture.NO_OVERLAY,
					state.outlineColor, null);
		}
		EmoteContent.Data emote = ((EmoteRenderState) state).pixo$emote();
		if (emote != null && emote.geometry() != null && !state.isInvisible && !state.isSpectator) {
			// Props draw only when the emote has geometry and a texture registered for its
			// descriptor id.
			Identifier texture = ContentTextures.texture(emote.descriptor().id());
			if (texture != null) collector.submitModel(pixo$emoteProps, state, pose,
					RenderTypes.entityCutout(texture), light, OverlayTexture.NO_OVERLAY, state.outlineColor, null);
		}
		ExtraCosmetics.Design d = ExtraCosmetics.get(((CapeRenderState) state).pixo$wing());
		if (d != null && d.texture() != null && !state.isInvisible && !state.isSpectator) {
			collector.submitModel(pixo$decorativeWings, state, pose, RenderTypes.entityCutout(d.texture()), light,
					OverlayTexture.NO_OVERLAY, state.outlineColor, null);
		}
		// Everything below applies only to the locker's preview avatar.
		if (!(state instanceof LockerView.PreviewState preview)) return;
		ExtraCosmetics.Design shield = ExtraCosmetics.get(preview.shield);
		if (shield == null || shield.texture() == null) return;
		pose.pushPose();
		// The offset is applied between push and pop, so it does not reach the cape drawn after
		// this hook. The shield uses outline colour 0 and its current animation frame.
		pose.translate(0.4D, 0.72D, -0.03D);
		collector.submitModel(pixo$previewShield,
				new RoundShieldModel.Frame(shield, shield.frame(((CapeRenderState) state).pixo$cosmeticTime())),
				pose, RenderTypes.entitySolid(shield.texture()), light, OverlayTexture.NO_OVERLAY, 0, null);
		pose.popPose();
	}
}
