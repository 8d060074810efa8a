package eu.velredex.client.chat;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;

import net.minecraft.class_310;

/** Shared gate for a temporary look at Velredex chat while no screen is open. */
public final class PeekChat {
	/**
	 * Shown only while the peek key is held and every gate passes.
	 */
	public static boolean visible() {
		class_310 mc = class_310.method_1551();
		return allowed(PixoClient.on("chat"), PixoClient.bool("chat", "peek"), mc.field_1687 != null,
			mc.field_1755 == null, mc.method_1569()) && PixoKeys.held("peek_chat");
	}

	/**
	 * Every flag must hold: chat on, peek enabled, a world loaded, no screen open, window active.
	 */
	static boolean allowed(boolean chat, boolean enabled, boolean world, boolean noScreen, boolean windowActive) {
		return chat && enabled && world && noScreen && windowActive;
	}

	private PeekChat() {}
}
