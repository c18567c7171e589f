/*
 * Home screen with two buttons, each starting one other screen: search through MiddleActivity and
 * the downloads list in DownloadPage. This activity is not finished, so going back from either
 * screen returns here.
 */
package lanralix.mp3songdownload.mp3music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import lanralix.mp3songdownload.mp3music.view.MiddleActivity;

/**
 * The home screen that MP3SplashS opens: from here the user reaches the search screen and the
 * downloads list.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both button ids must exist in this layout, or findViewById returns null and the listener
        // calls below throw.
        setContentView(R.layout.activity_start);

        findViewById(R.id.btnStartSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, MiddleActivity.class));
            }
        });

        findViewById(R.id.btnStartDownloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, DownloadPage.class));
            }
        });
    }
}
