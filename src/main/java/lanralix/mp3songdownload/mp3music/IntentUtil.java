package lanralix.mp3songdownload.mp3music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

public class IntentUtil {

    /**
     * Opens the store page of a package, in the store app when one is installed, otherwise on the
     * store's web site.
     */
    public static void intentGooglePlay(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets file:// URIs be handed to other apps (API 24 and later would otherwise throw
     * FileUriExposedException).
     */
    public static void disableDeathOnFileExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
