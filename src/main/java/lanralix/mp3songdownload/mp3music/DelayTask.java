package lanralix.mp3songdownload.mp3music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable once on the main thread after a delay. start() while pending restarts the
 * delay; the task can be started again after cancel() or after it has run.
 */
public class DelayTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final long delay;

    public DelayTask(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
    }

    public void start() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }

    public void cancel() {
        handler.removeCallbacks(runnable);
    }
}
