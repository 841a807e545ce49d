/*
 * Parcelable holder of a single long that writes only that long to a parcel and compares by value;
 * its CREATOR is a shared ParcelCreator instance.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ParcelableLong implements ValueHolder {
    public static final Parcelable.Creator<ParcelableLong> CREATOR = new ParcelCreator(14);
    public final long value;

    public ParcelableLong(long j) {
        this.value = j;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParcelableLong)) {
            return false;
        }
        return this.value == ((ParcelableLong) obj).value;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Arrays.hashCode over one boxed long gives 31 plus Long.hashCode(value); for a value of 5
        // that is 31 + 5 = 36.
        return Arrays.hashCode(new Object[]{Long.valueOf(this.value)});
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int i) {
        dest.writeLong(this.value);
    }
}
