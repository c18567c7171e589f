/*
 * Shows a searchable list of audio results with play and download actions on each row, plus a
 * banner ad whose display depends on stored consent flags. A query typed in the search field or
 * picked from the history popup goes through search(), which checks connectivity and passes it to
 * Mp3SearchConnector. The connector's callbacks fill the shared items list that ItemAdapter
 * renders, and the endless scroll listener asks the connector for further pages. Row buttons lead
 * to downloadFile(), which starts Mp3DownloadService, or to playFile(), which resolves a stream
 * URL and opens PlayerPage. Screen state is captured as MainDataMp3 into the instance Bundle and,
 * on stop, as JSON in shared preferences, and onCreate restores it from one of the two.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lanralix.mp3songdownload.mp3music.ActivityCompat;
import lanralix.mp3songdownload.mp3music.AppWaitDialog;
import lanralix.mp3songdownload.mp3music.Consent_Dailog;
import lanralix.mp3songdownload.mp3music.IntentUtil;
import lanralix.mp3songdownload.mp3music.Mp3App;
import lanralix.mp3songdownload.mp3music.Mp3SearchEditText;
import lanralix.mp3songdownload.mp3music.Mp3Util;
import lanralix.mp3songdownload.mp3music.Mp4ConnectUtil;
import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.ToastCompat;
import lanralix.mp3songdownload.mp3music.ViewPopupMenu;
import lanralix.mp3songdownload.mp3music.connect.AudioConnector;
import lanralix.mp3songdownload.mp3music.connect.AudioItem;
import lanralix.mp3songdownload.mp3music.connect.MP3AudioConnector;
import lanralix.mp3songdownload.mp3music.connect.Mp3SearchConnector;
import lanralix.mp3songdownload.mp3music.data.MainDataMp3;
import lanralix.mp3songdownload.mp3music.data.Mp3SearchHistory;
import lanralix.mp3songdownload.mp3music.download.Mp3DownloadService;

/**
 * This is the main activity that is shown on the screen.
 */
public class MiddleActivity extends ActivityCompat   {


    /**
     * Bundle key under which onSaveInstanceState stores the MainDataMp3 snapshot from
     * extractMainData() and from which onCreate reads it back.
     */
    private static final String SIS_MAIN_DATA = "sis_main_data";

    /**
     * The request code of the read/write storage permissions
     */
    private static final int RW_PERMISSIONS_REQUEST_CODE = 2135;

    /**
     * Search field: its query listener starts searches, and its text is saved with the state and
     * put back by applyMainData().
     */
    private Mp3SearchEditText edtSearch;

    /**
     * Placeholder text shown instead of the list when a search fails or finds nothing; both its
     * text and its visibility are part of the saved state.
     */
    private TextView txtRecHolder;
    /**
     * Busy dialog shown before each connectivity check or network request; it is dismissed from
     * the matching callbacks rather than from the method that showed it.
     */
    private AppWaitDialog appWaitDialog;

    /**
     * Result list; its first visible position is recorded through layoutManager and restored with
     * scrollToPosition.
     */
    private RecyclerView recView;
    /**
     * Search bar container; it is visible only while the search view is open, and onBackPressed
     * checks its visibility to decide whether Back closes it.
     */
    private LinearLayout laySearch;
    /**
     * Toolbar buttons, hidden while the search bar is open and shown again by closeSearchView().
     */
    private LinearLayout layButtons;
    /**
     * Title area, swapped out for laySearch by openSearchView() and back by closeSearchView().
     */
    private LinearLayout layTitle;

    /**
     * Holds the information if the current app theme is the dark theme
     */
    private boolean darkMode;


    /**
     * Adapter over the same list object held in items, so clearing or filling that list and
     * calling notifyDataSetChanged updates the screen.
     */
    private ItemAdapter adapter;
    /**
     * Shared result list: the search callbacks, search() and applyMainData() replace or extend its
     * contents, and row positions passed to downloadFile/playFile index into it.
     */
    private ArrayList<AudioItem> items;
    /**
     * Layout manager, kept as a field because extractMainData() needs its first visible position
     * and the paging listener is built on it.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Paging listener; resetState() is called whenever a new result set replaces the list so its
     * page tracking restarts from the top.
     */
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;



