package lanralix.mp3songdownload.mp3music;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Base of the app's dialogs: an AppCompat dialog made with the activity that shows it, so it
 * takes that activity's theme and window.
 */
public class DialogCompat extends AppCompatDialog {

    public DialogCompat(Activity activity) {
        super(activity);
    }
}
