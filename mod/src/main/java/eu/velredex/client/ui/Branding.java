/*
 * Fixed title sizes; wordmarkHeight keeps the 283 by 75 ratio, so width 141 gives 37.
 */
package eu.velredex.client.ui;

public final class Branding {
  public static final int TITLE_WIDTH = 88;
  public static final int TITLE_Y_OFFSET = -84;
  public static final int ICON_SIZE = 70;
  public static final int WORDMARK_WIDTH = 283;
  public static final int WORDMARK_HEIGHT = 75;

  public static int wordmarkHeight(int width) {
    return Math.round(width * (float) WORDMARK_HEIGHT / WORDMARK_WIDTH);
  }

  private Branding() {}
}
