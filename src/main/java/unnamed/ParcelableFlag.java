/*
 * Saved view state that adds one boolean after the superclass state, written as the int 1 or 0.
 * The Parcel constructor reads it back in the same order and treats any value other than 1 as
 * false; the Parcelable constructor leaves it false.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class ParcelableFlag extends AbsSavedState {
    public static final Parcelable.Creator<ParcelableFlag> CREATOR = new ParcelableCreator(6);
    public boolean enabled;

    public ParcelableFlag(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        if (loader == null) {
            ParcelableFlag.class.getClassLoader();
        }
        this.enabled = parcel.readInt() == 1;
    }

    public ParcelableFlag(Parcelable parcelable) {
        super(parcelable);
    }

    @Override // androidx.customview.view.AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);
        out.writeInt(this.enabled ? 1 : 0);
    }
}
