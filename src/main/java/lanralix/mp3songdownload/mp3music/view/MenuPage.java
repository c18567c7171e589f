package lanralix.mp3songdownload.mp3music.view;

import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import lanralix.mp3songdownload.mp3music.R;

/**
 * The settings screen: dark mode, download folder, download format and whether downloads open in
 * the internal player. The values go to the default shared preferences that the app reads.
 */
public class MenuPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // The folder's default depends on the device, so it is set here rather than in XML.
            final EditTextPreference downloadDir = findPreference(getString(R.string.pref_key_download_dir));
            if (downloadDir != null && downloadDir.getText() == null)
                downloadDir.setText(Environment.getExternalStorageDirectory() + File.separator + "Mp3Downloader");
        }
    }
}
