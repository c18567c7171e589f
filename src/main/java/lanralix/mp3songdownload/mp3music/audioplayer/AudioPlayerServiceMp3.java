/*
 * Background Android service that owns one `AudioPlayer`, with `startOnPrepared` set so that a
 * loaded source starts playing. Commands arrive as intent extras in `onStartCommand`, and bound
 * clients reach the same service, and through it the player, via `ServiceBinder`. Most player
 * events are forwarded to a single `Callbacks` object. Each progress tick while playing calls
 * `startForeground` with a progress notification, every status other than PLAYING removes it, and
 * the release listener stops the service.
 */
package lanralix.mp3songdownload.mp3music.audioplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.ToastCompat;
import lanralix.mp3songdownload.mp3music.view.PlayerPage;

public class AudioPlayerServiceMp3 extends Service
{
    /**
     * Extra key whose value must be one of the COMMAND_ values below. `onStartCommand` calls
     * `equals` on it, so an intent without this extra cannot be handled.
     */
    public static final String COMMAND = "command";

    public static final String COMMAND_PLAY_SOURCE = "command_play_source";

    public static final String COMMAND_PLAY_CURRENT = "command_play_current";

    public static final String COMMAND_PAUSE = "command_pause";

    public static final String COMMAND_SEEK = "command_seek";

    public static final String COMMAND_SET_SOURCE = "command_set_source";

    public static final String COMMAND_RESET = "command_reset";

    public static final String COMMAND_RELEASE = "command_release";

    /**
     * Extra holding a long seek target, read as 0 when absent.
     */
    public static final String PARAM_SEEK_TARGET = "param_seek_target";

    /**
     * Extra holding an `Mp3PlaySource` parcelable, used by the play-source and set-source
     * commands.
     */
    public static final String PARAM_PLAY_SOURCE = "param_play_source";

    private static final String NOTIFICATION_CHANNEL_ID = "Playing";

    private static final int NOTIFICATION_ID = 56;

    /**
     * Bound clients cast the returned binder to `ServiceBinder` and call `getService` to reach
     * this instance.
     */
    private ServiceBinder serviceBinder = new ServiceBinder();

    /**
     * Single listener slot that `setCallbacks` replaces; every forwarder checks it for null, so
     * events are dropped while it is unset.
     */
    private Callbacks callbacks;

    private AudioPlayer audioPlayer;

    private Mp3Notification mp3Notification;

