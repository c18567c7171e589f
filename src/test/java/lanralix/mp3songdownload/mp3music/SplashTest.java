/*
 * Drives the MP3SplashS splash screen through its consent dialog and its delay to StartActivity,
 * checking which choice is stored in FastSave and that a later start skips the dialog. startSplash
 * builds the activity and runs the main-thread work already due, which shows the dialog.
 * homeAfterDelay then advances the looper clock seven seconds and asserts that the next started
 * activity is StartActivity. Further tests cover the remove-ads purchase path, the prompt on the
 * search screen for an EEA user whose consent is not recorded, and AdCodeLoader reading ad ids
 * from a JSON file named by a system property.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.appizona.yehiahd.fastsave.FastSave;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import lanralix.mp3songdownload.mp3music.inapppurchase.IabHelper;
import lanralix.mp3songdownload.mp3music.view.MiddleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The owned-purchase record and the database-file property outlive a single test, so both
        // are reset after each one.
        IabHelper.clearOwnedForTest();
        System.clearProperty("firebase.database.file");
    }

    /** Starts the splash and returns it with the consent dialog, if one shows. */
    private Activity startSplash() {
        Activity splash = Robolectric.buildActivity(MP3SplashS.class).setup().get();
        // Runs only the tasks that are due now. The splash's delayed step stays queued until
        // homeAfterDelay advances the clock.
        ShadowLooper.idleMainLooper();
        return splash;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created and then dismissed counts as none, so later starts can assert
        // that nothing is asking.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Intent homeAfterDelay(Activity splash) {
        // Seven seconds of looper time is enough for the splash delay to pass. If nothing was
        // started, next is null and the following line fails the test.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartAsksConsentAndContinueLeadsHome() {
        Activity splash = startSplash();
        Dialog consent = shownDialog();
        // The expected phrase is built from the app_name string resource, so the check holds
        // whatever that resource says.
        assertTrue(((android.widget.TextView) consent.findViewById(R.id.eudialog_txt_desc)).getText().toString()
                .contains("for " + RuntimeEnvironment.getApplication().getString(R.string.app_name) + " in the app settings"));
        consent.findViewById(R.id.eudialog_rel_continue).performClick();
        // Continue marks consent as given and leaves personalised ads on.
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.ADS_CONSENT_SET_KEY));
        assertFalse(FastSave.getInstance().getBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY));

        // StartActivity is launched with the intent the splash itself started, as it would be
        // after the splash.
        Activity home = Robolectric.buildActivity(StartActivity.class, homeAfterDelay(splash)).setup().get();
        home.findViewById(R.id.btnStartSearch).performClick();
        assertEquals(MiddleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnStartDownloads).performClick();
        assertEquals(DownloadPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Clears the dialogs recorded so far, so shownDialog looks only at what the second start
        // shows.
        ShadowDialog.reset();
        // FastSave still holds the consent flag from the first start, so this start is expected to
        // go home without asking.
        Activity second = startSplash();
        assertNull(shownDialog());
        homeAfterDelay(second);
    }

    @Test
    public void nonPersonalisedChoiceIsRecorded() {
        Activity splash = startSplash();
        // This option sets non-personalised ads and still marks consent as set.
        shownDialog().findViewById(R.id.eudialog_rel_irrelevant).performClick();
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY));
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.ADS_CONSENT_SET_KEY));
        homeAfterDelay(splash);
    }

    @Test
    public void removeAdsWithPurchaseTurnsAdsOff() {
        // Marks the remove-ads product as owned, so the purchase check behind the remove-ads
        // option succeeds within the test.
        IabHelper.recordOwnedForTest(Mp3App.remove_ads_sku);
        Activity splash = startSplash();
        shownDialog().findViewById(R.id.eudialog_rel_removeads).performClick();
        // Lets any work posted by the click run before REMOVE_ADS_KEY is read.
        ShadowLooper.idleMainLooper();
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.REMOVE_ADS_KEY));
        homeAfterDelay(splash);

        // The next start neither asks nor loads the interstitial, whose id LoadAd would set.
        ShadowDialog.reset();
        // A sentinel value that survives only if this start does not set the interstitial id.
        Mp3App.ADS_ADMOB_FULLSCREEN_ID = "unset";
        Activity second = startSplash();
        assertNull(shownDialog());
        homeAfterDelay(second);
        assertEquals("unset", Mp3App.ADS_ADMOB_FULLSCREEN_ID);
    }

    @Test
    public void searchScreenAsksAnEeaUserWhoseConsentIsNotRecorded() {
        // An EEA user with no stored consent choice, so the search screen is expected to ask on
        // its own.
        FastSave.getInstance().saveBoolean(Mp3App.EEA_USER_KEY, true);
        Robolectric.buildActivity(MiddleActivity.class).setup();
        ShadowLooper.idleMainLooper();
        shownDialog().findViewById(R.id.eudialog_rel_irrelevant).performClick();
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.SHOW_NON_PERSONALIZE_ADS_KEY));
        assertTrue(FastSave.getInstance().getBoolean(Mp3App.ADS_CONSENT_SET_KEY));
    }

    @Test
    public void adCodeLoaderReadsTheDataNode() throws Exception {
        File db = folder.newFile("db.json");
        // The ids sit under data/ids. The test expects the banner id and publisher id in Mp3App
        // statics, and the interstitial id in default preferences under "inter".
        Files.write(db.toPath(), ("{\"data\": {\"ids\": {\"banner_ad_id\": \"banner-1\", \"inter_ad_id\": \"inter-1\","
                + " \"native_ad_id\": \"native-1\", \"app_id\": \"app-1\", \"publisher_id\": \"pub-1\"}}}").getBytes("UTF-8"));
        System.setProperty("firebase.database.file", db.getAbsolutePath());

        Mp3App app = (Mp3App) RuntimeEnvironment.getApplication();
        app.AdCodeLoader();
        // Lets callbacks posted by the loader run before the results are checked.
        ShadowLooper.idleMainLooper();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("banner-1", Mp3App.ADS_ADMOB_BANNER_ID);
        assertEquals("inter-1", preferences.getString("inter", null));
        assertEquals("pub-1", Mp3App.ADMOB_PUBLISHER_ID);
    }
}
