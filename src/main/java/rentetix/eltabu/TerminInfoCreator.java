/*
 * Rebuilds TerminInfo objects through their Parcel constructor and allocates typed arrays, as
 * Android's Parcelable mechanism requires.
 */
package rentetix.eltabu;

import android.os.Parcel;
import android.os.Parcelable;

public class TerminInfoCreator implements Parcelable.Creator<TerminInfo> {
    @Override
    public TerminInfo createFromParcel(Parcel source) {
        return new TerminInfo(source);
    }

    @Override
    public TerminInfo[] newArray(int size) {
        return new TerminInfo[size];
    }
}
