package unnamed;

import android.view.View;

public interface InsetsListener {
   /**
    * Returns the WindowAnimation to use in place of the one given for the view.
    */
   WindowAnimation onApplyInsets(View view, WindowAnimation insets);
}
