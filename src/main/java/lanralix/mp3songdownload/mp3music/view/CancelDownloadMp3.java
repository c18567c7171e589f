/*
 * Confirmation screen whose only UI is a dialog; it sets no layout of its own. It reads the file
 * name and download id from its Intent. The answer decides whether the service gets a cancel
 * request, and the activity ends together with the dialog.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.download.Mp3DownloadService;

/**
 * Opened from a download's progress notification (extras cd_filename and cd_download_key). It asks
 * whether to cancel that download; yes sends ACTION_CANCEL_DOWNLOAD with its id to
 * Mp3DownloadService. Either answer closes the screen.
 */
public class CancelDownloadMp3 extends AppCompatActivity {

    /**
     * Extra keys the starting Intent must use for the name shown as the title and for the id
     * passed on to the service.
     */
    public static final String CD_FILENAME = "cd_filename";
    public static final String CD_DOWNLOAD_KEY = "cd_download_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String filename = getIntent().getStringExtra(CD_FILENAME);
        // A missing extra gives 0, and a yes then asks the service to cancel download id 0.
        final int downloadId = getIntent().getIntExtra(CD_DOWNLOAD_KEY, 0);

        new AlertDialog.Builder(this)
                .setTitle(filename)
                .setMessage(R.string.cancel_download_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), Mp3DownloadService.class);
                        intent.putExtra(Mp3DownloadService.DS_ACTION, Mp3DownloadService.ACTION_CANCEL_DOWNLOAD);
                        intent.putExtra(Mp3DownloadService.DS_DOWNLOAD_ID, downloadId);
                        startService(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
