package unnamed;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface InsetsListener {
   /**
    * Returns the insets to use in place of the one given for the view.
    */
   WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets);
}
