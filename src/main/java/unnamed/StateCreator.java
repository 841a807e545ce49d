package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable.Creator of ViewSavedState; the loader is handed on to the saved super state. */
public final class StateCreator implements Parcelable.ClassLoaderCreator<ViewSavedState> {
    public StateCreator(int kind) {
    }

    @Override
    public final ViewSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
        return new ViewSavedState(parcel, loader);
    }

    @Override
    public final ViewSavedState createFromParcel(Parcel parcel) {
        return new ViewSavedState(parcel, null);
    }

    @Override
    public final ViewSavedState[] newArray(int size) {
        return new ViewSavedState[size];
    }
}
