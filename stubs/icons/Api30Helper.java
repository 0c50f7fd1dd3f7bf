// Stand-in for API 30 icon calls: adaptive bitmap icons from a content uri.
package icons;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class Api30Helper {
    public static Icon createWithAdaptiveBitmapContentUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
