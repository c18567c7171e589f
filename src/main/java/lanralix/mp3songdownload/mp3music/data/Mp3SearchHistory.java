package lanralix.mp3songdownload.mp3music.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The searched queries, newest first, each once, at most limit of them. loadHistory and
 * saveHistory keep them in the app's preferences across starts.
 */
public class Mp3SearchHistory {

    private static final String PREFERENCES_NAME = "mp3_search_history";
    private static final String KEY_HISTORY = "history";

    private final int limit;
    private final ArrayList<String> history = new ArrayList<>();

    public Mp3SearchHistory(int limit) {
        this.limit = limit;
    }

    public void loadHistory(Context context) {
        history.clear();
        final String json = preferences(context).getString(KEY_HISTORY, null);
        if (json != null) {
            try {
                final List<String> saved = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (saved != null)
                    for (String query : saved)
                        if (query != null && !history.contains(query) && history.size() < limit)
                            history.add(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveHistory(Context context) {
        preferences(context).edit().putString(KEY_HISTORY, new Gson().toJson(history)).apply();
    }

    /**
     * Records a query as the newest entry, dropping an earlier copy of it and the oldest entry
     * beyond the limit.
     */
    public void search(String query) {
        history.remove(query);
        history.add(0, query);
        while (history.size() > limit)
            history.remove(history.size() - 1);
    }

    public List<String> getHistory(Context context) {
        return new ArrayList<>(history);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