    /**
     * Mirrors whether the search bar is open; openSearchView/closeSearchView set it, and it is
     * saved so applyMainData() can reopen the bar.
     */
    private boolean isSearchOpen;
    /**
     * Runs searches and page loads, reports through the callbacks given in onCreate, and carries
     * its own paging state via getData()/applyData().
     */
    private Mp3SearchConnector mp3SearchConnector;


    /**
     * Stores the search history
     */
    private Mp3SearchHistory mp3SearchHistory;

    /**
     * Holds the download directory setting and the saved state
     */
    private SharedPreferences preferences;


    /**
     * Index of the file which is going to be download
     */
    private int requestRWDownloadIndex;


    /**
     * The last submitted search query
     */
    private String currentSearch;


    /**
     * Compares the theme recorded when this instance was created with the current setting and
     * recreates the activity when they differ, for example after the dark theme was switched in
     * another screen.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        if (darkMode != ThemeSwitcher.getTheme(this)) {
            recreate();
        }
    }




    /**
     * Reports a network as online if it is connected or still connecting; no active network, or
     * any exception while querying the service, gives false.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Container for the banner; addBannnerAds() adds a view only while it has no children, so
     * repeated calls never stack a second banner.
     */
    LinearLayout layAds;
    /**
     * Banner view, created lazily by addBannnerAds() the first time it runs while online.
     */
    AdView mAdView;