    @Override
    public IBinder onBind(Intent intent)
    {
        return serviceBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mp3Notification = new Mp3Notification(this, NOTIFICATION_CHANNEL_ID, NOTIFICATION_ID, R.drawable.ic_play_misic);

        audioPlayer = new AudioPlayer(this);
        // Because `playSource` and `setSource` behave identically, this flag makes the play-source
        // and set-source commands both start playback once the source is prepared.
        audioPlayer.setStartOnPrepared(true);
        audioPlayer.setOnStatusChangeListener(new AudioPlayer.OnStatusChangeListener()
        {
            @Override
            public void onStatusChange(AudioPlayer audioPlayer, int status)
            {
                // The foreground notification is posted only from progress ticks. Every status
                // except PLAYING removes it, and PLAYING leaves it for the next tick to post.
                switch (status)
                {
                    case AudioPlayer.STATUS_INIT:
                        stopForeground(true);
                        break;
                    case AudioPlayer.STATUS_PREPARING:
                        stopForeground(true);
                        break;
                    case AudioPlayer.STATUS_PREPARED:
                        stopForeground(true);
                        break;
                    case AudioPlayer.STATUS_PLAYING:
                        break;
                    case AudioPlayer.STATUS_PAUSE:
                        stopForeground(true);
                        break;
                    case AudioPlayer.STATUS_ERROR:
                        stopForeground(true);
                        break;
                }
            }
        });
        audioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(AudioPlayer audioPlayer)
            {
                if (callbacks != null)
                {
                    callbacks.onPrepared(audioPlayer);
                }
            }
        });
        audioPlayer.setOnProgressUpdateListener(new AudioPlayer.OnProgressUpdateListener()
        {
            @Override
            public void onProgressUpdate(AudioPlayer audioPlayer, long currentDuration, int progress)
            {
                // Requiring an active source and a playing player stops a tick that arrives after
                // pause or reset from posting the notification again.
                if (audioPlayer != null && audioPlayer.getCurrentSource() != null && audioPlayer.isPlaying())
                {
                    // A NullPointerException raised during this tick is logged here and does not
                    // propagate to the caller.
                    try
                    {
                        String audioProgressFormatted = audioPlayer.getFormattedProgress() + "/" + audioPlayer.getFormattedDuration();

                        // Calling `startForeground` with the same ID on every tick updates one
                        // notification in place with the track name, elapsed/total time and
                        // percentage.
                        startForeground(NOTIFICATION_ID, mp3Notification.notificationProgress(
                                audioPlayer.getCurrentSource().getName(),
                                getString(R.string.audio_player_notification_info) + " • " + audioProgressFormatted,
                                progress,
                                false,
                                notificationIntent()));

                        if (callbacks != null)
                        {
                            callbacks.onProgressUpdate(audioPlayer, currentDuration, progress);
                        }
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(AudioPlayerServiceMp3.class.getName(), Log.getStackTraceString(e));
                    }
                }
            }
        });
        audioPlayer.setOnBufferingUpdateListener(new AudioPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(AudioPlayer audioPlayer, long bufferLength, int percent)
            {
                if (callbacks != null)
                {
                    callbacks.onBufferingUpdate(audioPlayer, bufferLength, percent);
                }
            }
        });
        audioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(AudioPlayer audioPlayer)
            {
                if (callbacks != null)
                {
                    callbacks.onCompletion(audioPlayer);
                }
            }
        });
        audioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener()
        {
            @Override
            public void onError(Exception e)
            {
                Log.e(AudioPlayerServiceMp3.class.getName(), Log.getStackTraceString(e));
                // Every playback error shows a short toast, whether or not callbacks are set.
                ToastCompat.showText(getApplicationContext(), AudioPlayerServiceMp3.this.getString(R.string.playback_error), Toast.LENGTH_SHORT);

                if (callbacks != null)
                {
                    callbacks.onError(e);
                }
            }
        });
        audioPlayer.setOnStartListener(new AudioPlayer.OnStartListener()
        {
            @Override
            public void onStart(AudioPlayer audioPlayer)
            {
                if (callbacks != null)
                {
                    callbacks.onStart(audioPlayer);
                }
            }
        });
        audioPlayer.setOnPauseListener(new AudioPlayer.OnPauseListener()
        {
            @Override
            public void onPause(AudioPlayer audioPlayer)
            {
                if (callbacks != null)
                {
                    callbacks.onPause(audioPlayer);
                }
            }
        });
        audioPlayer.setOnSeekListener(new AudioPlayer.OnSeekListener()
        {
            @Override
            public void onSeek(AudioPlayer audioPlayer)
            {
                if (callbacks != null)
                {
                    callbacks.onSeek(audioPlayer);
                }
            }
        });
        audioPlayer.setOnReleaseListener(new AudioPlayer.OnReleaseListener()
        {
            @Override
            public void onRelease()
            {
                // A released player cannot play, so the notification is removed and the service
                // stops itself.
                stopForeground(true);
                AudioPlayerServiceMp3.this.stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String command = intent.getStringExtra(COMMAND);
            // Both extras are read for every command; the ones a command does not use fall back to
            // 0 or null.
            long seekTarget = intent.getLongExtra(PARAM_SEEK_TARGET, 0);
            Mp3PlaySource source = intent.getParcelableExtra(PARAM_PLAY_SOURCE);

            // A null intent, or a command that matches none of the constants, does nothing.
            if (command.equals(COMMAND_PLAY_SOURCE))
            {
                audioPlayer.playSource(source);
            }
            else if (command.equals(COMMAND_PLAY_CURRENT))
            {
                audioPlayer.play();
            }
            else if (command.equals(COMMAND_PAUSE))
            {
                audioPlayer.pause();
            }
            else if (command.equals(COMMAND_SEEK))
            {
                audioPlayer.seekTo(seekTarget);
            }
            else if (command.equals(COMMAND_SET_SOURCE))
            {
                audioPlayer.setSource(source);
            }
            else if (command.equals(COMMAND_RESET))
            {
                audioPlayer.reset();
            }
            else if (command.equals(COMMAND_RELEASE))
            {
                audioPlayer.release();
            }
        }
        // NOT_STICKY means the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Frees the media player also when the service ends without a release command.
        audioPlayer.getMediaPlayer().release();
        super.onDestroy();
    }

    private Intent notificationIntent()
    {
        // Activity intent handed to each progress notification.
        return new Intent(this, PlayerPage.class);
    }

    public AudioPlayer getAudioPlayer()
    {
        return audioPlayer;
    }

    public void setCallbacks(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    /**
     * Mirrors the player's listeners except status change and release, which the service handles
     * itself.
     */
    public interface Callbacks
    {
        void onCompletion(AudioPlayer audioPlayer);

        void onPrepared(AudioPlayer audioPlayer);

        void onProgressUpdate(AudioPlayer audioPlayer, long currentDuration, int progress);

        void onBufferingUpdate(AudioPlayer audioPlayer, long bufferLength, int percent);

        void onStart(AudioPlayer audioPlayer);

        void onPause(AudioPlayer audioPlayer);

        void onSeek(AudioPlayer audioPlayer);

        void onError(Exception e);
    }

    public class ServiceBinder extends Binder
    {
        public AudioPlayerServiceMp3 getService()
        {
            return AudioPlayerServiceMp3.this;
        }
    }
}
