/*
 * Shared helpers; formatArea writes an area in square metres as text.
 */
package util;

import java.util.Locale;

public abstract class ParcelUtils {
  /**
   * Areas under 0.1 km² are shown in whole m², larger ones in km² with two decimals; NaN (no area)
   * shows as a dash.
   */
  public static String formatArea(double squareMeters) {
    if (Double.isNaN(squareMeters)) return "–";
    if (squareMeters < 100_000) return String.format(Locale.ROOT, "%.0f m²", squareMeters);
    return String.format(Locale.ROOT, "%.2f km²", squareMeters / 1_000_000);
  }
}
