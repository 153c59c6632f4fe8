package de.melnetra.gui;

import com.mojang.blaze3d.platform.NativeImage;

import de.melnetra.MelneTra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * An atlas of white shapes for smooth UI geometry, laid out statically in one dynamic texture: a
 * solid texel block, a soft radial gradient, and supersampled antialiased filled circles and
 * rings for every radius up to MAX_RADIUS.
 */
public final class Shapes {
  /** Largest rasterized radius. */
  public static final int MAX_RADIUS = 24;
  /** Rasterization density above the displayed radius. */
  public static final int SUPERSAMPLE = 4;

  public static final int WIDTH = 2048;
  public static final int HEIGHT = 1024;
  /** Resolution of the soft radial gradient (texels). */
  public static final int SOFT_SIZE = 128;

  public static final Identifier ID = MelneTra.id("shapes");

  // Atlas positions in texels.
  static final int SOLID_U = 1;
  static final int SOLID_V = 1;
  static final int SOFT_U = 4;
  static final int SOFT_V = 0;
  static final int[] CIRCLE_U = new int[MAX_RADIUS + 1];
  static final int[] CIRCLE_V = new int[MAX_RADIUS + 1];
  static final int[] RING_U = new int[MAX_RADIUS + 1];
  static final int[] RING_V = new int[MAX_RADIUS + 1];

  static {
    // Packed below the gradient, shelf by shelf: all circles first, then all rings
    int x = 0;
    // Shapes start two texels below the gradient square, leaving a gap so sampling never bleeds
    // across.
    int y = SOFT_V + SOFT_SIZE + 2;
    int shelf = 0;
    for (int pass = 0; pass < 2; pass++) {
      for (int r = 1; r <= MAX_RADIUS; r++) {
        // Each shape's side is the diameter times SUPERSAMPLE; for example r = 24 gives 192
        // texels.
        int d = 2 * r * SUPERSAMPLE;
        if (x + d > WIDTH) {
          x = 0;
          y += shelf + 2;
          shelf = 0;
        }
        if (pass == 0) {
          CIRCLE_U[r] = x;
          CIRCLE_V[r] = y;
        } else {
          RING_U[r] = x;
          RING_V[r] = y;
        }
        // A two-texel gutter between shapes keeps linear filtering from blending in a neighbour.
        x += d + 2;
        shelf = Math.max(shelf, d);
      }
    }
    // Checked once at class load, so raising MAX_RADIUS or SUPERSAMPLE too far fails early rather
    // than drawing off the image.
    if (y + shelf > HEIGHT) throw new IllegalStateException("Shape atlas too small");
  }

  private Shapes() {}

  private static boolean created = false;

  /** Creates the atlas texture once. */
  static void ensureCreated() {
    if (created) return;
    // The flag is set before the texture is built, so a failure in the rest of this method isn't
    // retried.
    created = true;
    NativeImage image = new NativeImage(WIDTH, HEIGHT, true);

    // Solid white block around the solid texel
    for (int i = 0; i < 4; i++) {
      // A 4x4 white block around the solid texel lets filtered sampling at that texel stay fully
      // opaque.
      for (int j = 0; j < 4; j++) image.setPixel(SOLID_U - 1 + i, SOLID_V - 1 + j, 0xFFFFFFFF);
    }

    // Soft radial falloff from the center to the edge of the gradient square
    float c = SOFT_SIZE / 2f;
    for (int py = 0; py < SOFT_SIZE; py++) {
      for (int px = 0; px < SOFT_SIZE; px++) {
        double d = Math.hypot(px + 0.5 - c, py + 0.5 - c) / c;
        // A smoothstep-like falloff: alpha is 1 at the centre, 0.5 at half radius and 0 at the
        // edge, with zero slope at the edge.
        double a = d >= 1 ? 0 : (1 - d) * (1 - d) * (1 + 2 * d);
        image.setPixel(SOFT_U + px, SOFT_V + py, argbWhite(a));
      }
    }

    // Filled circles and rings (SUPERSAMPLE texels wide) for every radius, supersampled and
    // antialiased
    for (int r = 1; r <= MAX_RADIUS; r++) {
      int d = 2 * r * SUPERSAMPLE;
      double radius = d / 2.0;
      for (int py = 0; py < d; py++) {
        for (int px = 0; px < d; px++) {
          double dist = Math.hypot(px + 0.5 - radius, py + 0.5 - radius);
          double outer = clamp(radius - dist + 0.5);
          // The ring alpha is the product of coverage inside the outer edge and outside a circle
          // SUPERSAMPLE texels smaller, giving an antialiased band one displayed pixel wide.
          double inner = clamp(dist - (radius - SUPERSAMPLE) + 0.5);
          image.setPixel(CIRCLE_U[r] + px, CIRCLE_V[r] + py, argbWhite(outer));
          image.setPixel(RING_U[r] + px, RING_V[r] + py, argbWhite(outer * inner));
        }
      }
    }

    Minecraft mc = Minecraft.getInstance();
    mc.getTextureManager().register(ID, new DynamicTexture(() -> "melnetra shapes", image));
  }

  private static double clamp(double v) {
    return v < 0 ? 0 : (v > 1 ? 1 : v);
  }

  private static int argbWhite(double alpha) {
    // Alpha goes into the top byte over white RGB; clamping first keeps the shift within 0 to 255.
    return ((int) Math.round(clamp(alpha) * 255) << 24) | 0xFFFFFF;
  }
}
