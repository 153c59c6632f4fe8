package de.melnetra.gui;

import de.melnetra.MelneTra;
import de.melnetra.util.ColorUtil;

/**
 * Central color palette for the interface. The accent color is read live from the settings. All
 * colors are 0xAARRGGBB.
 */
public final class Theme {

  private Theme() {
  }

  // Surface shades
  public static final int BACKGROUND = 0xFF0B0B0E;
  public static final int PANEL = 0xFF121216;
  public static final int SIDEBAR = 0xFF0E0E12;
  public static final int CARD = 0xFF1A1A20;
  public static final int CARD_HOVER = 0xFF222229;

  public static final int ELEMENT = 0xFF26262E;
  public static final int ELEMENT_HOVER = 0xFF30303A;
  public static final int BORDER = 0xFF2A2A33;

  // Text
  public static final int TEXT = 0xFFEDEDF2;
  public static final int TEXT_SECONDARY = 0xFFA0A0AC;
  public static final int TEXT_DIM = 0xFF6C6C78;

  // Status
  public static final int SUCCESS = 0xFF34D399;
  public static final int WARNING = 0xFFFBBF24;
  public static final int ERROR = 0xFFF87171;

  // Corner radii
  public static final int RADIUS = 6;
  public static final int RADIUS_SMALL = 4;

  /** Active accent color from the settings, or the default when no client exists. */
  public static int accent() {
    MelneTra client = MelneTra.getOrNull();
    // The fallback keeps colours available before the client exists or after it is gone.
    return client == null ? 0xFF8B5CF6 : client.settings().accent();
  }

  public static int accent(int alpha) {
    return ColorUtil.withAlpha(accent(), alpha);
  }

  /**
   * Applies the "Background opacity" setting to a panel/surface color. Opacity is the visible
   * (not see-through) part, so 85 = the world slightly shows through, 0 = fully transparent,
   * 100 = solid.
   */
  public static int panel(int color) {
    MelneTra client = MelneTra.getOrNull();
    double opacity = client == null ? 85 : client.settings().backgroundOpacity.getDouble();
    // Percent becomes an alpha byte: 85 gives round(216.75) = 217 and 100 gives 255. The existing
    // alpha of color is replaced.
    return ColorUtil.withAlpha(color, (int) Math.round(255 * opacity / 100.0));
  }
}
