package unnamed;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;

public abstract class PermissionCompat extends ContextCompat {

    /**
     * Requests permissions to be granted to this application.
     * <p>
     * Below SDK 33, if every requested permission is {@code POST_NOTIFICATIONS},
     * no request is made.
     * </p>
     * @param activity The target activity.
     * @param permissions The requested permissions. Must not contain {@code null} or empty values.
     * @param requestCode A request code, used in the result callback to identify the request.
     */
    public static void requestPermissions(final Activity activity,
                                          final String[] permissions, final int requestCode) {
        // Reject empty entries and, below SDK 33, collect the indices of POST_NOTIFICATIONS
        HashSet paramSet = new HashSet<Integer>();
        // A null or empty entry throws before anything is requested.
        for (int i = 0; i < permissions.length; i++) {
            if (TextUtils.isEmpty(permissions[i])) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
            }
            // Below SDK 33, POST_NOTIFICATIONS entries are collected here so they can be left out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                paramSet.add(i);
            }
        }
        int size = paramSet.size();
        // For example, [CAMERA, POST_NOTIFICATIONS] below SDK 33 gives size 1 and a one-slot array
        // holding CAMERA.
        String[] permArray = size > 0 ? new String[permissions.length - size] : permissions;
        if (size > 0) {
            if (size == permissions.length) {
                // Every entry was POST_NOTIFICATIONS, so nothing is requested and no requester is
                // called.
                return;
            }
            for (int i2 = 0, j = 0; i2 < permissions.length; i2++) {
                if (!paramSet.contains(i2)) {
                    permArray[j] = permissions[i2];
                    j++;
                }
            }
        }
        if (activity instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
            ((ActivityCompat.RequestPermissionsRequestCodeValidator) activity).getClass();
        }
        activity.requestPermissions(permArray, requestCode);

    }

}
