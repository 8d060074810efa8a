/*
 * Draws small pixel-art icons, each a table of {x, y, width, height, color} rectangles on a
 * 16-unit grid, picked by id after every "aura:" in it is removed. Rectangles are scaled to the
 * requested size and painted in table order, so later rows cover earlier ones. Unknown ids select
 * an empty table and draw nothing.
 */
package eu.velredex.client.ui;

import net.minecraft.class_332;

public final class AuraIcons {
	private static final int[][] CHARGED_CREEPER = {
		{1, 1, 2, 5, 0xFF20B9EE},
		{0, 5, 2, 3, 0xFF20B9EE},
		{2, 8, 1, 5, 0xFF20B9EE},
		{13, 2, 2, 4, 0xFF20B9EE},
		{14, 7, 2, 4, 0xFF20B9EE},
		{12, 12, 2, 3, 0xFF20B9EE},
		{4, 3, 8, 10, 0xFF1B6244},
		{5, 4, 6, 8, 0xFF62C96C},
		{5, 6, 2, 2, 0xFF102D30},
		{9, 6, 2, 2, 0xFF102D30},
		{7, 8, 2, 3, 0xFF102D30},
		{6, 9, 4, 2, 0xFF102D30},
		{6, 11, 1, 1, 0xFF102D30},
		{9, 11, 1, 1, 0xFF102D30},
		{2, 1, 1, 3, 0xFFA8F9FF},
		{1, 5, 1, 2, 0xFFA8F9FF},
		{14, 3, 1, 2, 0xFFA8F9FF},
		{13, 11, 1, 2, 0xFFA8F9FF}};
	private static final int[][] WITHER_ARMOR = {
		{2, 4, 4, 5, 0xFF242039},
		{6, 3, 4, 5, 0xFF242039},
		{10, 4, 4, 5, 0xFF242039},
		{4, 9, 8, 2, 0xFF242039},
		{7, 10, 2, 4, 0xFF242039},
		{2, 4, 4, 1, 0xFF9E76D4},
		{6, 3, 4, 1, 0xFF9E76D4},
		{10, 4, 4, 1, 0xFF9E76D4},
		{3, 6, 1, 1, 0xFF9E76D4},
		{5, 6, 1, 1, 0xFF9E76D4},
		{7, 5, 1, 1, 0xFF9E76D4},
		{9, 5, 1, 1, 0xFF9E76D4},
		{11, 6, 1, 1, 0xFF9E76D4},
		{13, 6, 1, 1, 0xFF9E76D4},
		{6, 11, 4, 1, 0xFF9E76D4},
		{1, 2, 2, 1, 0xFFD4BAFA},
		{12, 1, 2, 1, 0xFFD4BAFA},
		{0, 11, 3, 1, 0xFFD4BAFA},
		{12, 13, 3, 1, 0xFFD4BAFA}};
	private static final int[][] ENCHANT_GLINT = {
		{7, 1, 2, 1, 0xFF3B195E},
		{5, 2, 6, 2, 0xFF3B195E},
		{3, 4, 10, 3, 0xFF3B195E},
		{2, 7, 12, 2, 0xFF3B195E},
		{4, 9, 8, 2, 0xFF3B195E},
		{6, 11, 4, 2, 0xFF3B195E},
		{7, 13, 2, 1, 0xFF3B195E},
		{7, 2, 2, 2, 0xFF9249E8},
		{5, 4, 6, 3, 0xFF9249E8},
		{4, 7, 8, 2, 0xFF9249E8},
		{6, 9, 4, 2, 0xFF9249E8},
		{7, 11, 2, 2, 0xFF9249E8},
		{5, 6, 6, 1, 0xFFEFD4FF},
		{7, 4, 1, 5, 0xFFEFD4FF},
		{11, 1, 1, 3, 0xFFEFD4FF},
		{10, 2, 3, 1, 0xFFEFD4FF}};
	private static final int[][] HACKER = {
		{1, 1, 14, 14, 0xFF123A28},
		{3, 3, 3, 1, 0xFF53F786},
		{3, 7, 3, 1, 0xFF53F786},
		{3, 4, 1, 3, 0xFF53F786},
		{5, 4, 1, 3, 0xFF53F786},
		{10, 2, 1, 5, 0xFF53F786},
		{4, 9, 1, 5, 0xFF53F786},
		{9, 8, 3, 1, 0xFF53F786},
		{9, 12, 3, 1, 0xFF53F786},
		{9, 9, 1, 3, 0xFF53F786},
		{11, 9, 1, 3, 0xFF53F786}};
	private static final int[][] EMPTY = new int[0][];

	public static void draw(class_332 g, String id, int x, int y, int size) {
		// replace removes every "aura:" in the id, not only a leading one.
		int[][] pixels = switch (id.replace("aura:", "")) {
			case "charged_creeper" -> CHARGED_CREEPER;
			case "wither_armor" -> WITHER_ARMOR;
			case "enchant_glint" -> ENCHANT_GLINT;
			case "hacker" -> HACKER;
			default -> EMPTY;
		};
		// Each edge is scaled on its own as coordinate × size / 16 with integer division, so
		// rectangles that touch on the grid still touch. E.g. size 24 with x 1 and width 2 spans x
		// + 1 to x + 4, since 3 × 24 / 16 = 4.5 becomes 4.
		for (int[] p : pixels)
			g.method_25294(x + p[0] * size / 16, y + p[1] * size / 16, x + (p[0] + p[2]) * size / 16, y + (p[1] + p[3]) * size / 16, p[4]);
	}

	private AuraIcons() {
	}
}
