/*
 * Screen rectangle for a scrolling list, inset 4 pixels from its panel and clamped to the screen,
 * with helpers for height, hit testing and clipping.
 */
package eu.velredex.client.servermedia;

import net.minecraft.class_332;

public record ListViewport(int left, int top, int right, int bottom) {
	public static final int INSET = 4;

	public static ListViewport inside(int x, int y, int width, int height, int screenWidth, int screenHeight) {
		int l = Math.clamp(x + INSET, 0, Math.max(0, screenWidth));
		int t = Math.clamp(y + INSET, 0, Math.max(0, screenHeight));
		// Right and bottom never fall below left and top, so height is never negative; x 10 and
		// width 300 on a 400 wide screen give left 14 and right 306.
		int r = Math.clamp(x + Math.max(INSET, width - INSET), l, Math.max(l, screenWidth));
		int b = Math.clamp(y + Math.max(INSET, height - INSET), t, Math.max(t, screenHeight));
		return new ListViewport(l, t, r, b);
	}

	public int height() {return this.bottom - this.top;}
	public boolean contains(double x, double y) {return x >= this.left && x < this.right && y >= this.top && y < this.bottom;}
	public void clip(class_332 g) {g.method_44379(this.left, this.top, this.right, this.bottom);}
	public static int contentHeight(int rows) {return Math.max(0, rows * 52 - 4);}
}
