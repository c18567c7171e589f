/*
 * Robolectric tests that drive MiddleActivity's search screen end to end. setUp starts a local
 * VideoSiteServer and stores its URL as the video-site preference, then builds the activity. Each
 * test types a query, then plays the WebView's part: it calls onPageFinished and the
 * "LoadListener" bridge's processSearch with HTML built by page(). Results are read from the
 * RecyclerView, the placeholder text, toasts and the connector's fields, some of which are reached
 * by reflection. The main looper is advanced by hand with idleFor, so posted work and timeouts run
 * only when a test lets them.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import lanralix.mp3songdownload.mp3music.Mp3SearchEditText;
import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.ViewPopupMenu;
import lanralix.mp3songdownload.mp3music.connect.Mp3SearchConnector;
import lanralix.mp3songdownload.mp3music.stubs.VideoSiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiddleActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private VideoSiteServer site;
    private ActivityController<MiddleActivity> controller;

    @Before
    public void setUp() throws Exception {
        site = new VideoSiteServer();
        // The site URL is stored before the activity is created, so nothing the activity does at
        // start sees the preference unset.
        setSite(site.getUrl());
        controller = Robolectric.buildActivity(MiddleActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port for the next one.
        site.stop();
    }

    private void setSite(String url) {
        // commit rather than apply finishes the write before returning.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_video_site), url).commit();
    }

    private MiddleActivity activity() {
        return controller.get();
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; a missing or
     * unreadable field becomes an AssertionError, which fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Mp3SearchConnector connector() {
        return (Mp3SearchConnector) field(activity(), "mp3SearchConnector");
    }

    /**
     * Polls for up to 5000 ms of wall time, and each round advances the main looper by 10 ms. This
     * gives both work finished on other threads and delayed main-thread work a chance to land; a
     * condition that turns true after 30 ms of looper time takes three rounds.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Types the query and submits it from the keyboard. */
    private void submit(String query) {
        Mp3SearchEditText edtSearch = activity().findViewById(R.id.edtSearch);
        edtSearch.getEditText().setText(query);
        // IME_ACTION_SEARCH acts as the keyboard's search key, so the query goes through the
        // field's editor-action handling rather than a button.
        edtSearch.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A results page of the video site holding the given ids, titled "Title <id>". */
    private static String page(String... ids) {
        // With ids "a" and "b" this gives two yt-lockup-video entries linking /watch?v=a and
        // /watch?v=b, titled "Title a" and "Title b"; with no ids the content div is empty, which
        // is the no-results page.
        StringBuilder html = new StringBuilder("<html><body><div id=\"content\">");
        for (String id : ids)
            html.append("<div class=\"yt-lockup-video\"><h3 class=\"yt-lockup-title\"><a href=\"/watch?v=")
                    .append(id).append("\" title=\"Title ").append(id).append("\">x</a></h3></div>");
        return html.append("</div></body></html>").toString();
    }

    private WebView webView() {
        return (WebView) field(connector(), "searchWebView");
    }

    /** Does the WebView's part: the page finishes loading; the call hands its HTML to the bridge. */
    private Callable<Object> loadPage(String html) throws Exception {
        WebView webView = webView();
        // The page never really loads under Robolectric, so the client's onPageFinished is called
        // by hand with "about:blank".
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        Object bridge = shadowOf(webView).getJavascriptInterface("LoadListener");
        // setAccessible lets processSearch be called even if it or the bridge class is not public.
        Method processSearch = bridge.getClass().getDeclaredMethod("processSearch", String.class);
        processSearch.setAccessible(true);
        // onPageFinished has already run on the calling thread; only processSearch is deferred, so
        // the caller chooses the thread it runs on.
        return () -> processSearch.invoke(bridge, html);
    }

    private void deliver(String html) throws Exception {
        loadPage(html).call();
        // The 100 ms of looper time lets the main thread handle whatever processSearch posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void search(String query, String html) throws Exception {
        submit(query);
        // The page is delivered only once the connector has recorded this query as currentSearch,
        // so it answers this search and not one still being started.
        waitFor(() -> query.equals(connector().currentSearch));
        deliver(html);
    }

    private RecyclerView list() {
        return activity().findViewById(R.id.recView);
    }

    private String title(int position) {
        RecyclerView list = list();
        // A holder exists only for laid-out positions, so the list is scrolled there and given
        // time to bind first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ItemAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).txtName.getText().toString();
    }

    private String holderText() {
        TextView txtRecHolder = activity().findViewById(R.id.txtRecHolder);
        // Gives null when the placeholder is hidden, so assertNull checks that no placeholder is
        // shown.
        return txtRecHolder.getVisibility() == View.VISIBLE ? txtRecHolder.getText().toString() : null;
    }

    @Test
    public void submittedQueryFillsTheListWithTheParsedResults() throws Exception {
        // The search bar is opened first; once results arrive, laySearch is expected to be hidden
        // again.
        activity().findViewById(R.id.btnSearch).performClick();
        search("abc", page("id1", "id2"));

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Title id1", title(0));
        assertEquals("Title id2", title(1));
        assertNull(holderText());
        assertEquals(View.GONE, activity().findViewById(R.id.laySearch).getVisibility());
        assertEquals("abc", connector().getCurrentResult());

        // A listed query is replaced before the search.
        submit("paisa");
        waitFor(() -> "old song".equals(connector().currentSearch));
    }

    @Test
    public void queryIsSentWholeAndThePageIsHandledOnTheMainThread() throws Exception {
        // Each of &, # and + changes a URL's meaning unless encoded: & splits parameters, # starts
        // a fragment and + reads as a space.
        String query = "rock & roll #1 + more";
        submit(query);
        waitFor(() -> query.equals(connector().currentSearch));
        Uri url = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        assertNull(url.getFragment());
        boolean whole = false;
        // Passes if any decoded parameter equals the query plus " music", for example "rock & roll
        // #1 + more music".
        for (String name : url.getQueryParameterNames())
            whole |= (query + " music").equals(url.getQueryParameter(name));
        assertTrue(whole);

        // The bridge calls in on a thread of its own; the main thread handles the page.
        FutureTask<Object> bridgeCall = new FutureTask<>(loadPage(page("id1")));
        new Thread(bridgeCall).start();
        // get() returns once processSearch has finished on the other thread, yet the result is
        // still null: it is applied only when the main looper runs.
        bridgeCall.get();
        assertNull(connector().getCurrentResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(query, connector().getCurrentResult());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void pageWithoutResultsShowsNoResultsFound() throws Exception {
        search("abc", page());
        assertEquals(app.getString(R.string.no_results_found), holderText());
        assertEquals(app.getString(R.string.no_results_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPageWithinTheTimeOutShowsTheError() {
        submit("abc");
        waitFor(() -> "abc".equals(connector().currentSearch));
        // The activity's search timeout must fall within these 16 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(app.getString(R.string.an_error_occurred_try_again), holderText());
    }

    @Test
    public void unreachableSiteShowsUnableToConnect() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setSite("http://127.0.0.1:" + closedPort);
        submit("abc");
        String message = app.getString(R.string.unable_to_connect_internet);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // A null currentSearch shows that the search was never started.
        assertNull(connector().currentSearch);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        // The first page holds 20 results, and the connector counts it as page 1.
        String[] first = new String[20];
        for (int i = 0; i < first.length; i++)
            first[i] = "a" + i;
        search("abc", page(first));
        assertEquals(1, connector().getData().getPage());

        list().scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling back and forth at the end fires the scroll listener twice, yet the page count
        // rises only from 1 to 2, so the next page is asked for once.
        list().scrollBy(0, -30);
        list().scrollBy(0, 30);
        assertEquals(2, connector().getData().getPage());

        deliver(page("b1", "b2"));
        // 20 + 2: the second page is appended to the first rather than replacing it.
        assertEquals(22, list().getAdapter().getItemCount());
        assertEquals("Title b2", title(21));
    }

    @Test
    public void historyPopupOffersPastQueriesAndRunsThePickedOne() throws Exception {
        View btnHistory = activity().findViewById(R.id.btnHistory);
        btnHistory.performClick();
        assertEquals(app.getString(R.string.no_search_history_available), ShadowToast.getTextOfLatestToast());

        search("first", page("id1"));
        search("second", page("id2"));
        // "first" is searched twice, yet the menu holds only two entries, with "first" at index 0.
        search("first", page("id1"));
        btnHistory.performClick();
        // The button's click listener is an inner class of ViewPopupMenu, and its this$0 field
        // holds the enclosing popup.
        ViewPopupMenu popup = (ViewPopupMenu) field(shadowOf(btnHistory).getOnClickListener(), "this$0");
        assertEquals(2, popup.getMenu().size());
        assertEquals("first", popup.getMenu().getItem(0).getTitle());

        ((MenuBuilder) popup.getMenu()).performItemAction(popup.getMenu().getItem(1), 0);
        waitFor(() -> "second".equals(connector().currentSearch));
        assertEquals("second", ((Mp3SearchEditText) activity().findViewById(R.id.edtSearch)).getEditText().getText().toString());
    }

    @Test
    public void rotationAndNewStartKeepItemsAndSearchState() throws Exception {
        search("abc", page("id1", "id2"));
        activity().findViewById(R.id.btnSearch).performClick();
        ((Mp3SearchEditText) activity().findViewById(R.id.edtSearch)).getEditText().setText("typed");

        // Pass 0 recreates the activity, as on rotation; pass 1 destroys it and builds a fresh
        // one. The items, the open search bar, the typed text and the current result must survive
        // both.
        for (int start = 0; start < 2; start++) {
            if (start == 0) {
                controller.recreate();
            } else {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MiddleActivity.class).setup();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, list().getAdapter().getItemCount());
            assertEquals("Title id2", title(1));
            assertEquals(View.VISIBLE, activity().findViewById(R.id.laySearch).getVisibility());
            assertEquals("typed", ((Mp3SearchEditText) activity().findViewById(R.id.edtSearch)).getEditText().getText().toString());
            assertEquals("abc", connector().getCurrentResult());
        }
    }

    @Test
    public void darkModeFromMenuPageThemesTheSearchScreen() {
        assertEquals(R.style.AppTheme_0, (int) shadowOf(activity()).callGetThemeResId());
        activity().findViewById(R.id.btnSettings).performClick();
        assertEquals(MenuPage.class.getName(), shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping lets the later restart act as a return to the search screen.
        controller.pause().stop();

        MenuPage menu = Robolectric.buildActivity(MenuPage.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) menu.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The test relies on the first row of the preference list being the one that switches dark
        // mode on.
        fragment.getListView().getChildAt(0).performClick();
        assertTrue(ThemeSwitcher.getTheme(app));

        // AppTheme_1 is expected once the screen comes back after dark mode is switched on.
        controller.restart().resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_1, (int) shadowOf(activity()).callGetThemeResId());
    }
}
