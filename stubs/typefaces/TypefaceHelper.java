/*
 * Stand-in for a typeface-compat helper: a small typeface cache keyed by resource and style,
 * family loading (picks the font closest to the requested style) and the font-file loader.
 */
package typefaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import app.battle.data.SessionSyncTask;
import app.model.RunState;
import collection.LimitedCache;
import res.FontFamilyEntry;

/**
 * Picks the family font nearest the requested weight and italics, loads it through the shared
 * loader, caches it by resource and style, then posts success to the callback on the main looper;
 * failure is reported at once.
 */
public final class TypefaceHelper {
    public static final LimitedCache cache = new LimitedCache(16);
    public static final FontFileLoader impl = new FontFileLoader();

    public static String createCacheKey(Resources resources, int id, String path, int cookie, int style) {
        return resources.getResourcePackageName(id) + '-' + path + '-' + cookie + '-' + id + '-' + style;
    }

    public static Typeface createFromFamily(Context context, FontFamilyEntry family, Resources resources, int id,
                                            String path, int cookie, int style, RunState callback) {
        int wantWeight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean wantItalic = (style & Typeface.ITALIC) != 0;
        FontFamilyEntry.Font best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontFamilyEntry.Font font : family.fonts) {
            int score = Math.abs(font.weight - wantWeight) + (font.italic == wantItalic ? 0 : 1000);
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        Typeface typeface = null;
        if (best != null) {
            android.util.TypedValue value = new android.util.TypedValue();
            resources.getValue(best.resId, value, true);
            String file = value.string == null ? null : value.string.toString();
            typeface = impl.createFromResourcesFontFile(context, resources, best.resId, file, style);
        }
        if (typeface == null) {
            callback.onFontLoadFailed();
            return null;
        }
        cache.put(createCacheKey(resources, id, path, cookie, style), typeface);
        new Handler(Looper.getMainLooper()).post(new SessionSyncTask(callback, typeface, 3));
        return typeface;
    }
}
