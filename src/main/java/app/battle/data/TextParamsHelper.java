/*
 * Thin static wrappers that create and build a PrecomputedText.Params.Builder, which is an API 28
 * class.
 */
package app.battle.data;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParamsHelper {
  public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
    return new PrecomputedText.Params.Builder(paint);
  }
  public static void buildParams(PrecomputedText.Params.Builder builder) {
    builder.build();
  }
}
