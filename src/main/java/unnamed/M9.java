package unnamed;

import android.view.View;
import android.widget.AutoCompleteTextView;

/** The dropdown end icon delegate: h is its dropdown, d the end icon view. */
public class M9 {
    public AutoCompleteTextView h;
    public View d;
}
