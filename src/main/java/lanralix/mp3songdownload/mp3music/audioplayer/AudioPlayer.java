/*
 * Wraps an ExoMedia audio player with its own status code, a prepared flag and one listener slot
 * for each kind of event. `setSource` resets the player, gives it a URI and starts asynchronous
 * preparation. The underlying prepared callback sets the flag and, if `startOnPrepared` is set,
 * calls `play`. `play`, `pause` and `seekTo` do nothing until the flag is set. `play` starts the
 * progress task, while `pause`, `reset` and completion cancel it. Every status change goes through
 * `setStatus`, which reports it to the status listener.
 */
package lanralix.mp3songdownload.mp3music.audioplayer;

import android.content.Context;
import android.media.AudioManager;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

import java.util.Locale;

import lanralix.mp3songdownload.mp3music.DelayTask;
import lanralix.mp3songdownload.mp3music.RepeatTask;

public class AudioPlayer
{
    /**
     * Status codes kept in `status` and passed to the status listener: `setSource` gives INIT then
     * PREPARING, the prepared callback gives PREPARED, `play` or `pause` give PLAYING or PAUSE,
     * and any underlying error gives ERROR.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_PREPARED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_ERROR = 5;

    /**
     * Period handed to the progress task together with a zero initial delay.
     */
    public static final int PROGRESS_UPDATE_PERIOD = 500;

    private Context context;

    private com.devbrackets.android.exomedia.AudioPlayer audioPlayer;

    private RepeatTask progressTask;

    /**
     * Gates `play`, `pause` and `seekTo`; it is true only from the underlying prepared callback
     * until the next `reset` or `setSource`.
     */
    private boolean prepared;

    /**
     * When true, the prepared callback calls `play`, so preparing a source also starts it.
     */
    private boolean startOnPrepared;

    private Mp3PlaySource currentSource;

    private OnCompletionListener onCompletionListener;

    private OnProgressUpdateListener onProgressUpdateListener;

    private OnPreparedListener onPreparedListener;

    private OnBufferingUpdateListener onBufferingUpdateListener;

    private OnStartListener onStartListener;

    private OnPauseListener onPauseListener;

    private OnStatusChangeListener onStatusChangeListener;

    private OnSeekListener onSeekListener;

    private OnReleaseListener onReleaseListener;

    private OnErrorListener onErrorListener;

    private int status;

    /**
     * True from `seekTo` until the underlying seek-completion callback, `reset` or `setSeeking`
     * clears it.
     */
    private boolean seeking;

    /**
     * Buffered length in the player's duration units; it stays 0 until the player is prepared.
     */
    private int bufferLength;

    public AudioPlayer(Context context)
    {
        this.context = context;
        initialize();
    }

