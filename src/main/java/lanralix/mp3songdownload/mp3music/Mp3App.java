/*
 * Application subclass that sets up FastSave, Mp4ConnectUtil, Audience Network and the Mobile Ads
 * SDK when the process starts. It also holds static preference keys, ad ids and consent dialog
 * texts that MP3SplashS reads. When online, it listens to the Firebase "data" node and replaces
 * the static ad ids with the values found there. The interstitial id is kept in the default shared
 * preferences under "inter", which MP3SplashS.LoadAd reads.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import androidx.preference.PreferenceManager;

import com.appizona.yehiahd.fastsave.FastSave;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Mp3App extends Application {

    public static final String DOWNLOAD_DIR = "Mp3Downloader";
    public static final int MAX_BOX_SIZE = 134217728; // 134217728 = 128 MB

    /**
     * FastSave keys shared by the splash flow for the remove-ads, non-personalized, consent-set
     * and EEA flags.
     */
    public static final String REMOVE_ADS_KEY = "REMOVE_ADS";
    public static final String SHOW_NON_PERSONALIZE_ADS_KEY = "SHOW_NON_PERSONALIZE_ADS";
    public static final String ADS_CONSENT_SET_KEY = "ADS_CONSENT_SET";
    public static final String EEA_USER_KEY = "EEA_USER";

    /**
     * Key handed to IabHelper when billing is set up in MP3SplashS.
     */
    public static final String Inapp_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAioiuArHuVmADAJBA95sPdkVqlAaEe9n3CjWsMG/KFOn+yiEF4Kx9M+ekrYCWJOe5UPKYu0u/iqwh5FROF8ndrS6QuxJlW8w+ZTlof7ss/A3Us9AEGiPN/QvSwyX0/nzlVkKqwoN83DW5OxHpComdwVZIBceFio5ISI2/npLk4SrEIkwUZc9/ubTrDBa+u9XN84G9pLyu5/R5hqgrNNpTXzPmknJzkAGndoiMnmIsAG7+qE0wwLlhY3iaU9dt68+pX40DlkDnZ1oFRZ7p2DRpbgzJ/pFLzyi69grD5KHijcfU3MwwOS7H2Vgk9HibHeVozXICzv+Xn9LL17POvNTVNwIDAQAB";
    /**
     * Product id bought by the dialog's remove-ads choice.
     */
    public static String remove_ads_sku = "lanralix.mp3songdownload.mp3music";


    /**
     * Passed to MobileAds.initialize in onCreate before any remote value can replace it.
     */
    public static String ADMOB_APP_ID = "ca-app-pub-3940256099942544~1033173712a";
    public static String ADMOB_PUBLISHER_ID = "pub-3940256099942544a";

    public static String ADS_ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111a";
    /**
     * MP3SplashS.LoadAd overwrites this from the "inter" preference or its own default before
     * using it.
     */
    public static String ADS_ADMOB_FULLSCREEN_ID = "ca-app-pub-3940256099942544/1033173712a";
    public static String ADMOB_Native_ID = "ca-app-pub-3940256099942544/2247696110a";


    /**
     * Set by MP3SplashS.setView from the app_name resource.
     */
    public static String appName;
    public static String rate_url = "https://play.google.com/store/apps/details?id=";
    // App privacy policy url
    public static String Consent_Policy_url = "https://policy.example/privacy.html";

    public static final String care_data = "We care about your privacy & data security.We keep this app free by showing ads.";
    public static final String ask_continue_data = "Can we continue to use your data to tailor ads for you?";
    /**
     * Its single %s receives appName in the consent dialog.
     */
    public static final String desc_data = "You can change your choice anytime for %s in the app settings.Our partners collect data and use a unique identifier on your device to show you ads.";

    /**
     * Assigned in onCreate before AdCodeLoader runs, because the Firebase listener writes to it.
     */
    SharedPreferences preferences;

    /**
     * True only for an active network that is connected or connecting; any exception counts as
     * offline.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    public void AdCodeLoader() {

        if (isOnline()) {


            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

            DatabaseReference databaseReference = firebaseDatabase.getReference("data");


            // Reads the ad ids from the Firebase "data" node so they can be changed remotely.
            databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshots) {
                    // Each child overwrites the same static fields, so with two children the
                    // second child's values remain. String.valueOf turns a missing child value
                    // into the text "null".
                    for (DataSnapshot dataSnapshot : snapshots.getChildren()) {
                        ADS_ADMOB_BANNER_ID = String.valueOf(dataSnapshot.child("banner_ad_id").getValue());
                        String inter = String.valueOf(dataSnapshot.child("inter_ad_id").getValue());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("inter", inter);
                        editor.apply();

                        ADMOB_Native_ID = String.valueOf(dataSnapshot.child("native_ad_id").getValue());
                        ADMOB_APP_ID = String.valueOf(dataSnapshot.child("app_id").getValue());
                        ADMOB_PUBLISHER_ID = String.valueOf(dataSnapshot.child("publisher_id").getValue());

                    }


                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // FastSave must be initialized here, before MP3SplashS calls FastSave.getInstance.
        FastSave.init(getApplicationContext());
        Mp4ConnectUtil.init(this);


        //============= for facebook banner ===========//
        AudienceNetworkAds.initialize(Mp3App.this);

        // Uses the built-in ADMOB_APP_ID, because the Firebase read has not started yet.
        MobileAds.initialize(this, ADMOB_APP_ID);

        // Installs an empty VM policy; the builder is changed only after the policy is built.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
        // Loaded before AdCodeLoader so the data listener has preferences to write to.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AdCodeLoader();
    }
}
