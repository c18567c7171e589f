/*
 * Hosts the MP3 player dialog over an empty layout and ties it to the audio player service while
 * the screen is started. onStart binds to the service and onStop unbinds it. Once the service
 * connects, its player events are relayed into the dialog's callbacks and the dialog receives the
 * service's player. The launching intent then picks what to show: a new source from the intent's
 * URI, the dialog's previous source, or nothing, in which case a toast appears and the screen
 * finishes. Dismissing the dialog finishes the activity.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import lanralix.mp3songdownload.mp3music.ActivityCompat;
import lanralix.mp3songdownload.mp3music.FileUtil;
import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.ToastCompat;
import lanralix.mp3songdownload.mp3music.audioplayer.AudioPlayer;
import lanralix.mp3songdownload.mp3music.audioplayer.AudioPlayerServiceMp3;
import lanralix.mp3songdownload.mp3music.audioplayer.Mp3AudioPlayerDialog;
import lanralix.mp3songdownload.mp3music.audioplayer.Mp3PlaySource;

public class PlayerPage extends ActivityCompat {

    /**
     * Null until the first onServiceConnected sets it, and never reset afterwards, so onStop and
     * callers of the getter must expect null before a connection.
     */
    private AudioPlayerServiceMp3 audioPlayerServiceMp3;
    /**
     * Created in onCreate and used without null checks by every connection callback, so it must
     * exist before onStart's binding can connect.
     */
    private Mp3AudioPlayerDialog mp3AudioPlayerDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast assumes the service hands back its ServiceBinder, and any other binder type
            // throws ClassCastException here.
            audioPlayerServiceMp3 = ((AudioPlayerServiceMp3.ServiceBinder) binder).getService();
            // Each service event is wrapped in a Runnable passed to runOnUiThreadCompat, then
            // relayed with the same arguments to the dialog callback of the same name. The
            // parameters are final so the Runnables can capture them.
            audioPlayerServiceMp3.setCallbacks(new AudioPlayerServiceMp3.Callbacks() {
                @Override
                public void onCompletion(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onCompletion(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPrepared(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onPrepared(audioPlayer);
                        }
                    });
                }

                @Override
                public void onStart(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onStart(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPause(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onPause(audioPlayer);
                        }
                    });
                }

                @Override
                public void onSeek(final AudioPlayer audioPlayer) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onSeek(audioPlayer);
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final AudioPlayer audioPlayer, final long position, final int progress) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onProgressUpdate(audioPlayer, position, progress);
                        }
                    });
                }

                @Override
                public void onBufferingUpdate(final AudioPlayer audioPlayer, final long position, final int percent) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onBufferingUpdate(audioPlayer, position, percent);
                        }
                    });
                }

                @Override
                public void onError(final Exception exception) {
                    runOnUiThreadCompat(new Runnable() {
                        @Override
                        public void run() {
                            mp3AudioPlayerDialog.getCallbacks().onError(exception);
                            // Closing comes after the error callback, so the dialog reports the
                            // error before it goes away.
                            mp3AudioPlayerDialog.close();
                        }
                    });
                }
            });
            // The player is applied before any show call below, so whichever source is shown plays
            // on the service's player.
            mp3AudioPlayerDialog.applyAudioPlayer(audioPlayerServiceMp3.getAudioPlayer());
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                // Optional display name, and null when the extra is absent.
                String name = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (uri != null) {
                    if (name == null) {
                        // For example, a content URI sent without EXTRA_TEXT gets its name from
                        // FileUtil, while an http URI is named by its full string. The scheme
                        // match is case-sensitive, so "FILE" takes the else branch.
                        if (uri.getScheme() != null && (uri.getScheme().equals("file") || uri.getScheme().equals("content"))) {
                            name = FileUtil.getFileNameFromUri(uri);
                        } else {
                            name = uri.toString();
                        }
                    }
                    mp3AudioPlayerDialog.show(new Mp3PlaySource(uri, name));
                } else if (mp3AudioPlayerDialog.getMp3PlaySource() != null) {
                    mp3AudioPlayerDialog.show();
                } else {
                    ToastCompat.showText(getApplicationContext(), getString(R.string.no_source_selected), Toast.LENGTH_SHORT);
                    finish();
                }
                // Clearing the data means the next connection after a later onStart does not
                // replay this URI. It falls through to the previous-source branch instead.
                getIntent().setData(null);
            } else {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the callbacks are detached here, and the field keeps its reference to the
            // service.
            audioPlayerServiceMp3.setCallbacks(null);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed. Every onStart binds once, and onStop
        // undoes that binding.
        bindService(new Intent(getApplicationContext(), AudioPlayerServiceMp3.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callbacks are cleared once the first connection has set the service, before
        // unbinding, so no event is forwarded to a stopped screen. The binding from onStart is
        // undone even when it has not connected yet.
        if (audioPlayerServiceMp3 != null) {
            audioPlayerServiceMp3.setCallbacks(null);
        }
        unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect. The
        // dark-mode flag picks the transparent variant.
        if (ThemeSwitcher.getTheme(this)) {
            setTheme(R.style.ThemeTransparent_1);
        } else {
            setTheme(R.style.ThemeTransparent_0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);
        // Built here, before any binding can connect and use it.
        mp3AudioPlayerDialog = new Mp3AudioPlayerDialog(this);
        // Finishing on dismiss ends the activity, which reaches onStop and unbinds the service.
        mp3AudioPlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Returns null until the service has connected at least once.
     */
    public AudioPlayerServiceMp3 getAudioPlayerServiceMp3() {
        return audioPlayerServiceMp3;
    }
}
