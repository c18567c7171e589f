/*
 * Settles how ads may be shown before a screen goes on. DoConsentProcess asks the consent library
 * for the user's status and records whether the user is in the EEA. When the status is unknown, it
 * opens a dialog offering personalized ads, non-personalized ads, buying ad removal, exiting, or
 * reading the policy. Both consent buttons end in saveConsent, which writes three FastSave flags.
 * A successful or already-owned purchase sets only REMOVE_ADS_KEY. Exit or a failed purchase
 * finishes exitActivity, which may differ from the activity showing the dialog.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import lanralix.mp3songdownload.mp3music.inapppurchase.IabHelper;
import lanralix.mp3songdownload.mp3music.inapppurchase.IabResult;
import lanralix.mp3songdownload.mp3music.inapppurchase.Purchase;

/**
 * The consent step for screens other than the splash: an EEA user whose consent is not yet
 * recorded is asked with the consent layout, and the choice is stored in FastSave under the keys
 * MP3SplashS uses.
 */
public class Consent_Dailog {

    /**
     * Log tag for a failed status request.
     */
    private static final String TAG = "Consent_Dailog";

    /**
     * False when there is no active network, and also when the lookup itself throws.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    public static void ShowSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks ConsentInformation for the status; a recorded status is stored as MP3SplashS stores it,
     * an unknown one shows the consent dialog over activity. "Exit" and a failed purchase finish
     * exitActivity.
     */
    public static void DoConsentProcess(final Activity activity, final Activity exitActivity) {
        // The update is asynchronous, so DoConsentProcess returns before any flag is stored or any
        // dialog is shown.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(new String[]{Mp3App.ADMOB_PUBLISHER_ID}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Outside the EEA only the EEA flag is written; the consent keys keep whatever
                // they held before.
                if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
                    FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, false);
                } else if (consentStatus == ConsentStatus.UNKNOWN) {
                    FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, true);
                    showConsentDialog(activity, exitActivity);
                } else {
                    // An already recorded status is stored without asking, e.g. PERSONALIZED gives
                    // nonPersonalized false.
                    FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, true);
                    saveConsent(consentStatus == ConsentStatus.NON_PERSONALIZED);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure nothing is stored and no dialog appears, so the stored flags keep
                // their earlier values.
                Log.e(TAG, "Status Failed :" + errorDescription);
            }
        });
    }

    /**
     * Each consent choice writes REMOVE_ADS_KEY back to false. ADS_CONSENT_SET_KEY marks that a
     * choice has been recorded.
     */
    private static void saveConsent(boolean nonPersonalized) {
        FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, false);
        FastSave.getInstance().saveBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY, nonPersonalized);
        FastSave.getInstance().saveBoolean(Mp3App.ADS_CONSENT_SET_KEY, true);
    }

    /**
     * Shared by the two consent buttons. The status is stored both with the consent library and in
     * FastSave.
     */
    private static View.OnClickListener consentChoice(final Dialog dialog, final Activity activity, final ConsentStatus status) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                ShowSuccessToast(activity, activity.getString(R.string.thank_you));
                ConsentInformation.getInstance(activity).setConsentStatus(status);
                saveConsent(status == ConsentStatus.NON_PERSONALIZED);
            }
        };
    }

    private static void showConsentDialog(final Activity activity, final Activity exitActivity) {
        final Dialog dialog = new Dialog(activity, R.style.TransparentBackground);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.consent);
        // Not cancelable, so the back key cannot dismiss it; the user has to press one of the
        // buttons.
        dialog.setCancelable(false);

        ((TextView) dialog.findViewById(R.id.eudialog_txt_appname)).setText(activity.getString(R.string.app_name));
        ((TextView) dialog.findViewById(R.id.eudialog_txt_care)).setText(Mp3App.care_data);
        ((TextView) dialog.findViewById(R.id.eudialog_txt_askcontinue)).setText(Mp3App.ask_continue_data);
        ((TextView) dialog.findViewById(R.id.eudialog_txt_desc)).setText(String.format(Mp3App.desc_data, activity.getString(R.string.app_name)));

        dialog.findViewById(R.id.eudialog_rel_continue).setOnClickListener(consentChoice(dialog, activity, ConsentStatus.PERSONALIZED));
        dialog.findViewById(R.id.eudialog_rel_irrelevant).setOnClickListener(consentChoice(dialog, activity, ConsentStatus.NON_PERSONALIZED));
        dialog.findViewById(R.id.eudialog_rel_removeads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the purchase starts, so a failed purchase shows no
                // dialog again and goes straight to finishing exitActivity.
                dialog.cancel();
                new IabHelper(activity, Mp3App.Inapp_PublicKey).launchPurchaseFlow(activity, Mp3App.remove_ads_sku, MP3SplashS.BUY_REQUEST_CODE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                // 7: item already owned
                                if (result.isSuccess() || result.getResponse() == 7) {
                                    // Only the ad-removal flag is written here; the consent keys
                                    // are left as they were.
                                    ShowSuccessToast(activity, "Ads removed successfully!");
                                    FastSave.getInstance().saveBoolean(Mp3App.REMOVE_ADS_KEY, true);
                                } else {
                                    // Any other response, including the user backing out of the
                                    // purchase, closes exitActivity rather than activity.
                                    exitActivity.finish();
                                }
                            }
                        }, "");
            }
        });
        dialog.findViewById(R.id.eudialog_rel_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Exit stores no consent at all.
                exitActivity.finish();
            }
        });
        dialog.findViewById(R.id.eudialog_lbl_learnmore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open behind the policy page, so the user comes back to it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Mp3App.Consent_Policy_url)));
            }
        });
        dialog.show();
    }
}
