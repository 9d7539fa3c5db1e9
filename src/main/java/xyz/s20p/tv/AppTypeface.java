/*
 * Lazily loads regular and bold Arial from the app's assets into static fields on the first call,
 * then returns the bold face whenever the requested style includes the bold bit.
 */
package xyz.s20p.tv;

import android.content.Context;
import android.graphics.Typeface;

final class AppTypeface {
  private static Typeface regular;
  private static Typeface bold;

  static synchronized Typeface arial(Context context, int style) {
    if (regular == null) {
      regular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/arial.ttf");
    }
    if (bold == null) {
      bold = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/arial-bold.ttf");
    }
    return (style & Typeface.BOLD) != 0 ? bold : regular;
  }
}
