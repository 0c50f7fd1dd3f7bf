/*
 * Stand-in for a font-family XML parser: reads a <font-family> root and its <font> children
 * (font, fontWeight, fontStyle in the android or app namespace). Returns null when the root is
 * not a font-family or it lists no font files.
 */
package parser;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import res.FontFamilyEntry;

public final class FontFamilyParser {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    public static FontFamilyEntry parse(XmlResourceParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) {
            return null;
        }
        // AndroidX returns a provider entry when the family names a font provider authority,
        // package and query; here only child font files count, so a provider-only family gives
        // null, and ttcIndex and variation settings are never read.
        FontFamilyEntry family = new FontFamilyEntry();
        int depth = parser.getDepth();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG || parser.getDepth() != depth + 1
                    || !"font".equals(parser.getName())) {
                continue;
            }
            int resId = attrResource(parser, "font");
            if (resId == 0) {
                continue;
            }
            int weight = attrInt(parser, "fontWeight", 400);
            boolean italic = attrInt(parser, "fontStyle", 0) == 1;
            family.fonts.add(new FontFamilyEntry.Font(resId, weight, italic));
        }
        return family.fonts.isEmpty() ? null : family;
    }

    private static int attrResource(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? id : parser.getAttributeResourceValue(APP_NS, name, 0);
    }

    private static int attrInt(XmlResourceParser parser, String name, int def) {
        if (parser.getAttributeValue(ANDROID_NS, name) != null) {
            return parser.getAttributeIntValue(ANDROID_NS, name, def);
        }
        return parser.getAttributeIntValue(APP_NS, name, def);
    }
}