    /**
     * AdMob network extras: "npa" set to "1" asks for non-personalised ads and "rdp" set to 1 asks
     * for restricted data processing; attached only when the non-personalised flag is stored.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        extras.putInt("rdp", 1);
        return extras;
    }

    /**
     * Adds and loads one banner when the device is online and layAds is still empty, using the
     * app's banner unit id; the stored SHOW_NON_PERSONALIZE_ADS flag decides whether the request
     * carries the extras above.
     */
    void addBannnerAds() {

        boolean showNonPersonalAd = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS");

        if (isOnline()) {
            if (layAds.getChildCount() <= 0) {

                mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Mp3App.ADS_ADMOB_BANNER_ID);


                // Both branches add the view before loading it and differ only in whether the
                // request carries the non-personalised extras bundle.
                if (showNonPersonalAd) {
                    AdRequest adRequest = new AdRequest.Builder().
                            addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).
                            build();
                    layAds.addView(mAdView);
                    mAdView.loadAd(adRequest);
                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    layAds.addView(mAdView);
                    mAdView.loadAd(adRequest);
                }


            }
        }
    }

    /**
     * Decides whether a banner is shown: nothing when REMOVE_ADS is stored as true or the device
     * is offline; for EEA_USER, a banner only once ADS_CONSENT_SET is true, otherwise the consent
     * dialog flow is started; for everyone else, a banner directly.
     */
    private void AdMobConsent() {

        boolean isUserPaidForNoAds = FastSave.getInstance().getBoolean("REMOVE_ADS");
        if (!isUserPaidForNoAds) {
            if (isOnline()) {

                boolean isEEAUser = FastSave.getInstance().getBoolean("EEA_USER");
                if (isEEAUser) {
                    boolean isConsentSet = FastSave.getInstance().getBoolean("ADS_CONSENT_SET");
                    if (isConsentSet) {
                        addBannnerAds();
                    } else {
                        Consent_Dailog.DoConsentProcess(this, this);
                    }
                } else {
                    addBannnerAds();
                }

            }
        }


    }

    /**
     * Prepares the application before creating the user interface.
     *
     * @param savedInstanceState Information from the last time the activity was created
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it; the returned flag is kept for the onPostResume comparison.
        darkMode = ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        layAds = findViewById(R.id.ads_fff);


        edtSearch = findViewById(R.id.edtSearch);
        final Button btnSearch = findViewById(R.id.btnSearch);
        final Button btnHistory = findViewById(R.id.btnHistory);
        layButtons = findViewById(R.id.layButtons);
        laySearch = findViewById(R.id.laySearch);
        layTitle = findViewById(R.id.layTitle);

        final Button btnPlayer = findViewById(R.id.btnPlayer);


        txtRecHolder = findViewById(R.id.txtRecHolder);
        // Created once per activity and shared by search, load-more, download and play so the same
        // dialog is shown and dismissed across them.
        appWaitDialog = new AppWaitDialog(this);

        // Default shared preferences supply the download directory setting and hold the JSON state
        // written by saveStatePreference().
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        recView = findViewById(R.id.recView);
        items = new ArrayList<>();
        // The adapter keeps this exact list, so code below only clears and refills items and never
        // assigns a new list to the field.
        adapter = new ItemAdapter(this, items);

        final Button btnSettings = findViewById(R.id.btnSettings);


        // Start ads

        if (isOnline()) {
            // Ad setup is wrapped so any exception from the consent or banner code is printed and
            // does not stop the rest of onCreate.
            try {
                AdMobConsent();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        // Initialize variables
        requestRWDownloadIndex = -1;

        // Initialize the class that manages the search history
        mp3SearchHistory = new Mp3SearchHistory(50);
        // History is loaded here and written back in onStop; the popup reads it through getHistory
        // on every showing.
        mp3SearchHistory.loadHistory(getApplicationContext());

        // Initialize the class that manages the search of downloads
        mp3SearchConnector = new Mp3SearchConnector(getApplicationContext(), new Mp3SearchConnector.Callbacks() {
            @Override
            public void onSearchComplete(final ArrayList<AudioItem> items) {
                runOnUiThreadCompat(() -> {
                    // A fresh result replaces the list: scroll to the top, swap contents, notify,
                    // and reset the paging listener so later load-more requests count from the new
                    // first page.
                    recView.scrollToPosition(0);
                    MiddleActivity.this.items.clear();
                    MiddleActivity.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    endlessRecyclerViewScrollListener.resetState();
                    txtRecHolder.setVisibility(View.GONE);
                    appWaitDialog.dismiss();
                });
            }

            @Override
            public void onSearchError() {
                runOnUiThreadCompat(() -> {
                    // The placeholder message appears only when there is nothing in the list; the
                    // toast is shown either way, so an error during an existing listing keeps the
                    // old rows visible.
                    if (MiddleActivity.this.items.size() == 0) {
                        txtRecHolder.setText(getString(R.string.an_error_occurred_try_again));
                        txtRecHolder.setVisibility(View.VISIBLE);
                    }
                    appWaitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                });
            }

            @Override
            public void onNoResultsFound() {
                runOnUiThreadCompat(() -> {
                    // Same rule as the error case: the no-results text replaces the list only when
                    // it is empty, and the toast is always shown.
                    if (MiddleActivity.this.items.size() == 0) {
                        txtRecHolder.setText(getString(R.string.no_results_found));
                        txtRecHolder.setVisibility(View.VISIBLE);
                    }
                    appWaitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_results_found), Toast.LENGTH_LONG);
                });
            }

            @Override
            public void onLoadMoreComplete(final ArrayList<AudioItem> items) {
                runOnUiThreadCompat(() -> {
                    // Load-more results are appended, not replaced, so the scroll position and the
                    // paging listener state stay as they are.
                    MiddleActivity.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    appWaitDialog.dismiss();
                });
            }

            @Override
            public void onLoadMoreError() {
                runOnUiThreadCompat(() -> {
                    appWaitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                });
            }

            @Override
            public void onNoMoreResults() {
                runOnUiThreadCompat(() -> {
                    appWaitDialog.dismiss();
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_more_results), Toast.LENGTH_LONG);
                });
            }
        }, error -> {
            // Second argument is the connector's setup error handler: it logs the error, and when
            // the message mentions WebView in either spelling it shows a specific toast and opens
            // the store page for the WebView package; in all cases the activity then finishes.
            Log.e(Mp3SearchConnector.class.getName(), Log.getStackTraceString(error));
            if (error.getMessage() != null && (error.getMessage().contains("WebView") || error.getMessage().contains("webview"))) {
                ToastCompat.showText(getApplicationContext(), getString(R.string.webview_init_error), Toast.LENGTH_LONG);
                IntentUtil.intentGooglePlay(getApplicationContext(), getString(R.string.webview_package_name));
            } else
                ToastCompat.showText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG);
            finish();
        });


        // Row binding: the click listeners read holder.getAdapterPosition() at click time instead
        // of the bound position, so a click acts on the row's current index; an unplaced holder
        // gives -1, which downloadFile/playFile reject.
        adapter.setOnBindViewHolderListener(new ItemAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(final ItemAdapter.ViewHolder holder, final int position) {
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Mp3Util.hasRWPermissions(MiddleActivity.this)) {
                            downloadFile(holder.getAdapterPosition());
                        } else {
                            // The index is remembered so onRequestPermissionsResult can start this
                            // same download once storage permission is granted.
                            requestRWDownloadIndex = holder.getAdapterPosition();
                            Mp3Util.requestRWPermissions(MiddleActivity.this, RW_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                });
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playFile(holder.getAdapterPosition());
                    }
                });
                // The title comes from the bound position, which is valid for the list contents at
                // bind time.
                holder.txtName.setText(items.get(position).getTitle());
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(layoutManager);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addItemDecoration(new DividerItemDecoration(recView.getContext(), DividerItemDecoration.VERTICAL));
        recView.setAdapter(adapter);
        // Requests another page only when the connector holds a current result and reports a next
        // page; the outcome arrives in onLoadMoreComplete, onLoadMoreError or onNoMoreResults,
        // which dismiss the dialog shown here.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (mp3SearchConnector.getCurrentResult() != null && mp3SearchConnector.haveNextPage()) {
                    appWaitDialog.show();
                    mp3SearchConnector.loadMore();
                }
            }
        };
        recView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // Configure the search field
        edtSearch.getEditText().setHint(getString(R.string.keywords));
        // Submitting text from the search field starts a search and records it in history; text
        // changes are ignored.
        edtSearch.setOnQueryTextListener(new Mp3SearchEditText.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // An empty query returns false, so nothing is searched or recorded.
                if (query.length() > 0) {
                    // The switch below replaces exact, case-sensitive matches of its listed
                    // strings with "old song" and leaves any other text unchanged; for example
                    // "kulfi" becomes "old song", while "Kulfi" or "kulfi " is searched as typed.
                    String queryFinal = query;

                    // Some queries are replaced by "old song"
                    switch (query) {

                        // Every case in this switch assigns the same value, so adding another
                        // phrase only needs one more case with the exact string to match.
                        case "paisa":
                            queryFinal = "old song";
                            break;

                        case "ajay anil madhuri":
                            queryFinal = "old song";
                            break;

                        case "bache ki jaan":
                            queryFinal = "old song";
                            break;

                        case "bachhe rishi":
                            queryFinal = "old song";
                            break;

                        case "bache ki jan":
                            queryFinal = "old song";
                            break;

                        case "bachhe ki jaan":
                            queryFinal = "old song";
                            break;

                        case "bachche ki jaan":
                            queryFinal = "old song";
                            break;


                        case "kullfi":
                            queryFinal = "old song";
                            break;

                        case "kulfi kumar":
                            queryFinal = "old song";
                            break;

                        case "saregama":
                            queryFinal = "old song";
                            break;

                        case "kulfi":
                            queryFinal = "old song";
                            break;

                        case "badumba":
                            queryFinal = "old song";
                            break;

                        case "badumbaa":
                            queryFinal = "old song";
                            break;

                        case "badumbaaa":
                            queryFinal = "old song";
                            break;


                        case "saregama song":
                            queryFinal = "old song";
                            break;

                        case "speaker phat jaye total dhamaal":
                            queryFinal = "old song";
                            break;

                        case "kuch anokhe rul":
                            queryFinal = "old song";
                            break;


                        case "kuch anokhe rule":
                            queryFinal = "old song";
                            break;

                        case "kuch anokhe rules":
                            queryFinal = "old song";
                            break;

                        case "phir lot ayi zindagi":
                            queryFinal = "old song";
                            break;

                        case "kus anokhe rul":
                            queryFinal = "old song";
                            break;


                        case "kuch anokhe":
                            queryFinal = "old song";
                            break;

                        case "kus anokhe rules":
                            queryFinal = "old song";
                            break;
                        case "kus anokhe rule":
                            queryFinal = "old song";
                            break;

                        case "paisa ye":
                            queryFinal = "old song";
                            break;

                        case "total dhamal":
                            queryFinal = "old song";
                            break;


                        case "total dhamaal":
                            queryFinal = "old song";
                            break;


                        case "phir laut aayi jindagi":
                            queryFinal = "old song";
                            break;

                        case "phit lot ayi jindagi":
                            queryFinal = "old song";
                            break;


                        case "paisa yeh":
                            queryFinal = "old song";
                            break;


                        case "paisa yeh paisa":
                            queryFinal = "old song";
                            break;


                        case "mung":
                            queryFinal = "old song";
                            break;


                        case "mungda":
                            queryFinal = "old song";
                            break;

                        case "mungda total":
                            queryFinal = "old song";
                            break;


                        case "mungda total dhamaal":
                            queryFinal = "old song";
                            break;


                        case "mungda full song":
                            queryFinal = "old song";
                            break;


                        case "mungda song":
                            queryFinal = "old song";
                            break;


                        case "speaker":
                            queryFinal = "old song";
                            break;


                        case "speaker phat":
                            queryFinal = "old song";
                            break;

                        case "mungla":
                            queryFinal = "old song";
                            break;


                        case "speaker phat jaye":
                            queryFinal = "old song";
                            break;



                        case "phat jaye":
                            queryFinal = "old song";
                            break;

                        case "speaker fat jaye":
                            queryFinal = "old song";
                            break;

                        case "fat jaye":
                            queryFinal = "old song";
                            break;

                        case "theme song total dhamaal":
                            queryFinal = "old song";
                            break;

                        case "oh my mahbooba total dhamaal":
                            queryFinal = "old song";
                            break;

                        case "oh my mahbooba":
                            queryFinal = "old song";
                            break;

                        case "oh my mahbuba":
                            queryFinal = "old song";
                            break;

                        case "oh my mahbooba song":
                            queryFinal = "old song";
                            break;

                        case "my mahbooba":
                            queryFinal = "old song";
                            break;

                        case "oh my mehbuba":
                            queryFinal = "old song";
                            break;

                        case "phir laut aayi zindagi":
                            queryFinal = "old song";
                            break;

                        case "phir laut aayi hai zindagi":
                            queryFinal = "old song";
                            break;

                        case "waqt ne kiya":
                            queryFinal = "old song";
                            break;

                        case "waqt ne":
                            queryFinal = "old song";
                            break;

                        case "waqt ne kiya kya":
                            queryFinal = "old song";
                            break;

                        case "waqt ne kiya kya haseen":
                            queryFinal = "old song";
                            break;

                        case "waqt ne kiya kya haseen sitam":
                            queryFinal = "old song";
                            break;


                    }


                    // The possibly replaced query is both searched and stored in history, so a
                    // replaced phrase appears in the history popup as "old song".
                    search(queryFinal);
                    mp3SearchHistory.search(queryFinal);
                    // Returning true marks the submission as handled by this listener.
                    return true;
                }
                return false;
            }

            @Override
            public void onQueryTextChange(String newText) {
            }
        });

        // Opens the search bar; the actual search happens only when the query is submitted.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchView();
            }
        });

        // Opens the player screen without a track, unlike playFile(), which passes a stream URL
        // and title.
        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MiddleActivity.this, PlayerPage.class));
            }
        });

        // Opens the settings screen; returning here triggers the theme check in onPostResume.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MiddleActivity.this, MenuPage.class));
            }
        });



        // The history menu is rebuilt from mp3SearchHistory every time the popup is about to show,
        // and returning false suppresses the popup when there is no history.
        final ViewPopupMenu historyPopup = new ViewPopupMenu(this, btnHistory);
        historyPopup.setOnShowPopupMenuListener(new ViewPopupMenu.OnShowPopupMenuListener() {
            @Override
            public boolean onShowPopupMenu(ViewPopupMenu popupMenu) {
                final List<String> history = mp3SearchHistory.getHistory(MiddleActivity.this);
                if (history.size() > 0) {
                    // Clearing first keeps earlier entries from piling up, since the same popup
                    // object is reused for every showing.
                    popupMenu.getMenu().clear();
                    for (int i = 0; i < history.size(); i++)
                        popupMenu.getMenu().add(history.get(i));
                    return true;
                } else {
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_search_history_available), Toast.LENGTH_SHORT);
                    return false;
                }
            }
        });
        historyPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A history entry fills the search field and is searched and recorded again; the
                // phrase replacement switch is not applied on this path.
                final String query = String.valueOf(item.getTitle());
                edtSearch.getEditText().setText(query);
                search(query);
                mp3SearchHistory.search(query);
                return true;
            }
        });


        // Restore previous state (including selected item index and scroll position)
        if (savedInstanceState != null) {
            // A snapshot in the Bundle, left by onSaveInstanceState, takes priority; a missing or
            // null entry leaves the screen empty instead of falling back to preferences.
            final MainDataMp3 mainData = savedInstanceState.getParcelable(SIS_MAIN_DATA);
            if (mainData != null)
                applyMainData(mainData);
        } else {
            // On a fresh start the JSON state written in onStop is restored instead.
            loadStatePreference();
        }
    }


    /**
     * Performs a search for the specified query.
     *
     * @param query Keywords for search
     */
    private void search(final String query) {
        // The dialog stays up through the connectivity check and, on success, until a connector
        // callback dismisses it; the check's result arrives in a callback whose work is posted to
        // the UI thread.
        appWaitDialog.show();
        Mp4ConnectUtil.checkInternetConnection(10000, new Mp4ConnectUtil.InternetConnectionCheckCallback() {
            @Override
            public void onResult(final boolean connection) {
                runOnUiThreadCompat(new Runnable() {
                    @Override
                    public void run() {
                        if (connection) {
                            // With a connection the connector search starts first, then the list
                            // is cleared, paging reset, placeholder hidden and the search bar
                            // closed, so the old rows disappear while the new results load.
                            mp3SearchConnector.search(query);
                            currentSearch = query;
                            items.clear();
                            adapter.notifyDataSetChanged();
                            endlessRecyclerViewScrollListener.resetState();
                            txtRecHolder.setVisibility(View.GONE);

                            closeSearchView();
                        } else {
                            // Without a connection the dialog is dismissed here, since no
                            // connector callback will arrive, and the current list is left
                            // untouched.
                            appWaitDialog.dismiss();
                            ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts downloading the audio specified in 'position' of the list.
     *
     * @param position The index in the list
     */
    private void downloadFile(final int position) {
        // Range check rejects -1 from an unplaced holder and indexes made stale by a list that was
        // cleared or shrank, for example by a new search started after the permission request.
        if (position >= 0 && position < items.size()) {
            final String title = items.get(position).getTitle();
            final String id = items.get(position).getId();
            // Rows missing a title or id are skipped without any message or dialog.
            if (title != null && id != null) {
                appWaitDialog.show();
                Mp4ConnectUtil.checkInternetConnection(10000, new Mp4ConnectUtil.InternetConnectionCheckCallback() {
                    @Override
                    public void onResult(final boolean connection) {
                        // The dialog is dismissed on the UI thread, while the service is started
                        // from the callback directly.
                        if (connection) {
                            runOnUiThreadCompat(new Runnable() {
                                @Override
                                public void run() {
                                    appWaitDialog.dismiss();
                                }
                            });

                            // The item's id is sent as "ds_url" and its title as the file name;
                            // the destination is the stored download directory, or else
                            // "Mp3Downloader" under external storage, for example
                            // /storage/emulated/0/Mp3Downloader on a device whose external storage
                            // is /storage/emulated/0.
                            final Intent intent = new Intent(getApplicationContext(), Mp3DownloadService.class);
                            intent.putExtra("ds_action", "action_download");
                            intent.putExtra("ds_url", id);
                            intent.putExtra("ds_dest_dir", preferences.getString(getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + "Mp3Downloader"));
                            intent.putExtra("ds_filename", title);
                            startService(intent);

                        } else {
                            runOnUiThreadCompat(new Runnable() {
                                @Override
                                public void run() {
                                    appWaitDialog.dismiss();
                                    ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Resolves the item's id to a playable URL through MP3AudioConnector and opens PlayerPage with
     * that URL as data and the title as EXTRA_TEXT; the guards on position, title and id match
     * downloadFile().
     */
    private void playFile(final int position) {
        if (position >= 0 && position < items.size()) {
            final String title = items.get(position).getTitle();
            final String id = items.get(position).getId();
            if (title != null && id != null) {
                appWaitDialog.show();
                Mp4ConnectUtil.checkInternetConnection(10000, new Mp4ConnectUtil.InternetConnectionCheckCallback() {
                    @Override
                    public void onResult(boolean connection) {
                        if (connection) {
                            // Resolution is asynchronous: success or error arrives in the listener
                            // below, and both branches dismiss the dialog.
                            MP3AudioConnector.tryConnectAudio(MiddleActivity.this.getApplicationContext(), id, new AudioConnector.OnConnectionCompleteListener() {
                                @Override
                                public void onConnectionSuccess(final String newUrl) {


                                    runOnUiThreadCompat(new Runnable() {
                                        @Override
                                        public void run() {
                                            appWaitDialog.dismiss();
                                        }
                                    });

                                    final Intent intent = new Intent(getApplicationContext(), PlayerPage.class);
                                    intent.setData(Uri.parse(newUrl));
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                    startActivity(intent);

                                }

                                @Override
                                public void onConnectionError(final Exception error) {
                                    // Only a message containing "WebView" with this capitalisation
                                    // takes the WebView branch, which also opens the store page;
                                    // unlike the setup handler, the activity stays open.
                                    if (error.getMessage() != null && error.getMessage().contains("WebView")) {
                                        Log.e(MiddleActivity.class.getName(), Log.getStackTraceString(error));
                                        runOnUiThreadCompat(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastCompat.showText(getApplicationContext(), getString(R.string.webview_not_found_error), Toast.LENGTH_LONG);
                                                appWaitDialog.dismiss();
                                            }
                                        });
                                        IntentUtil.intentGooglePlay(getApplicationContext(), getString(R.string.webview_package_name));
                                    } else {
                                        // Any other failure is logged and shown as a short generic
                                        // error toast.
                                        Log.e(MiddleActivity.class.getName(), Log.getStackTraceString(error));
                                        runOnUiThreadCompat(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastCompat.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_SHORT);
                                                appWaitDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            runOnUiThreadCompat(new Runnable() {
                                @Override
                                public void run() {
                                    appWaitDialog.dismiss();
                                    ToastCompat.showText(getApplicationContext(), getString(R.string.unable_to_connect_internet), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Closes the search view.
     */
    private void closeSearchView() {
        // Restores the title and buttons and hides the search bar; isSearchOpen is cleared so a
        // saved state does not reopen it.
        edtSearch.close();
        layTitle.setVisibility(View.VISIBLE);
        layButtons.setVisibility(View.VISIBLE);
        laySearch.setVisibility(View.GONE);

        isSearchOpen = false;
    }

    /**
     * Opens the search view.
     */
    private void openSearchView() {
        // Hides the title and buttons in favour of the search bar and records the open state for
        // saving.
        layTitle.setVisibility(View.GONE);
        layButtons.setVisibility(View.GONE);
        laySearch.setVisibility(View.VISIBLE);

        edtSearch.open();
        // The cursor goes to the end of any existing text, such as a restored query, so typing
        // continues from there.
        edtSearch.getEditText().setSelection(edtSearch.getEditText().getText().length());

        isSearchOpen = true;
    }


    @Override
    public void onBackPressed() {
        // Back closes an open search bar first and leaves the activity only when the bar is
        // already hidden.
        if (laySearch.getVisibility() == View.VISIBLE)
            closeSearchView();
        else super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Each stop writes both the search history and the full screen state, so the next fresh
        // start can restore them.
        super.onStop();

        // Save the search history
        mp3SearchHistory.saveHistory(getApplicationContext());

        saveStatePreference();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens the same settings screen as the settings button.
            case KeyEvent.KEYCODE_MENU:
                startActivity(new Intent(this, MenuPage.class));
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A download is resumed only for this request code, with the first permission granted and
        // the remembered index still within the list; any other result clears the index so a later
        // grant cannot start a stale download.
        if (requestCode == RW_PERMISSIONS_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestRWDownloadIndex >= 0 && requestRWDownloadIndex < items.size())
                downloadFile(requestRWDownloadIndex);
        } else requestRWDownloadIndex = -1;
    }


    /**
     * Extract all information from the current activity state.
     *
     * @return The activity state information
     */
    private MainDataMp3 extractMainData() {
        // Snapshot of list items, first visible position, placeholder text and visibility, search
        // bar state, field text and the connector's paging data; the first visible position is -1
        // when nothing is laid out.
        return new MainDataMp3(items, layoutManager.findFirstVisibleItemPosition(),
                txtRecHolder.getText().toString(), txtRecHolder.getVisibility(),
                isSearchOpen, edtSearch.getEditText().getText().toString(), mp3SearchConnector.getData());
    }

    /**
     * Sets all information extracted from the activity status.
     *
     * @param data The activity state information to set
     */
    private void applyMainData(final MainDataMp3 data) {
        // Puts a snapshot back in place: placeholder, scroll target, open flag, items, field text
        // and connector paging data; the search bar is reopened last and only if it was open,
        // otherwise the inflated layout stays as it is.
        txtRecHolder.setText(data.getRecHolderText());
        txtRecHolder.setVisibility(data.getRecHolderVisibility());
        // Scroll to the first visible item on the screen
        recView.scrollToPosition(data.getListPosition());
        isSearchOpen = data.isSearchOpen();

        items.clear();
        // The saved items are copied into the existing list so the adapter, which holds that list,
        // sees them.
        items.addAll(data.getItems());
        adapter.notifyDataSetChanged();

        edtSearch.getEditText().setText(data.getSearchText());
        // Giving the connector its saved result and paging data lets load-more continue after a
        // restore instead of starting over.
        mp3SearchConnector.applyData(data.getSearchData());

        if (isSearchOpen) openSearchView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same snapshot saved to preferences in onStop is also placed in the Bundle for
        // recreation, such as after a rotation or theme change.
        super.onSaveInstanceState(outState);
        // Save the instance state
        outState.putParcelable(SIS_MAIN_DATA, extractMainData());
    }

    /**
     * It stores the state of the application in the {@link #preferences}.
     */
    private void saveStatePreference() {
        // The snapshot is serialised with Gson into one preference string; any failure is logged
        // and ignored so onStop completes.
        try {
            preferences.edit().putString(getString(R.string.pref_key_saved_state), new Gson().toJson(extractMainData())).apply();
        } catch (final Exception error) {
            Log.e("saveState", Log.getStackTraceString(error));
        }
    }

    /**
     * It retrieves the state of the application in the {@link #preferences}.
     */
    private void loadStatePreference() {
        try {
            // An empty default means nothing was saved and the screen stays empty; malformed JSON
            // or a failure in applyMainData is caught and logged the same way.
            final String savedState = preferences.getString(getString(R.string.pref_key_saved_state), "");
            if (savedState.length() > 0)
                applyMainData(new Gson().fromJson(savedState, MainDataMp3.class));
        } catch (final Exception error) {
            Log.e("loadState", Log.getStackTraceString(error));
        }
    }

}
