/*
 * Splash screen that decides whether an interstitial ad is shown before StartActivity opens. On
 * creation it starts in-app billing setup and reads stored FastSave flags and connectivity. From
 * these it either asks the consent SDK for the user's status, goes on with ads, or goes on without
 * ads. Consent answers, dialog choices and purchase results are written back as FastSave flags,
 * which LoadAd later reads. Ad_Show is shared by the delayed timers and the ad listener, so
 * whichever of them acts first while it is true opens StartActivity and the rest do nothing.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import lanralix.mp3songdownload.mp3music.inapppurchase.IabHelper;
import lanralix.mp3songdownload.mp3music.inapppurchase.IabResult;
import lanralix.mp3songdownload.mp3music.inapppurchase.Purchase;

public class MP3SplashS extends Activity {
    /**
     * Prefix used for every Log.e call in this activity.
     */
    String TAG = "MP3SplashS :";

    /**
     * Created in setView; used by InappProductProcess and onActivityResult, which returns early
     * while it is still null.
     */
    private IabHelper buyHelper;
    /**
     * Request code handed to launchPurchaseFlow; the matching activity result is forwarded to
     * buyHelper in onActivityResult.
     */
    protected static final int BUY_REQUEST_CODE = 10001;

    private InterstitialAd interstitialAd;
    AdRequest interstitial_adRequest;
    /**
     * Set true by LoadAd and cleared by the first navigation, so the fallback timers and
     * onAdLoaded each check it and only one of them opens StartActivity.
     */
    boolean Ad_Show = false;
    /**
     * Default shared preferences, read in LoadAd for the "inter" ad unit id that Mp3App stores.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flag are requested before super.onCreate and
        // setContentView, because window features must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setView();
    }


    /**
     * Stores the app name for the consent dialog, starts billing setup, then branches. For
     * example, with REMOVE_ADS false, online and no stored consent, it calls DoConsentProcess;
     * offline, it goes straight to ContinueAdsProcess without asking for consent.
     */
    private void setView() {
        Mp3App.appName = getApplicationContext().getString(R.string.app_name);
        buyHelper = new IabHelper(MP3SplashS.this, Mp3App.Inapp_PublicKey);
        // Setup runs asynchronously and its result is only logged; the splash flow below does not
        // wait for it.
        buyHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "In-MyApp setup Failed: " + result);
                } else {
                    Log.e(TAG, "In-app setup OK");
                }
            }
        });

        if (!FastSave.getInstance().getBoolean(Mp3App.REMOVE_ADS_KEY)) {
            if (Consent_Dailog.isOnline(MP3SplashS.this)) {
                if (FastSave.getInstance().getBoolean(Mp3App.ADS_CONSENT_SET_KEY)) {
                    ContinueAdsProcess();
                } else {
                    DoConsentProcess();
                }
            } else {
                ContinueAdsProcess();
            }
        } else {
            ContinueWithoutAdsProcess();
        }

    }


    /**
     * Asks the consent SDK for this publisher's status. EEA or unknown-location users with a
     * stored personalized or non-personalized status get their flags saved and continue with ads;
     * an UNKNOWN status shows the dialog. Non-EEA users continue with ads without
     * ADS_CONSENT_SET_KEY being saved, so this request is made again on every online launch.
     */
    private void DoConsentProcess() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {Mp3App.ADMOB_PUBLISHER_ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(MP3SplashS.this);
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Log.e(TAG, "User is from EEA!");
                    // EEA_USER_KEY is only written here and is not read in this activity.
                    FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, true);
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        Log.e("Consent Status :", "User approve PERSONALIZED Ads!");
                        ConsentInformation.getInstance(MP3SplashS.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                        FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, false);
                        FastSave.getInstance().saveBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY, false);
                        FastSave.getInstance().saveBoolean(Mp3App.ADS_CONSENT_SET_KEY, true);
                        ContinueAdsProcess();
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        Log.e(TAG, "User approve NON_PERSONALIZED Ads!");
                        ConsentInformation.getInstance(MP3SplashS.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                        FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, false);
                        FastSave.getInstance().saveBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY, true);
                        FastSave.getInstance().saveBoolean(Mp3App.ADS_CONSENT_SET_KEY, true);
                        ContinueAdsProcess();
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        Log.e(TAG, "User has neither granted nor declined consent!");
                        // Not cancelable, so the user must pick one of the dialog's buttons to
                        // leave it.
                        ShowAdMobConsentDialog(false);
                    }
                } else {
                    Log.e(TAG, "User is not from EEA!");
                    FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, false);
                    ContinueAdsProcess();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e("Consent Status :", "Status Failed :" + errorDescription);
                if (!FastSave.getInstance().getBoolean(Mp3App.REMOVE_ADS_KEY)) {
                    ContinueAdsProcess();
                } else {
                    ContinueWithoutAdsProcess();
                }
            }
        });
    }


    /**
     * Builds the consent dialog from the layout; iscancel controls whether back or an outside tap
     * can dismiss it.
     */
    public void ShowAdMobConsentDialog(boolean iscancel) {
        final Dialog eu_consent_dialog = new Dialog(MP3SplashS.this, R.style.TransparentBackground);
        eu_consent_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        eu_consent_dialog.setContentView(R.layout.consent);
        eu_consent_dialog.setCancelable(iscancel);

        TextView txt_appname = eu_consent_dialog.findViewById(R.id.eudialog_txt_appname);
        TextView txt_care = eu_consent_dialog.findViewById(R.id.eudialog_txt_care);
        TextView txt_askcontinue = eu_consent_dialog.findViewById(R.id.eudialog_txt_askcontinue);
        TextView txt_desc = eu_consent_dialog.findViewById(R.id.eudialog_txt_desc);
        TextView txt_link = eu_consent_dialog.findViewById(R.id.eudialog_lbl_learnmore);
        RelativeLayout rel_continue = eu_consent_dialog.findViewById(R.id.eudialog_rel_continue);
        RelativeLayout rel_irrelevant = eu_consent_dialog.findViewById(R.id.eudialog_rel_irrelevant);
        RelativeLayout rel_removeads = eu_consent_dialog.findViewById(R.id.eudialog_rel_removeads);
        RelativeLayout rel_exit = eu_consent_dialog.findViewById(R.id.eudialog_rel_exit);

        txt_appname.setText(Mp3App.appName);
        txt_care.setText(Mp3App.care_data);
        txt_askcontinue.setText(Mp3App.ask_continue_data);
        // desc_data has a single %s, filled with the app name.
        txt_desc.setText(String.format(Mp3App.desc_data, Mp3App.appName));

        // Continue saves the same flags as a stored PERSONALIZED status and then loads ads.
        rel_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eu_consent_dialog.cancel();
                String desc = getString(R.string.thank_you);
                Consent_Dailog.ShowSuccessToast(MP3SplashS.this, desc);
                ConsentInformation.getInstance(MP3SplashS.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, false);
                FastSave.getInstance().saveBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY, false);
                FastSave.getInstance().saveBoolean(Mp3App.ADS_CONSENT_SET_KEY, true);

                ContinueAdsProcess();

            }
        });

        // The second choice mirrors the NON_PERSONALIZED branch, so LoadAd will add the
        // non-personalized extras.
        rel_irrelevant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eu_consent_dialog.cancel();
                String desc = getString(R.string.thank_you);
                Consent_Dailog.ShowSuccessToast(MP3SplashS.this, desc);

                ConsentInformation.getInstance(MP3SplashS.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, false);
                FastSave.getInstance().saveBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY, true);
                FastSave.getInstance().saveBoolean(Mp3App.ADS_CONSENT_SET_KEY, true);

                ContinueAdsProcess();

            }
        });

        // The dialog closes before the purchase flow starts; the flow's result then decides
        // whether the app continues or exits.
        rel_removeads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eu_consent_dialog.cancel();
                InappProductProcess(Mp3App.remove_ads_sku);
            }
        });

        rel_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eu_consent_dialog.cancel();
                ExitApp();
            }
        });

        // Opens the policy URL in a browser while the dialog stays open behind it.
        txt_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Mp3App.Consent_Policy_url));
                startActivity(browserIntent);
            }
        });

        eu_consent_dialog.show();
    }


    /**
     * Starts the purchase of the given product with an empty developer payload. Success or
     * response 7 stores REMOVE_ADS as true and continues without ads; any other failure exits the
     * app.
     */
    private void InappProductProcess(String productId) {
        String pay_load = "";
        buyHelper.launchPurchaseFlow(this, productId, BUY_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        try {
                            if (result.isSuccess()) {
                                String desc = "Ads removed successfully!";
                                Consent_Dailog.ShowSuccessToast(MP3SplashS.this, desc);

                                FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, true);
                                ContinueWithoutAdsProcess();

                            } else if (result.getResponse() == 7) {
                                // 7: item already owned
                                String desc = "Item already purchased.";
                                Consent_Dailog.ShowSuccessToast(MP3SplashS.this, desc);
                                FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, true);
                                ContinueWithoutAdsProcess();

                            } else if (result.isFailure()) {
                                Log.e(TAG, "In-MyApp purchase failed!");
                                ExitApp();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, pay_load);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (buyHelper == null)
            return;

        if (!buyHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The 3-second timer is posted before LoadAd sets Ad_Show, but it only runs after LoadAd
     * returns. For example, if the ad loads at 1.2 s, onAdLoaded clears Ad_Show and the timer does
     * nothing at 3 s; if no ad has loaded by 3 s, the timer opens StartActivity.
     */
    private void ContinueAdsProcess() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Ad_Show) {
                    HomeScreen();

                }
            }
        }, 3000);
        LoadAd();

    }


    /**
     * Without ads the splash simply stays for 3 seconds before opening StartActivity.
     */
    private void ContinueWithoutAdsProcess() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeScreen();
            }
        }, 3000);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Takes the interstitial unit id from the "inter" preference or the built-in default, builds
     * the request and starts loading. The listener below decides between showing the ad and the
     * timed fallbacks.
     */
    private void LoadAd() {

        Mp3App.ADS_ADMOB_FULLSCREEN_ID = preferences.getString("inter", "ca-app-pub-3940256099942544/1033712a");

        final Bundle extra = new Bundle();
        // These extras are attached only when SHOW_NON_PERSONALIZE_ADS_KEY is true; otherwise a
        // plain request is built.
        extra.putString("npa", "1");
        extra.putInt("rdp", 1);
        if (FastSave.getInstance().getBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY)) {
            interstitial_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extra)
                    .build();
        } else {
            interstitial_adRequest = new AdRequest.Builder().build();
        }

        interstitialAd = new InterstitialAd(MP3SplashS.this);
        interstitialAd.setAdUnitId(Mp3App.ADS_ADMOB_FULLSCREEN_ID);
        interstitialAd.loadAd(interstitial_adRequest);
        // Arms the Ad_Show check for onAdLoaded and for both delayed fallbacks.
        Ad_Show = true;
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd != null) {
                    // Opens StartActivity and finishes the splash before showing the ad, so the
                    // home screen is beneath it when the ad closes.
                    if (interstitialAd.isLoaded() && Ad_Show) {
                        HomeScreenWithoutFinish();

                        Ad_Show = false;
                        interstitialAd.show();
                        MP3SplashS.this.overridePendingTransition(0, 0);

                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A load failure adds a second 3-second timer; whichever timer first finds Ad_Show
                // true opens StartActivity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Ad_Show) {
                            HomeScreen();

                        }
                    }
                }, 3000);
            }

            @Override
            public void onAdClosed() {
                // Called after the shown ad is dismissed; by then HomeScreenWithoutFinish has
                // already called finish.
                MP3SplashS.this.finish();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

        });
    }


    /**
     * Clears Ad_Show, opens StartActivity and finishes this activity, the same steps as
     * HomeScreen.
     */
    private void HomeScreenWithoutFinish() {
        Ad_Show = false;
        startActivity(new Intent(MP3SplashS.this, StartActivity.class));
        finish();
    }


    private void HomeScreen() {
        Ad_Show = false;
        startActivity(new Intent(MP3SplashS.this, StartActivity.class));
        finish();
    }


    /**
     * Back on the splash ends the whole app rather than only closing this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ExitApp();
    }


    /**
     * Sends the task to the back, finishes, then kills this process, so any pending timers or
     * callbacks never run.
     */
    private void ExitApp() {
        moveTaskToBack(true);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


}
