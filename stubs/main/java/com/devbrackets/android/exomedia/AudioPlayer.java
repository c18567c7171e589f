// Stand-in for ExoMedia 4.x's com.devbrackets.android.exomedia.AudioPlayer (ExoMedia 4 is not to be
// had here): the members the app's audioplayer.AudioPlayer calls, handing the playing on to the
// platform's android.media.MediaPlayer.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

public class AudioPlayer {

    private final Context context;
    /**
     * Playback in this stub always goes through the platform MediaPlayer, whereas ExoMedia's
     * AudioPlayer plays through ExoPlayer on devices that support it.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompletionListener onSeekCompletionListener;
    private OnBufferUpdateListener onBufferUpdateListener;
    private OnErrorListener onErrorListener;

    /** True once MediaPlayer has taken the data source; prepareAsync is sent only then. */
    private boolean sourceSet;
    /** True from the prepared callback until the next reset or error. */
    private boolean prepared;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (onSeekCompletionListener != null) {
                    onSeekCompletionListener.onSeekComplete();
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onBufferUpdateListener != null) {
                    onBufferUpdateListener.onBufferingUpdate(percent);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return reportError(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
    }

    private boolean reportError(Exception e) {
        prepared = false;
        return onErrorListener != null && onErrorListener.onError(e);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    /**
     * A source that cannot be opened is reported to the error listener from the main thread's
     * queue, as the player's own errors are, after the caller has finished setting up.
     */
    public void setDataSource(Uri uri) {
        sourceSet = false;
        prepared = false;
        try {
            mediaPlayer.setDataSource(context, uri);
            sourceSet = true;
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(e);
                }
            });
        }
    }

    public void prepareAsync() {
        if (!sourceSet) {
            return;
        }
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            reportError(e);
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long milliseconds) {
        if (prepared) {
            mediaPlayer.seekTo((int) milliseconds);
        }
    }

    public void reset() {
        // An error still queued belongs to the source being dropped.
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        sourceSet = false;
        mediaPlayer.reset();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        sourceSet = false;
        mediaPlayer.release();
    }

    /** In milliseconds; 0 until prepared. */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** In milliseconds; 0 until prepared. */
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        onSeekCompletionListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        onBufferUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
