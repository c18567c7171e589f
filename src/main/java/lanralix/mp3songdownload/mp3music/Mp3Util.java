/*
 * Checks and requests the two storage permissions from one shared array, so the check and the
 * request always cover the same pair.
 */
package lanralix.mp3songdownload.mp3music;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Mp3Util {

    private static final String[] RW_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Whether both storage permissions are granted.
     */
    public static boolean hasRWPermissions(Context context) {
        // Stops at the first permission not granted, so one missing permission is enough to return
        // false.
        for (String permission : RW_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Asks for both storage permissions; the answer reaches the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestRWPermissions(Activity activity, int requestCode) {
        // Written out in full because this package has its own ActivityCompat class, which would
        // otherwise be the one meant.
        androidx.core.app.ActivityCompat.requestPermissions(activity, RW_PERMISSIONS, requestCode);
    }
}
