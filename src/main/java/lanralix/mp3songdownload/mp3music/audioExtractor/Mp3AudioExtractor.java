/*
 * Fetches a video's watch page and turns the player JSON inside it into a list of streams and a
 * details object for a subclass. connect builds the URL from the configured site address. A new
 * worker thread then runs fetchPage, readPlayerResponse, readStreams and readVideoMeta in that
 * order, each feeding the next. Any exception from these steps ends the run and goes to the
 * exception listener, or to the log when none is set. Otherwise onExtractionComplete runs, and
 * both outcomes are posted to the main thread.
 */
package lanralix.mp3songdownload.mp3music.audioExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lanralix.mp3songdownload.mp3music.Mp4ConnectUtil;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the streams of a video from its page on the video site (the pref_key_video_site
 * setting): the page's "ytInitialPlayerResponse" JSON lists them under streamingData (formats and
 * adaptiveFormats, each with itag and url) and the video's details under videoDetails. The page is
 * fetched on a worker thread; the result, or the exception, is reported on the main thread.
 */
public abstract class Mp3AudioExtractor
{
    /**
     * Name searched for in the page text; the first '{' after its first occurrence starts the
     * JSON.
     */
    private static final String PLAYER_RESPONSE_MARK = "ytInitialPlayerResponse";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private onJsEvaluatorExceptionListener onJsEvaluatorExceptionListener;

    public interface onJsEvaluatorExceptionListener
    {
        void onJsEvaluatorException(Exception e);
    }

    public Mp3AudioExtractor(Context context)
    {
        // Keeps the application context, so the worker thread started by connect does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Called on the main thread with the streams that have a URL (an empty list when the page lists
     * none) and the video's details.
     */
    protected abstract void onExtractionComplete(List<MpFile> files, Mp3VideoMeta videoMeta);

    public void setOnJsEvaluatorExceptionListener(onJsEvaluatorExceptionListener listener)
    {
        this.onJsEvaluatorExceptionListener = listener;
    }

    public void connect(final String videoId)
    {
        // HttpUrl encodes the id as the v parameter. HttpUrl.get throws IllegalArgumentException
        // for an address that is not a valid http or https URL, and it does so on the caller's
        // thread before any worker starts.
        final HttpUrl url = HttpUrl.get(Mp4ConnectUtil.getVideoSiteUrl(context) + "/watch").newBuilder()
                .addQueryParameter("v", videoId)
                .build();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final String page = fetchPage(url);
                    final JsonObject playerResponse = readPlayerResponse(page);
                    final List<MpFile> files = readStreams(playerResponse);
                    final Mp3VideoMeta videoMeta = readVideoMeta(playerResponse, videoId);

                    // The lists are built fully on the worker thread and handed over only through
                    // this post, so the subclass reads them on the main thread.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onExtractionComplete(files, videoMeta);
                        }
                    });
                }
                catch (final Exception e)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The listener field is read when this runs on the main thread, not
                            // when the failure happens; setting it before connect is enough for it
                            // to be seen.
                            if (onJsEvaluatorExceptionListener != null)
                            {
                                onJsEvaluatorExceptionListener.onJsEvaluatorException(e);
                            }
                            else
                            {
                                Log.e(Mp3AudioExtractor.class.getName(), Log.getStackTraceString(e));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private static String fetchPage(HttpUrl url) throws Exception
    {
        // A fresh client per fetch, with 10 s to connect and 30 s allowed between reads.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .build();

        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute())
        {
            // A non-2xx status such as 404 becomes the message unexpected_code_404.
            if (!response.isSuccessful() || response.body() == null)
            {
                throw new Exception("unexpected_code_" + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * The JSON object assigned to ytInitialPlayerResponse in the page's script.
     */
    private static JsonObject readPlayerResponse(String page) throws Exception
    {
        int mark = page.indexOf(PLAYER_RESPONSE_MARK);
        // A missing mark and a mark with no later '{' both give -1 here.
        int start = mark < 0 ? -1 : page.indexOf('{', mark);
        if (start < 0)
        {
            throw new Exception("player_response_not_found");
        }

        // parseReader on a JsonReader reads only one value, so the script text after the object's
        // closing brace is never parsed. A value that is not an object makes getAsJsonObject
        // throw, and connect reports that as a failure.
        JsonReader reader = new JsonReader(new StringReader(page.substring(start)));
        reader.setLenient(true);
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    private static List<MpFile> readStreams(JsonObject playerResponse)
    {
        List<MpFile> files = new ArrayList<>();
        // getAsJsonObject returns null for a missing member, so a page without streamingData gives
        // an empty list, not an error.
        JsonObject streamingData = playerResponse.getAsJsonObject("streamingData");
        if (streamingData == null)
        {
            return files;
        }

        // Muxed formats are added before adaptive ones, and a caller that takes the first matching
        // itag sees them in this order.
        for (String key : new String[]{"formats", "adaptiveFormats"})
        {
            JsonArray formats = streamingData.getAsJsonArray(key);
            if (formats == null)
            {
                continue;
            }
            for (JsonElement element : formats)
            {
                JsonObject format = element.getAsJsonObject();
                // Streams whose address is not given plainly (no "url") cannot be fetched.
                if (format.has("itag") && format.has("url"))
                {
                    files.add(new MpFile(new MpFormat(format.get("itag").getAsInt()), format.get("url").getAsString()));
                }
            }
        }
        return files;
    }

    private static Mp3VideoMeta readVideoMeta(JsonObject playerResponse, String videoId)
    {
        JsonObject details = playerResponse.getAsJsonObject("videoDetails");
        if (details == null)
        {
            // Without videoDetails the requested id is kept, title and author are null and the
            // length is 0.
            return new Mp3VideoMeta(videoId, null, null, 0);
        }
        // Each missing field falls back the same way. lengthSeconds may be a string such as "185",
        // which getAsLong parses to 185.
        return new Mp3VideoMeta(
                details.has("videoId") ? details.get("videoId").getAsString() : videoId,
                details.has("title") ? details.get("title").getAsString() : null,
                details.has("author") ? details.get("author").getAsString() : null,
                details.has("lengthSeconds") ? details.get("lengthSeconds").getAsLong() : 0);
    }
}
