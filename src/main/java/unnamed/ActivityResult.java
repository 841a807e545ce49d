/*
 * Holds an activity result code and an optional Intent as a Parcelable. The parcel layout is the
 * int result code, then an int flag (1 if an Intent follows, 0 if not), then the Intent. The
 * Parcel constructor reads the fields back in that same order.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
	public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(0);
	public final int resultCode;
	public final Intent data;

	public ActivityResult(final Intent data, final int resultCode) {
		this.resultCode = resultCode;
		this.data = data;
	}

	public ActivityResult(final Parcel parcel) {
		this.resultCode = parcel.readInt();
		// A flag of 0 restores data as null, matching what writeToParcel writes for a missing
		// Intent.
		this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
		// -1 prints as RESULT_OK and 0 as RESULT_CANCELED; any other code prints as its number, so
		// 5 prints "5".
		sb.append(
			this.resultCode != -1
			? (this.resultCode != 0 ? String.valueOf(this.resultCode) : "RESULT_CANCELED")
			: "RESULT_OK"
		);
		sb.append(", data=");
		sb.append(this.data);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public final void writeToParcel(final Parcel parcel, final int n) {
		parcel.writeInt(this.resultCode);
		Intent intent = this.data;
		parcel.writeInt((intent == null) ? 0 : 1);
		if (intent != null) {
			intent.writeToParcel(parcel, n);
		}
	}
}
