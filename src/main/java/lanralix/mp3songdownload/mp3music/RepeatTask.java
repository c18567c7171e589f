package lanralix.mp3songdownload.mp3music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread after an initial delay and then again every period until
 * cancelled. start() while running starts over from the initial delay.
 */
public class RepeatTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final long initialDelay;
    private final long period;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, period);
            runnable.run();
        }
    };

    public RepeatTask(Runnable runnable, long initialDelay, long period) {
        this.runnable = runnable;
        this.initialDelay = initialDelay;
        this.period = period;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, initialDelay);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