    private void initialize()
    {
        // Only the constructor calls `initialize`, so each wrapper owns exactly one underlying
        // player for its whole life.
        audioPlayer = new com.devbrackets.android.exomedia.AudioPlayer(context);
        prepared = false;
        startOnPrepared = false;
        currentSource = null;
        bufferLength = 0;

        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        progressTask = new RepeatTask(progressRunnable(), 0L, PROGRESS_UPDATE_PERIOD);

        audioPlayer.setOnCompletionListener(new com.devbrackets.android.exomedia.listener.OnCompletionListener()
        {
            @Override
            public void onCompletion()
            {
                // The progress task stops and playback rewinds to 0, so a later `play` restarts
                // the track from the beginning.
                progressTask.cancel();
                audioPlayer.seekTo(0);

                // After a 500 delay, the completion listener runs before the status becomes PAUSE
                // and the pause listener fires.
                new DelayTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (AudioPlayer.this.onCompletionListener != null)
                        {
                            AudioPlayer.this.onCompletionListener.onCompletion(AudioPlayer.this);
                        }

                        // PAUSE rather than INIT, and `prepared` stays true, so `play` can restart
                        // the finished source without preparing it again.
                        setStatus(STATUS_PAUSE);

                        if (onPauseListener != null)
                        {
                            onPauseListener.onPause(AudioPlayer.this);
                        }
                    }
                }, 500).start();
            }
        });
        audioPlayer.setOnSeekCompletionListener(new OnSeekCompletionListener()
        {
            @Override
            public void onSeekComplete()
            {
                seeking = false;
            }
        });
        audioPlayer.setOnPreparedListener(new com.devbrackets.android.exomedia.listener.OnPreparedListener()
        {
            @Override
            public void onPrepared()
            {
                prepared = true;
                setStatus(STATUS_PREPARED);

                if (onPreparedListener != null)
                {
                    onPreparedListener.onPrepared(AudioPlayer.this);
                }

                // This check comes after `prepared` is set, because `play` does nothing while
                // `prepared` is false.
                if (startOnPrepared)
                {
                    AudioPlayer.this.play();
                }
            }
        });
        audioPlayer.setOnBufferUpdateListener(new OnBufferUpdateListener()
        {
            @Override
            public void onBufferingUpdate(int percent)
            {
                if (prepared)
                {
                    // Converts the percentage into a position in the duration's units, for example
                    // 40 percent of 180000 gives 0.4 × 180000 = 72000.
                    bufferLength = (int) (percent / 100.0F * AudioPlayer.this.getDuration());
                }

                // The listener is called even before preparation, and then receives the last
                // stored length, which is 0 after a reset.
                if (onBufferingUpdateListener != null)
                {
                    onBufferingUpdateListener.onBufferingUpdate(AudioPlayer.this, bufferLength, percent);
                }
            }
        });
        audioPlayer.setOnErrorListener(new com.devbrackets.android.exomedia.listener.OnErrorListener()
        {
            @Override
            public boolean onError(Exception e)
            {
                setStatus(STATUS_ERROR);

                if (onErrorListener != null)
                {
                    onErrorListener.onError(e);
                }
                return false;
            }
        });

        // The status listener cannot be set yet because the constructor is still running, so
        // nobody is told about this INIT.
        setStatus(STATUS_INIT);
    }

    public void setSource(Mp3PlaySource source)
    {
        // Calling `reset` first cancels progress, clears state and reports INIT, so the status
        // listener sees INIT and then PREPARING. The source must not be null, because `getUri` is
        // called on it.
        reset();
        audioPlayer.setDataSource(source.getUri());
        prepared = false;
        setStatus(STATUS_PREPARING);
        currentSource = source;
        // Preparation is asynchronous, so a `play` call made before the prepared callback is
        // ignored. Starting automatically relies on `startOnPrepared`.
        audioPlayer.prepareAsync();
    }

    public void play()
    {
        // When the player is not prepared, the call is silently ignored and no listener or status
        // change happens.
        if (prepared)
        {
            audioPlayer.start();
            progressTask.start();

            if (onStartListener != null)
            {
                onStartListener.onStart(AudioPlayer.this);
            }

            // The status changes after the start listener runs, so `getStatus` inside that
            // listener still returns the previous status.
            setStatus(STATUS_PLAYING);
        }
    }

    /**
     * Behaves exactly like `setSource`; playback begins only if `startOnPrepared` is true.
     */
    public void playSource(Mp3PlaySource source)
    {
        setSource(source);
    }

    public void pause()
    {
        if (prepared)
        {
            audioPlayer.pause();
            progressTask.cancel();

            if (onPauseListener != null)
            {
                onPauseListener.onPause(AudioPlayer.this);
            }

            setStatus(STATUS_PAUSE);
        }
    }

    public void seekTo(long target)
    {
        if (prepared)
        {
            // The flag is set before the underlying seek so that `isSeeking` reports true while
            // the seek is in progress.
            seeking = true;
            audioPlayer.seekTo(target);

            if (onSeekListener != null)
            {
                onSeekListener.onSeek(AudioPlayer.this);
            }
        }
    }

    public void reset()
    {
        // Progress updates stop before the underlying player is reset and the state fields are
        // cleared.
        progressTask.cancel();
        audioPlayer.reset();
        seeking = false;
        prepared = false;
        currentSource = null;
        bufferLength = 0;
        setStatus(STATUS_INIT);
    }

    private Runnable progressRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                if (onProgressUpdateListener != null)
                {
                    double currentProgress = audioPlayer.getCurrentPosition();
                    double totalDuration = audioPlayer.getDuration();
                    // For example, position 45000 of duration 180000 gives 25. A duration of 0
                    // gives NaN, which the cast below turns into 0.
                    double currentProgressPercent = currentProgress / totalDuration * 100;

                    // The position is read a second time here, so it may differ slightly from the
                    // value used for the percentage.
                    onProgressUpdateListener.onProgressUpdate(AudioPlayer.this, audioPlayer.getCurrentPosition(), (int) currentProgressPercent);
                }
            }
        };
    }

    public boolean isPlaying()
    {
        return audioPlayer.isPlaying();
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    ///////////////////////////////////
    // Callbacks
    ///////////////////////////////////

    public void setOnCompletionListener(OnCompletionListener onCompletionListener)
    {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener)
    {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener)
    {
        this.onProgressUpdateListener = onProgressUpdateListener;
    }

    public String formatTime(long seconds)
    {
        // Takes whole seconds, for example 125 gives "02:05". Minutes are not wrapped into hours,
        // so 3725 gives "62:05".
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public long getDuration()
    {
        return audioPlayer.getDuration();
    }

    public String getFormattedDuration()
    {
        // The duration is in milliseconds and is truncated to whole seconds before formatting.
        return formatTime(audioPlayer.getDuration() / 1000);
    }

    public String getFormattedProgress()
    {
        return formatTime(audioPlayer.getCurrentPosition() / 1000);
    }

    public long getProgress()
    {
        return audioPlayer.getCurrentPosition();
    }

    public Context getContext()
    {
        return context;
    }

    public com.devbrackets.android.exomedia.AudioPlayer getMediaPlayer()
    {
        return audioPlayer;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener)
    {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener)
    {
        this.onErrorListener = onErrorListener;
    }

    public long getBufferLength()
    {
        return bufferLength;
    }

    /**
     * Resets and releases the underlying player, then tells the release listener; the service
     * uses that signal to stop itself.
     */
    public void release()
    {
        // Calling `reset` first cancels the progress task and reports INIT before the underlying
        // player is released and the release listener is told.
        reset();
        audioPlayer.release();

        if (onReleaseListener != null)
        {
            onReleaseListener.onRelease();
        }
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Public, and it notifies the listener on every call, including when the status does not
     * change.
     */
    public void setStatus(int status)
    {
        this.status = status;

        if (onStatusChangeListener != null)
        {
            onStatusChangeListener.onStatusChange(this, status);
        }
    }

    public Mp3PlaySource getCurrentSource()
    {
        return currentSource;
    }

    /**
     * Replaces the stored source without loading it into the player.
     */
    public void setCurrentSource(Mp3PlaySource currentSource)
    {
        this.currentSource = currentSource;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener)
    {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public void setOnStartListener(OnStartListener onStartListener)
    {
        this.onStartListener = onStartListener;
    }

    public void setOnPauseListener(OnPauseListener onPauseListener)
    {
        this.onPauseListener = onPauseListener;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener)
    {
        this.onSeekListener = onSeekListener;
    }

    public void setOnReleaseListener(OnReleaseListener onReleaseListener)
    {
        this.onReleaseListener = onReleaseListener;
    }

    public boolean isStartOnPrepared()
    {
        return startOnPrepared;
    }

    public void setStartOnPrepared(boolean startOnPrepared)
    {
        this.startOnPrepared = startOnPrepared;
    }

    public boolean isSeeking()
    {
        return seeking;
    }

    public void setSeeking(boolean seeking)
    {
        this.seeking = seeking;
    }

    public interface OnCompletionListener
    {
        void onCompletion(AudioPlayer audioPlayer);
    }

    public interface OnPreparedListener
    {
        void onPrepared(AudioPlayer audioPlayer);
    }

    public interface OnProgressUpdateListener
    {
        /**
         * `currentDuration` is the current position and `progress` is that position as a whole
         * percentage of the duration.
         */
        void onProgressUpdate(AudioPlayer audioPlayer, long currentDuration, int progress);
    }

    public interface OnBufferingUpdateListener
    {
        /**
         * `bufferLength` is derived from `percent` and the duration, and `percent` is the raw
         * value from the underlying player.
         */
        void onBufferingUpdate(AudioPlayer audioPlayer, long bufferLength, int percent);
    }

    public interface OnErrorListener
    {
        void onError(Exception e);
    }

    public interface OnPauseListener
    {
        void onPause(AudioPlayer audioPlayer);
    }

    public interface OnStartListener
    {
        void onStart(AudioPlayer audioPlayer);
    }

    public interface OnSeekListener
    {
        void onSeek(AudioPlayer audioPlayer);
    }

    public interface OnStatusChangeListener
    {
        void onStatusChange(AudioPlayer audioPlayer, int status);
    }

    public interface OnReleaseListener
    {
        void onRelease();
    }
}
