/*
 * Supplies the signed-in user's skin, face icon, status label and a full-body preview for menu
 * screens, with or without a loaded world. skin() prefers the live player entity and otherwise
 * keeps a skin-manager lookup tied to the profile id, which refresh() clears so the next call
 * rebuilds it. face() and render() both draw through skin(). render() reuses one shared preview
 * state object, overwriting its fields on every call.
 */
package eu.velredex.client.ui;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MenuProfile {
	// Cached skin lookup for the signed-in profile while no player entity exists.
	private static Supplier<PlayerSkin> lookup;
	/**
	 * Profile id the cached lookup was built for; skin() compares it so a different signed-in
	 * account gets a new lookup.
	 */
	private static UUID owner;
	private static final LockerView.PreviewState player = new LockerView.PreviewState();
	/**
	 * Model offset and a half-turn about Z, passed unchanged to g.entity on every render.
	 */
	private static final Vector3f offset = new Vector3f(0, 0.96F, 0);
	private static final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);

	/**
	 * Drops the cached lookup so the next skin() call asks the skin manager again.
	 */
	public static void refresh() {
		lookup = null;
		owner = null;
	}

	public static PlayerSkin skin() {
		Minecraft mc = Minecraft.getInstance();
		UUID id = mc.getUser().getProfileId();
		if (mc.player != null) return mc.player.getSkin();
		// Rebuilt only when missing or when the profile id no longer matches owner; otherwise the
		// same supplier is reused across frames.
		if (lookup == null || !id.equals(owner)) {
			owner = id;
			lookup = mc.getSkinManager().createLookup(mc.getGameProfile(), false);
		}
		return lookup.get();
	}

	public static void face(GuiGraphicsExtractor g, int x, int y, int size) {
		PlayerFaceExtractor.extractRenderState(g, skin(), x, y, size);
	}

	/**
	 * "Main menu" when no level is loaded, the server entry's name when one is set, otherwise
	 * "Singleplayer".
	 */
	public static String activity() {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? "Main menu"
			: mc.getCurrentServer() != null ? mc.getCurrentServer().name : "Singleplayer";
	}

	public static void render(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		Minecraft mc = Minecraft.getInstance();
		player.skin = skin();
		player.entityType = EntityTypes.PLAYER;
		player.boundingBoxHeight = 1.8F;
		player.boundingBoxWidth = 0.6F;
		player.bodyRot = 195;
		player.yRot = 0;
		player.xRot = 0;
		player.opacity = UiOpacity.value;
		Matrix3x2fStack pose = g.pose();
		// g.entity takes an absolute box, so x and y are mapped through the pose's scale (m00,
		// used for both axes) and translation; e.g. scale 2 with translation 10 turns x 50 into
		// 110.
		float scale = pose.m00(), tx = x * scale + pose.m20(), ty = y * scale + pose.m21();
		int left = Math.round(tx);
		int top = Math.round(ty);
		// The model size is 44% of the box height, scaled the same way.
		g.entity(player, h * 0.44F * scale, offset, rotation, null, left, top, left + Math.round(w * scale), top + Math.round(h * scale));
		// The name is centred 12 units above the box and trimmed to its width.
		PixelStyle.center(g, TextCache.trim(mc.font, mc.getUser().getName(), w), x + w / 2, y - 12, PixelStyle.WHITE);
	}

	private MenuProfile() {
	}
}
