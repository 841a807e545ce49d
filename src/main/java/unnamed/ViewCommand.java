package unnamed;

import android.view.View;

/** What an accessibility action does to its view; true when it was handled. */
public interface ViewCommand {
    boolean perform(View view);
}
