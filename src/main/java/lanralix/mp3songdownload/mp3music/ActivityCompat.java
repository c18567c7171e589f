package lanralix.mp3songdownload.mp3music;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity whose UI work from other threads goes through
 * runOnUiThreadCompat.
 */
public class ActivityCompat extends AppCompatActivity {

    /**
     * Runs the action now when called on the main thread, otherwise posts it there.
     */
    public void runOnUiThreadCompat(Runnable action) {
        runOnUiThread(action);
    }
}
