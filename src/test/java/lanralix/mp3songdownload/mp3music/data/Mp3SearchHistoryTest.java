/*
 * Checks Mp3SearchHistory with a limit of 3. Searching a, b, a, c, d moves the repeated a to the
 * front instead of adding it twice. It then drops b, the oldest entry, once d goes past the limit,
 * giving d, c, a. A new instance loads the saved list unchanged.
 */
package lanralix.mp3songdownload.mp3music.data;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Mp3SearchHistoryTest {

    @Test
    public void newestFirstWithoutRepeatsWithinTheLimitAndKeptAcrossStarts() {
        Context context = RuntimeEnvironment.getApplication();
        Mp3SearchHistory history = new Mp3SearchHistory(3);
        history.loadHistory(context);
        for (String query : new String[]{"a", "b", "a", "c", "d"})
            history.search(query);
        assertEquals(Arrays.asList("d", "c", "a"), history.getHistory(context));
        history.saveHistory(context);

        Mp3SearchHistory next = new Mp3SearchHistory(3);
        next.loadHistory(context);
        assertEquals(Arrays.asList("d", "c", "a"), next.getHistory(context));
    }
}
