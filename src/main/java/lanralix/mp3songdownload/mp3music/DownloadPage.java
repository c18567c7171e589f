/*
 * Lists the files that FileUtils' getListVideo returns, newest first, in a list view backed by
 * DownloadAdapter, and runs banner and interstitial ads around that list. Every resume runs a
 * LoadAsync task, which shows a progress dialog, builds Mp3VideoFile entries off the UI thread and
 * then installs a fresh adapter. Ads are set up in onCreate only when the device is online and ads
 * are not removed, after the stored consent flags are checked. The back key, the up arrow and the
 * back icon each show a loaded interstitial whose close listener finishes the activity; with none
 * loaded they finish at once.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DownloadPage extends AppCompatActivity {
    /**
     * Replaced on each successful load; it wraps the list built by the latest LoadAsync run.
     */
    private DownloadAdapter adapter;
    InterstitialAd interstitialAd;
    AdRequest interstitial_adRequest;
    private ArrayList<Mp3VideoFile> listItems;
    private ListView lvDownloaded;
    AdView mAdView;
    /**
     * The same object as this activity, handed to the consent dialog.
     */
    private Activity exitActivity;

    LinearLayout linearAdsBanner;
    /**
     * Attached through AdMobAdapter whenever the non-personalized flag is stored; it sets the
     * "npa" key to "1" and the "rdp" key to 1.
     */
    private Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        extras.putInt("rdp", 1);
        return extras;
    }

    /**
     * Connected or connecting counts as online. No active network, or any exception from the
     * lookup, counts as offline.
     */
    private boolean isOnline() {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnectedOrConnecting();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The child-count check keeps a repeat call from stacking a second banner in the same
     * container. Both branches add the view before loading and differ only in whether the request
     * carries the non-personalized extras.
     */
    void addBannnerAds() {
        boolean nonPersonalized = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS");
        linearAdsBanner = findViewById(R.id.linearAds);
        if (isOnline() && linearAdsBanner.getChildCount() <= 0) {
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(Mp3App.ADS_ADMOB_BANNER_ID);
            if (nonPersonalized) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                        .build();
                linearAdsBanner.addView(mAdView);
                mAdView.loadAd(adRequest);

            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                linearAdsBanner.addView(mAdView);
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * The request is built with or without the non-personalized extras, and loading starts at once
     * so the ad may be ready by the time the user leaves.
     */
    private void showNonPersonalizedFullAds(Context context) {
        boolean nonPersonalized = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS");
        if (nonPersonalized) {
            interstitial_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();

        } else {
            interstitial_adRequest = new AdRequest.Builder().build();
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Mp3App.ADS_ADMOB_FULLSCREEN_ID);
        interstitialAd.loadAd(interstitial_adRequest);
        // Closing the ad finishes the activity, so on the exit paths the ad takes the place of
        // their own finish() call.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                finish();
            }
        });
    }
    /**
     * Nothing loads when REMOVE_ADS is set or the device is offline. EEA users get ads only once
     * ADS_CONSENT_SET is stored, and until then the consent dialog runs instead; other users get
     * ads directly.
     */
    private void AdMobConsent()
    {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS") && isOnline()) {
            // Check If UserSpecified Consent Was Set Or Do Consent Process
            if (FastSave.getInstance().getBoolean("EEA_USER")) {
                if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET")) {
                    addBannnerAds();
                    showNonPersonalizedFullAds(this);
                } else {
                    Consent_Dailog.DoConsentProcess(this, exitActivity);
                }
            } else {
                addBannnerAds();
                showNonPersonalizedFullAds(this);
            }
        }
    }
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_download);
        initActionBar();
        exitActivity = this;
        if (isOnline()) {

            try {
                // Exceptions from ad or consent setup are printed and swallowed, so onCreate still
                // wires the back icon and the list.
                AdMobConsent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    finish();
                }
            }
        });
        // Only the view is found here; items load in onPostResume, so the list refreshes each time
        // the page returns.
        lvDownloaded = findViewById(R.id.lv_downloaded);

    }


    private void initActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The up arrow follows the same ad-then-finish rule as the back key, and the item is still
     * passed on to super.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs after every resume, the first included, so files added or deleted elsewhere show up on
     * return.
     */
    public void onPostResume() {
        super.onPostResume();
        initView();
    }

    public void onBackPressed() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }


    private void initView() {
        new LoadAsync().execute();
    }

    /**
     * The result is "OK" only when getListVideo yields an empty array; null means listItems was
     * rebuilt.
     */
    private class LoadAsync extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        private LoadAsync() {
        }


        public void onPreExecute() {
            super.onPreExecute();
            this.dialog = new ProgressDialog(DownloadPage.this);
            this.dialog.setMessage(DownloadPage.this.getString(R.string.loading));
            this.dialog.show();
        }

        public String doInBackground(Void... params) {
            File[] listVideo = FileUtils.getInstance(DownloadPage.this).getListVideo();
            // Newest files first
            Arrays.sort(listVideo, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Explicit comparisons avoid casting a long difference to int, so the sign is
                    // right for any pair. For timestamps 2000 and 1000 this returns -1, putting
                    // the 2000 file first.
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });


            if (listVideo.length > 0) {
                // Each run makes a new list, so the adapter built afterwards does not share the
                // previous run's list.
                listItems = new ArrayList<Mp3VideoFile>();
                for (File file : listVideo) {
                    // Directories are logged and skipped, so a folder adds no row.
                    if (file.isDirectory()) {
                        Log.d("myLog", "Is directory");
                    } else {
                        String name = file.getName();
                        String fileType = FileUtils.getFileType(name);
                        String fileName = FileUtils.getFileName(name);
                        String path = file.getPath();
                        // Each file's duration is read here, on the background thread, before the
                        // entry is added.
                        listItems.add(new Mp3VideoFile(fileName, fileType, path, Mp3VideoControl.getDuration(DownloadPage.this, Uri.fromFile(new File(path))), FileUtils.getFileLastModified(path)));
                    }

                }
            } else {
                return "OK";
            }


            // null tells onPostExecute to build the adapter from listItems.
            return null;
        }

        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed only while still showing.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // "OK" marks an empty listing, which shows a toast and clears the list view's adapter.
            if (result != null) {
                Toast.makeText(DownloadPage.this, "You do not have any video!", Toast.LENGTH_SHORT).show();
                // Files deleted while away leave the screen too.
                lvDownloaded.setAdapter(null);
            } else {
                // A new adapter is made for each load, bound to the list this run built.
                adapter = new DownloadAdapter(DownloadPage.this, listItems);
                lvDownloaded.setAdapter(adapter);
            }


        }
    }


}
