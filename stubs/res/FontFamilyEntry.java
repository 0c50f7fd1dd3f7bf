// Stand-in for a parsed font family: its font files with weight and italic flag.
package res;

import java.util.ArrayList;
import java.util.List;

public final class FontFamilyEntry {
    public final List<Font> fonts = new ArrayList<>();

    public static final class Font {
        public final int resId;
        public final int weight;
        public final boolean italic;

        public Font(int resId, int weight, boolean italic) {
            this.resId = resId;
            this.weight = weight;
            this.italic = italic;
        }
    }
}
