/*
 * Runs searches in an off-screen WebView and turns each loaded page into a list of AudioItem
 * results. search or loadMore builds a URL from the decoded prefix and the query, starts the
 * timeout and loads the page. onPageFinished then injects a script that passes the page HTML to
 * LoadListener, which parses it with Jsoup and reports through Callbacks. loadFinished, timedOut
 * and searchOrLoadMore are shared by the load, the timeout and the parser, so each load resets
 * them before calling loadUrl. getData and applyData carry the paging state across a Parcel.
 */
package lanralix.mp3songdownload.mp3music.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lanralix.mp3songdownload.mp3music.DelayTask;
import lanralix.mp3songdownload.mp3music.FileUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class Mp3SearchConnector
{
    private final static int TIMEOUT = 15000;

    private WebView searchWebView;

    private String prefString;

    private String titleRegexString;

    public Callbacks callbacks;

    public DelayTask timeOutTask;

    public String currentSearch;

    /**
     * Query of the last search that returned items. It is set only when a search completes with
     * results, so loadMore keeps paging the previous result after a new search fails or finds
     * nothing.
     */
    public String currentResult;
    public boolean haveNextPage;
    /**
     * Set to 1 by search and incremented by each loadMore, then sent as the p parameter. For
     * example, the second loadMore after a search requests p=3.
     */
    private int page;

    /**
     * Ensures a load starts parsing at most once. The timeout also sets it, so a page that
     * finishes after the timeout is not parsed.
     */
    public boolean loadFinished;
    /**
     * Set when the timeout has reported the load, so a page that arrives later reports nothing.
     */
    private boolean timedOut;
    /**
     * True for a search and false for a loadMore. It selects which family of callbacks both the
     * parser and the timeout use.
     */
    public boolean searchOrLoadMore;

    private Map<String, String> headers;

    /**
     * Any exception thrown during setup goes to callback instead of being thrown. Fields that
     * would have been set after the failing step stay unset.
     */
    public Mp3SearchConnector(Context context, final Callbacks listener, OnInitErrorCallback callback)
    {
        callbacks = listener;

        try
        {

            // Fires when no page has been handled in time. It marks the load as finished and timed
            // out, then reports the error for whichever kind of load is running.
            timeOutTask = new DelayTask(new Runnable()
            {
                @Override
                public void run()
                {
                    loadFinished = true;
                    timedOut = true;
                    if (searchOrLoadMore)
                    {
                        listener.onSearchError();
                    }
                    else
                    {
                        listener.onLoadMoreError();
                    }
                }
            }, TIMEOUT);

            // Decoded prefix to which search and loadMore append the URL-encoded query.
            prefString = new String(Base64.decode("aHR0cHM6Ly93d3cueW91dHViZS5jb20vcmVzdWx0cz9wZXJzaXN0X2FwcD0xJmFwcD1kZXNrdG9wJnNlYXJjaF9xdWVyeT0=", Base64.DEFAULT), "UTF-8");

            // Alternation of words, decoded once here and spliced into each pattern in parseTitle.
            titleRegexString = new String(Base64.decode("b2ZmaWNpYWwgbXVzaWMgdmlkZW98bXVzaWMgdmlkZW98dmlkZW8gb2ZpY2lhbHxvZmZpY2lhbCB2aWRlb3xvZmZpY2lhbHx2aWRlb3xvZmljaWFsfHVsdHJhIGhkfGhkaHF8aHFoZHxocS9oZHxoZC9ocXxoZHxocXx5b3V0dWJlfHlvdSB0dWJlfGx5cmljc3w0a3xoZHJ8Mmt8OGt8MTA4MHB8NzIwcHw0ODBwfDM2MHB8MjQwcHwxNjBwfDIxNjBwfDYwZnBzfDMwZnBzfDMwIGZwc3w2MCBmcHN8ZnBzfG0vdnxhbXZ8bXZ8c3VifHN1YnN8c3ViYmVkfHdpdGggbHlyaWN8d2l0aCBseXJpY3N8bHlyaWN8d2lkZXNjcmVlbnwxNjo5IHNjcmVlbnw0OjMgc2NyZWVufDE2Ojl8NDoz", Base64.DEFAULT), "UTF-8");

            haveNextPage = false;
            page = 1;
            loadFinished = false;
            searchOrLoadMore = false;

            searchWebView = new WebView(context);
            searchWebView.setWillNotDraw(true);
            searchWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
            searchWebView.getSettings().setJavaScriptEnabled(true);
            searchWebView.getSettings().setLoadsImagesAutomatically(false);
            searchWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            // Registered under the name that the script injected by processSearch calls as
            // window.LoadListener.
            searchWebView.addJavascriptInterface(new LoadListener(), "LoadListener");
            searchWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    if (!loadFinished)
                    {
                        loadFinished = true;
                        processSearch(view);
                    }
                }
            });

            headers = new HashMap<>();
            // Sent with every loadUrl call made by search and loadMore.
            headers.put("Accept-Language", "en_US");

        }
        catch (Exception e)
        {
            callback.onInitError(e);
        }
    }

    public void search(String query)
    {
        page = 1;
        currentSearch = query;

        loadFinished = false;
        timedOut = false;
        searchOrLoadMore = true;

        // The query is URL-encoded. For example, "a&b" becomes prefString + "a%26b%20music".
        String searchUrl = prefString + Uri.encode(currentSearch + " music");
        timeOutTask.start();
        searchWebView.loadUrl(searchUrl, headers);
    }

    public void loadMore()
    {
        // The page number advances before the load, so a page that fails or times out is not
        // retried; the next call asks for the page after it.
        page++;

        loadFinished = false;
        timedOut = false;
        searchOrLoadMore = false;

        // Builds the URL from currentResult, so loadMore needs a prior search that completed with
        // results.
        String searchUrl = prefString + Uri.encode(currentResult + " music") + "&p=" + page;
        timeOutTask.start();
        searchWebView.loadUrl(searchUrl, headers);
    }

    /**
     * Called once per load from onPageFinished. The HTML comes back asynchronously through the
     * JavaScript bridge, not as a return value.
     */
    public void processSearch(WebView webView)
    {
        // Hands the page's HTML back to LoadListener.processSearch
        evaluateJavascript(webView, "window.LoadListener.processSearch('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    public boolean haveNextPage()
    {
        return haveNextPage;
    }

    public String getCurrentResult()
    {
        return currentResult;
    }

    /**
     * Unescapes HTML entities, removes listed words, makes the text filename-safe through
     * FileUtil, then runs the same removal again on the result. A word is removed when it follows
     * a space, starts the title followed by a space, ends it after a space, or is the whole title,
     * ignoring case. For example, if X is in the list, "Song x" becomes "Song".
     */
    public String parseTitle(String title)
    {
        title = Parser.unescapeEntities(title, false);

        //First Pass :
        title = title.replaceAll("(?i) (" + titleRegexString + ")|^(" + titleRegexString + ") | (" + titleRegexString + ")$|^(" + titleRegexString + ")$", "");
        title = FileUtil.parseToFilename(title);

        //Second Pass :
        title = title.replaceAll("(?i) (" + titleRegexString + ")|^(" + titleRegexString + ") | (" + titleRegexString + ")$|^(" + titleRegexString + ")$", "");

        return title;
    }

    public interface OnInitErrorCallback
    {
        void onInitError(Exception e);
    }

    public interface Callbacks
    {
        void onSearchComplete(ArrayList<AudioItem> audioItems);

        void onSearchError();

        void onLoadMoreComplete(ArrayList<AudioItem> audioItems);

        void onLoadMoreError();

        void onNoResultsFound();

        void onNoMoreResults();
    }

    /**
     * Receives the page HTML from the injected script, parses it and decides which callback fires.
     */
    private class LoadListener
    {
        @JavascriptInterface
        public void processSearch(final String html)
        {
            // The bridge calls in on a background thread; the page is handled on the main thread,
            // where the timeout, the callbacks and the search state are used.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processSearch(html);
                    }
                });
                return;
            }
            // A load that the timeout has already reported as an error is not reported again.
            if (timedOut)
            {
                return;
            }
            // Stops the timeout so it cannot also report an error for a page that is being
            // handled.
            timeOutTask.cancel();

            Document document = Jsoup.parse(html);
            boolean initSearchComplete = true;
            boolean haveResults = true;
            boolean haveMoreResults = true;

            try
            {
                // If no #content element exists, get(0) throws and the page counts as an
                // incomplete search, which leads to an error callback.
                document.select("#content").get(0);
            }
            catch (Exception ignored)
            {
                initSearchComplete = false;
            }

            try
            {
                // If the message element is absent, get(0) throws and haveResults stays true; the
                // same applies to the display message below.
                String searchMessage = document.select("div.search-message").get(0).html();

                if (searchMessage.contains("No results for"))
                {
                    haveResults = false;
                }
            }
            catch (Exception ignored)
            {
            }

            try
            {
                String displayMessage = document.select("div.display-message").get(0).html();
                if (displayMessage.contains("No more results"))
                {
                    haveMoreResults = false;
                }
            }
            catch (Exception ignored)
            {
            }

            ArrayList<AudioItem> items = new ArrayList<>();

            try
            {
                Elements titleEls = document.select("div.yt-lockup-video .yt-lockup-title a");
                for (Element titleEl : titleEls)
                {
                    String href = titleEl.attr("href");
                    // Takes everything after "?v=" as the id, so "/watch?v=abc" gives "abc". If
                    // "?v=" is absent, indexOf returns -1 and the substring starts at index 2.
                    String id = href.substring(href.indexOf("?v=") + 3);
                    String title = parseTitle(titleEl.attr("title"));

                    items.add(new AudioItem(id, title));
                }
            }
            catch (Exception e)
            {
                // An exception partway through keeps the items that were already added.
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }

            // More pages are offered only if the page loaded, had results and did not say there
            // were no more.
            haveNextPage = initSearchComplete && haveResults && haveMoreResults;

            if (searchOrLoadMore)
            {
                if (!initSearchComplete)
                {
                    callbacks.onSearchError();
                }
                else
                {
                    if (!haveResults || items.size() == 0)
                    {
                        callbacks.onNoResultsFound();
                    }
                    else
                    {
                        // Records the query only on success, so it becomes the query that loadMore
                        // pages through.
                        currentResult = currentSearch;
                        callbacks.onSearchComplete(items);
                    }
                }
            }
            else
            {
                if (!initSearchComplete)
                {
                    callbacks.onLoadMoreError();
                }
                else
                {
                    // An empty load-more page is reported as the end of results, not as an error.
                    if (!haveMoreResults || !haveResults || items.size() == 0)
                    {
                        callbacks.onNoMoreResults();
                    }
                    else
                    {
                        callbacks.onLoadMoreComplete(items);
                    }
                }
            }
        }
    }

    /**
     * Versions before Lollipop lack evaluateJavascript, so there the script runs as a javascript:
     * URL instead.
     */
    public void evaluateJavascript(WebView webView, String script)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.evaluateJavascript(script, null);
        }
        else
        {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Snapshot of the paging state only; loadFinished, timedOut and searchOrLoadMore are not
     * included.
     */
    public Data getData()
    {
        return new Data(currentSearch, currentResult, page, haveNextPage);
    }

    public void applyData(Data data)
    {
        currentSearch = data.getCurrentSearch();
        currentResult = data.getCurrentResult();
        page = data.getPage();
        haveNextPage = data.haveNextPage();
    }

    public static class Data implements Parcelable
    {
        public static final Creator<Data> CREATOR = new Creator<Data>()
        {
            @Override
            public Data createFromParcel(Parcel in)
            {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size)
            {
                return new Data[size];
            }
        };

        private String currentSearch;
        private String currentResult;
        private int page;
        private boolean haveNextPage;

        public Data(String currentSearch, String currentResult, int page, boolean haveNextPage)
        {
            this.currentSearch = currentSearch;
            this.currentResult = currentResult;
            this.page = page;
            this.haveNextPage = haveNextPage;
        }

        protected Data(Parcel in)
        {
            currentSearch = in.readString();
            currentResult = in.readString();
            page = in.readInt();
            // Fields must be read in the same order that writeToParcel writes them. The boolean
            // travels as a byte, where any nonzero value means true.
            haveNextPage = in.readByte() != 0;
        }

        public String getCurrentSearch()
        {
            return currentSearch;
        }

        public void setCurrentSearch(String currentSearch)
        {
            this.currentSearch = currentSearch;
        }

        public String getCurrentResult()
        {
            return currentResult;
        }

        public void setCurrentResult(String currentResult)
        {
            this.currentResult = currentResult;
        }

        public int getPage()
        {
            return page;
        }

        public void setPage(int page)
        {
            this.page = page;
        }

        public boolean haveNextPage()
        {
            return haveNextPage;
        }

        public void setHaveNextPage(boolean haveNextPage)
        {
            this.haveNextPage = haveNextPage;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(currentSearch);
            dest.writeString(currentResult);
            dest.writeInt(page);
            dest.writeByte((byte) (haveNextPage ? 1 : 0));
        }
    }

}
