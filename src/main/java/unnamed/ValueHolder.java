package unnamed;

import android.os.Parcelable;

/** A Parcelable that carries one value. */
public interface ValueHolder extends Parcelable {
}
