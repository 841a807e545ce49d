package unnamed;

import android.view.View;
import android.widget.AutoCompleteTextView;

/** The dropdown end icon delegate of a text field: its dropdown and the end icon view. */
public class DropdownMenuEndIconDelegate {
    public AutoCompleteTextView autoCompleteTextView;
    public View endIconView;
}
