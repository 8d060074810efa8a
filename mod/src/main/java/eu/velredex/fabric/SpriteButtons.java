/*
 * Draws sprite icon buttons in the client's own look and returns false for any other button, so
 * those are left undrawn here. After the loading check, it paints the background in the classic
 * theme or the pixel style. It then picks the foreground by label and type. Two fixed labels get a
 * built-in icon, text-and-icon buttons get trimmed text with the sprite on the right, and the rest
 * get the sprite centred.
 */
package eu.velredex.fabric;

import eu.velredex.client.mixin.SpriteButtonAccess;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.SpriteIconButton;

public final class SpriteButtons {
  public static boolean draw(AbstractButton button, GuiGraphicsExtractor g) {
    if (!(button instanceof SpriteIconButton)) return false;
    SpriteButtonAccess sprite = (SpriteButtonAccess) button;
    // A true result from the loading hook ends drawing but still reports the button as handled.
    if (sprite.pixo$loading(g)) return true;

    if (UiTheme.classic())
      UiTheme.button(
          g,
          button.getX(),
          button.getY(),
          button.getWidth(),
          button.getHeight(),
          false,
          button.isHovered(),
          button.active);
    else
      PixelStyle.box(
          g,
          button.getX(),
          button.getY(),
          button.getWidth(),
          button.getHeight(),
          button.isHovered() ? 0xFF513363 : PixelStyle.SURFACE,
          button.isHovered() ? PixelStyle.GOLD : PixelStyle.LINE);
    // Centres the sprite: a 20-wide button with a 16-wide sprite puts it at getX() + 2.
    int x = button.getX() + (button.getWidth() - sprite.pixo$width()) / 2;
    int y = button.getY() + (button.getHeight() - sprite.pixo$height()) / 2;
    String label = button.getMessage().getString();
    if (label.equals("Client Settings") || label.equals("Screenshots")) {
      PixelStyle.icon(
          g,
          label.equals("Screenshots") ? "screenshot" : "settings",
          button.getX() + (button.getWidth() - 16) / 2,
          button.getY() + (button.getHeight() - 16) / 2,
          2,
          UiTheme.classic() ? 0xFF242424 : PixelStyle.GOLD);
    } else if (button instanceof SpriteIconButton.TextAndIcon) {
      // The sprite sits 2 pixels from the right edge, and the text gets the width left after the
      // sprite minus 8 more pixels of margin.
      sprite.pixo$sprite(g, button.getX() + button.getWidth() - sprite.pixo$width() - 2, y);
      PixelStyle.text(
          g,
          TextCache.trim(
              Minecraft.getInstance().font, label, button.getWidth() - sprite.pixo$width() - 8),
          button.getX() + 4,
          button.getY() + (button.getHeight() - 8) / 2 - 1,
          UiTheme.classic()
              ? UiTheme.buttonText(button.isHovered(), button.active)
              : PixelStyle.WHITE);
    } else sprite.pixo$sprite(g, x, y);
    return true;
  }

  private SpriteButtons() {}
}
