package lanralix.mp3songdownload.mp3music;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reaches the video site, whose address is the pref_key_video_site setting (default
 * video_site_url).
 */
public class Mp4ConnectUtil {

    /**
     * The application context, set once by Mp3App.onCreate through init.
     */
    private static Context appContext;

    public interface InternetConnectionCheckCallback {
        void onResult(boolean connection);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The video site's address, without a trailing slash.
     */
    public static String getVideoSiteUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_video_site), context.getString(R.string.video_site_url));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * On a worker thread, asks whether the video site answers within timeoutMs; any HTTP answer
     * counts. The callback runs on that worker thread.
     */
    public static void checkInternetConnection(final int timeoutMs, final InternetConnectionCheckCallback callback) {
        final String url = getVideoSiteUrl(appContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .build();
                boolean connection;
                try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
                    connection = true;
                } catch (Exception e) {
                    connection = false;
                }
                callback.onResult(connection);
            }
        }).start();
    }
}
