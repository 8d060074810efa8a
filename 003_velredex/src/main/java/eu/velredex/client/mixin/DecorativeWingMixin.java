/*
 * Adds extra models at the start of method_4177 on class_972: an aura layer, emote props,
 * decorative wings and, for LockerView preview states, a round shield. Cosmetic choices are read
 * from the state through the CapeRenderState and EmoteRenderState interfaces. Each model is
 * submitted through the class_11659 collector with the same light and class_4608.field_21444. The
 * aura, props and wings are skipped whenever field_53333 or field_53542 is true; the shield has no
 * such check.
 */
package eu.velredex.client.mixin;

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

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_972.class)
public class DecorativeWingMixin {
	/**
	 * Each model instance is created once per mixed-in object and reused on every call.
	 */
	@Unique private final AuraModel pixo$auraModel = new AuraModel();
	@Unique private final DecorativeWingModel pixo$decorativeWings = new DecorativeWingModel();
	@Unique private final RoundShieldModel pixo$previewShield = new RoundShieldModel();
	@Unique private final EmotePropModel pixo$emoteProps = new EmotePropModel();

	@Inject(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V", at = @At("HEAD"))
	private void wings(class_4587 pose, class_11659 collector, int light, class_10055 state, float yaw, float pitch, CallbackInfo ci) {
		ExtraCosmetics.Design aura = ExtraCosmetics.get(((CapeRenderState) state).pixo$aura());
		class_2960 auraTexture = aura == null ? null : aura.texture();
		if (aura != null && auraTexture != null && !state.field_53333 && !state.field_53542) {
			// Cosmetic time is scaled by 20, so 1.5 gives 30 ticks.
			float ticks = (float) (((CapeRenderState) state).pixo$cosmeticTime() * 20.0);
			// "wither_armor" sways u with a cosine of amplitude 3; other auras scroll u by 0.01
			// per tick, so 30 ticks give 0.3.
			float u = aura.id().equals("wither_armor") ? (float) Math.cos(ticks * 0.02f) * 3f : ticks * 0.01f;
			AssetDescriptor descriptor = CosmeticAssetManager.descriptor(aura.key());
			float v = ticks * 0.01f;
			// An "aura" descriptor overrides both offsets as per-20-tick rates: with scrollX = 0.5
			// and 30 ticks, u = 30 / 20 * 0.5 = 0.75.
			if (descriptor != null && descriptor.type().equals("aura")) {
				u = ticks / 20f * descriptor.number("scrollX");
				v = ticks / 20f * descriptor.number("scrollY");
			}
			// Other auras take the offsets reduced by % 1f, keeping the fraction: 2.3 gives about
			// 0.3. Java's % keeps the sign, so a negative cosine stays negative.
			class_1921 layer = aura.id().equals("enchant_glint")
				? AuraRenderTypes.glint(state.field_53520.comp_1626().comp_3627())
				: class_12249.method_75974(auraTexture, u % 1f, v % 1f);
			// Only the aura is submitted through method_73529(1); the other models use the
			// collector directly.
			collector.method_73529(1).method_73489(pixo$auraModel, state, pose, layer,
				light, class_4608.field_21444, state.field_61821, null);
		}
		EmoteContent.Data emote = ((EmoteRenderState) state).pixo$emote();
		if (emote != null && emote.geometry() != null && !state.field_53333 && !state.field_53542) {
			// Props are drawn only when ContentTextures has a texture for the emote's descriptor
			// id.
			class_2960 texture = ContentTextures.texture(emote.descriptor().id());
			if (texture != null) collector.method_73489(pixo$emoteProps, state, pose,
				class_12249.method_75990(texture), light, class_4608.field_21444, state.field_61821, null);
		}
		ExtraCosmetics.Design d = ExtraCosmetics.get(((CapeRenderState) state).pixo$wing());
		if (d != null && d.texture() != null && !state.field_53333 && !state.field_53542) {
			collector.method_73489(pixo$decorativeWings, state, pose, class_12249.method_75990(d.texture()),
				light, class_4608.field_21444, state.field_61821, null);
		}
		if (state instanceof LockerView.PreviewState preview) {
			ExtraCosmetics.Design shield = ExtraCosmetics.get(preview.shield);
			if (shield != null && shield.texture() != null) {
				// The push and pop confine the shield offset (.4, .72, -.03) to the shield, so the
				// caller's pose is unchanged afterwards.
				pose.method_22903();
				pose.method_22904(.4, .72, -.03);
				// The shield's frame is chosen from the cosmetic time, and 0 is passed where the
				// other models pass field_61821.
				collector.method_73489(pixo$previewShield, new RoundShieldModel.Frame(shield, shield.frame(((CapeRenderState) state).pixo$cosmeticTime())), pose, class_12249.method_75982(shield.texture()), light, class_4608.field_21444, 0, null);
				pose.method_22909();
			}
		}
	}
}
