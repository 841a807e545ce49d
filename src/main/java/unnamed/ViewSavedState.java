/*
 * Saves a view's position and expanded flag in a Parcel after the parent's state; writeToParcel
 * and the Parcel constructor must handle the fields in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class ViewSavedState extends AbsSavedState {
   public static final Parcelable.Creator<ViewSavedState> CREATOR = new StateCreator(0);
   public int position;
   public boolean expanded;

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.position);
      // The boolean is written as the int 1 or 0, and the reading constructor turns it back with
      // != 0.
      parcel.writeInt(this.expanded ? 1 : 0);
   }

   public ViewSavedState(Parcel source, ClassLoader loader) {
      super(source, loader);
      this.position = source.readInt();
      this.expanded = source.readInt() != 0;
   }

   public ViewSavedState(Parcelable superState) {
      super(superState);
   }
}
