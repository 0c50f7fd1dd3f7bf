// Stand-in for a saved view state holding one int: the superclass reads the parent state first.
package savedstate;

import android.os.Parcel;
import android.view.AbsSavedState;

public class ParcelableIntHolder extends AbsSavedState {
    public int value;

    public ParcelableIntHolder(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(value);
    }
}
