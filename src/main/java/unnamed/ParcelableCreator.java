/*
 * Rebuilds ParcelableFlag from a parcel for both creator entry points, passing a null loader when
 * the caller gives none.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable.Creator of ParcelableFlag; the loader is handed on to the saved super state. */
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator<ParcelableFlag> {
    /**
     * The kind argument is not stored; every instance builds ParcelableFlag.
     */
    public ParcelableCreator(int kind) {
    }

    @Override
    public final ParcelableFlag createFromParcel(Parcel parcel, ClassLoader loader) {
        return new ParcelableFlag(parcel, loader);
    }

    @Override
    public final ParcelableFlag createFromParcel(Parcel parcel) {
        return new ParcelableFlag(parcel, null);
    }

    @Override
    public final ParcelableFlag[] newArray(int size) {
        return new ParcelableFlag[size];
    }
}
