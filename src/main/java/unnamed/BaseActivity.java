package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the chat and call screens. */
public class BaseActivity extends AppCompatActivity {
}
