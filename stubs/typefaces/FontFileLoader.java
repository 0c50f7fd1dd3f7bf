// Stand-in for a typeface-compat implementation: loads a font resource by copying it to a temp file.
package typefaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the font resource to a cache temp file, builds a styled typeface from it, deletes the
 * file, and gives null on failure.
 */
public final class FontFileLoader {
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File tmp = null;
        try {
            tmp = File.createTempFile(".font", null, context.getCacheDir());
            try (InputStream in = resources.openRawResource(id); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            Typeface typeface = Typeface.createFromFile(tmp);
            return style == Typeface.NORMAL ? typeface : Typeface.create(typeface, style);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
