package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never started; it only holds the autoStoreLocales meta-data that AppCompatDelegate reads from
 * its service info.
 */
public final class LocalesMetadataService extends Service {
    public static int initToken;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
