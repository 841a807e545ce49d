package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable.Creator shared by two classes; kind 0 makes an ActivityResult, any other a ParcelableLong. */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return kind == 0 ? new ActivityResult(parcel) : new ParcelableLong(parcel.readLong());
    }

    @Override
    public final Object[] newArray(int size) {
        return kind == 0 ? new ActivityResult[size] : new ParcelableLong[size];
    }
}
