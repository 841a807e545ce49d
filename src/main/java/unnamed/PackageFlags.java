package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    /** The flag that lets a PackageManager lookup also find disabled components. */
    public static int matchDisabledFlag() {
        return PackageManager.MATCH_DISABLED_COMPONENTS;
    }
}
