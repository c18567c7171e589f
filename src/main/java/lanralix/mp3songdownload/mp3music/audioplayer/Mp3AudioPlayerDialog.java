/*
 * A dialog that mirrors and drives an audio player that lives in AudioPlayerServiceMp3, reached
 * through the PlayerPage activity. User actions never touch the player directly: play, pause,
 * seek, close and source changes are each sent to the service with startService, as an Intent
 * whose "command" extra names the action. Player events come back through the Callbacks object
 * returned by getCallbacks, which updates the seek bars, the time labels and whether play or pause
 * is visible. View fields stay null until onCreate runs, so every view update checks them first.
 * show() reloads the current player state through applyAudioPlayer, while show(source) starts a
 * new source and stays in the loading state until onPrepared calls setReady.
 */
package lanralix.mp3songdownload.mp3music.audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.Calendar;

import lanralix.mp3songdownload.mp3music.DialogCompat;
import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.Util;
import lanralix.mp3songdownload.mp3music.view.PlayerPage;

public class Mp3AudioPlayerDialog extends DialogCompat {

    /**
     * The current source, either as last set here or as read back from the player; null after
     * resetSource. It decides haveSource and supplies the file name shown by the callbacks.
     */
    private Mp3PlaySource mp3PlaySource;
    private TextView txtTimeElapse,txtTimeTotal;
    private Button btnPlay,btnPause,btnClose,btnDismiss;
    private IndicatorSeekBar skbAudioProgress,skbBufferProgress;
    private TextView txtFileName;
    private ProgressBar pbLoad;
    private LinearLayout layControls;
    private FrameLayout laySeekBar;
    /**
     * True while the user drags the progress bar. Progress and completion events then leave the
     * bar and the elapsed label alone, so they do not fight the finger.
     */
    private boolean barTouch = false;
    /**
     * Time in milliseconds of the last accepted play press. It gives a one-second debounce that
     * the play and pause buttons both read.
     */
    private long playPauseButtonPressedTime;
    /**
     * Bar progress captured when a drag starts, put back when the seek cannot be sent.
     */
    private long currentSeek;


    private PlayerPage activity;


    public Mp3AudioPlayerDialog(PlayerPage activity){
        super(activity);
        this.activity = activity;

    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A touch outside cancels the dialog, and no release command is sent, just as with the
        // dismiss button.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.audioplayer_layout);

        btnPlay = this.findViewById(R.id.btnPlay);
        btnPause = this.findViewById(R.id.btnPause);
        txtTimeElapse = this.findViewById(R.id.txtTimeElap);
        txtTimeTotal = this.findViewById(R.id.txtTimeTotal);
        skbAudioProgress = this.findViewById(R.id.skbAudioProgress);
        skbBufferProgress = this.findViewById(R.id.skbBufferProgress);
        txtFileName = this.findViewById(R.id.txtFileName);
        pbLoad = this.findViewById(R.id.pbLoad);
        layControls = this.findViewById(R.id.layControls);
        laySeekBar  = this.findViewById(R.id.laySeekBar);
        btnClose = this.findViewById(R.id.btnClose);
        btnDismiss = this.findViewById(R.id.btnDismiss);

        // Dismiss only hides the dialog and keeps the source, so a later show() can restore the
        // state from the player; close is the path that releases it.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounce: a press within 1000 ms of the last accepted one is dropped. With the
                // last press at 5000, a press at 5800 returns, and a press at 6001 is accepted and
                // stores 6001.
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime  > playPauseButtonPressedTime+1000){
                    playPauseButtonPressedTime = currentTime;
                }else{
                    return;
                }

                if (activity.getAudioPlayerServiceMp3() == null){
                    return;
                }
                AudioPlayer audioPlayer =  activity.getAudioPlayerServiceMp3().getAudioPlayer();
                // Play is asked for only when the player is prepared, not seeking and not already
                // playing. The buttons swap only when the service reports onStart.
                if (audioPlayer.isPrepared() && !audioPlayer.isSeeking() && !audioPlayer.isPlaying()) {
                    Intent playService = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
                    playService.putExtra("command","command_play_current");
                    activity.startService(playService);
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Pause reads the same window but never updates the timestamp. Pause is blocked
                // for one second after an accepted play press, while repeated pause presses are
                // not throttled.
                if (currentTime  <= playPauseButtonPressedTime+1000){
                    return;
                }

                if (activity.getAudioPlayerServiceMp3() == null){
                    return;
                }
                AudioPlayer audioPlayer =  activity.getAudioPlayerServiceMp3().getAudioPlayer();
                if (audioPlayer.isPrepared() && !audioPlayer.isSeeking() && audioPlayer.isPlaying()) {
                    Intent pauseService = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
                    pauseService.putExtra("command","command_pause");
                    activity.startService(pauseService);
                }

            }
        });

        skbAudioProgress.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (activity.getAudioPlayerServiceMp3() == null){
                    return;
                }
                AudioPlayer audioPlayer =  activity.getAudioPlayerServiceMp3().getAudioPlayer();
                if (!audioPlayer.isPrepared()){
                    return;
                }

                // Progress is in the player's duration unit, divided by 1000 for the label. During
                // a drag only the elapsed label follows the thumb; the player is told only when
                // the touch ends.
                long currentPosition = seekParams.progress;
                if (txtTimeElapse != null){
                    txtTimeElapse.setText(Util.secondsToTimeString(currentPosition /1000));
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                barTouch = true;
                // Remember where the drag started, so that a rejected seek can snap the thumb
                // back.
                currentSeek = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Cleared first, so progress updates move the bar again even when the seek is
                // rejected below.
                barTouch = false;
                if (activity.getAudioPlayerServiceMp3() == null) {
                    skbAudioProgress.setProgress(currentSeek);
                    return;
                }
                AudioPlayer audioPlayer =  activity.getAudioPlayerServiceMp3().getAudioPlayer();
                // If the player is not prepared or is still handling a seek, the thumb returns to
                // currentSeek instead of queuing another seek.
                if (!audioPlayer.isPrepared() || audioPlayer.isSeeking()){
                    skbAudioProgress.setProgress(currentSeek);
                    return;
                }

                long progress = seekBar.getProgress();
                Intent seekService = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
                // The target is the raw bar progress, and the bar's max comes from the player's
                // duration.
                seekService.putExtra("param_seek_target",progress);
                seekService.putExtra("command","command_seek");
                activity.startService(seekService);

            }
        });
    }


    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * 关闭窗口
     */
    public void close(){
        // Unlike dismiss, close tells the service to release the player. It then clears the views
        // and the stored source, so haveSource returns false afterwards.
        Intent releaseService = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
        releaseService.putExtra("command","command_release");
        activity.startService(releaseService);
        reset();
        this.dismiss();
    }

    /**
     * 重置窗口状态
     */
    public void reset(){
        resetUI();
        resetSource();
    }
    /**
     * Max 0 and progress 0 blank both bars, the labels read zero, and play is shown with pause
     * hidden. Each view is checked because it may not exist before onCreate.
     */
    private void resetUI() {
        if ( skbAudioProgress != null ){
            skbAudioProgress.setMax(0);
        }
        if ( skbAudioProgress != null ){
            skbAudioProgress.setProgress(0);
        }
        if ( skbBufferProgress != null ){
            skbBufferProgress.setMax(0);
        }
        if ( skbBufferProgress != null ){
            skbBufferProgress.setProgress(0);
        }
        if ( txtTimeTotal != null ){
            txtTimeTotal.setText(Util.secondsToTimeString(0));
        }
        if ( txtFileName != null ){
            txtFileName.setText("");
        }
        if ( txtTimeElapse != null ){
            txtTimeElapse.setText(Util.secondsToTimeString(0));
        }
        if ( btnPause != null ){
            btnPause.setVisibility(View.GONE);
        }
        if ( btnPlay != null ){
            btnPlay.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 重置音频源
     */
    public void resetSource(){
        mp3PlaySource = null;
        currentSeek = 0;
        // A zero timestamp lets the next play press pass the debounce at once.
        playPauseButtonPressedTime=0;
    }

    /**
     * 显示播放窗口，不重置音频源
     */
    @Override
    public void show(){
        // With no service yet there is nothing to mirror, so the dialog stays hidden.
        if (activity.getAudioPlayerServiceMp3() == null){
            return;
        }

        super.show();
        // super.show() runs first so that onCreate has created the views before applyAudioPlayer
        // fills them.
        applyAudioPlayer(activity.getAudioPlayerServiceMp3().getAudioPlayer());
    }

    /**
     * 是否带有音频源，即：是否需要重置音频源
     */
    public boolean haveSource(){
        // True after show(source), setSource or applyAudioPlayer with a non-null current source,
        // and false again after resetSource or close.
        return mp3PlaySource != null;
    }
    /**
     * 显示播放窗口，并重置音频源
     */
    public void show(Mp3PlaySource mp3PlaySource){
        // The play request goes out first, then the dialog is shown and reset. On a first show,
        // resetUI can reach the views only after super.show(). The controls stay hidden until
        // onPrepared calls setReady.
        this.mp3PlaySource = mp3PlaySource;
        Intent playSource = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
        playSource.putExtra("param_play_source",mp3PlaySource);
        playSource.putExtra("command","command_play_source");
        activity.startService(playSource);
        super.show();
        resetUI();
        setLoading();
    }

    /**
     * The spinner shows while the controls and the seek bar become INVISIBLE rather than GONE, so
     * the layout keeps its size.
     */
    public void setLoading(){
        if (this.pbLoad != null){
            pbLoad.setVisibility(View.VISIBLE);
        }
        if (this.layControls != null){
            layControls.setVisibility(View.INVISIBLE);
        }
        if( this.laySeekBar != null ){
            laySeekBar.setVisibility(View.INVISIBLE);
        }
    }
    public void setReady(){
        if (this.pbLoad != null){
            pbLoad.setVisibility(View.GONE);
        }
        if (this.layControls != null){
            layControls.setVisibility(View.VISIBLE);
        }
        if( this.laySeekBar != null ){
            laySeekBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 设置播放源
     */
    public void setSource(Mp3PlaySource mp3PlaySource){
        // Unlike show(source), this sends command_set_source and neither shows the dialog nor
        // resets the views. If startService throws IllegalStateException, it is only logged and
        // the loading state set above remains.
        try {
            setLoading();

            this.mp3PlaySource = mp3PlaySource;
            Intent setSourceService = new Intent(activity.getApplicationContext(), AudioPlayerServiceMp3.class);
            setSourceService.putExtra("param_play_source", mp3PlaySource);
            setSourceService.putExtra("command", "command_set_source");
            activity.startService(setSourceService);

        }catch (IllegalStateException e){
            Log.e(Mp3AudioPlayerDialog.class.getName(), Log.getStackTraceString(e));
        }
    }

    public AudioPlayerServiceMp3.Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Player events from the service land here. Each method updates only the views that already
     * exist.
     */
    private AudioPlayerServiceMp3.Callbacks callbacks = new AudioPlayerServiceMp3.Callbacks() {
        @Override
        public void onCompletion(AudioPlayer player) {
            // Completion puts the bar and the elapsed label back to zero, unless the user is
            // dragging.
            if (!barTouch) {
                if (skbAudioProgress != null) {
                    skbAudioProgress.setProgress(0);
                }
                if (txtTimeElapse != null) {
                    txtTimeElapse.setText(Util.secondsToTimeString(0));
                }
            }
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onPrepared(AudioPlayer player) {
            // Both bars take the duration as max and restart at zero. The total time and the file
            // name are filled in, play is shown, and setReady ends the loading state begun by
            // show(source) or setSource.
            long duration = player.getDuration();
            if (btnPause != null) {
                btnPause.setVisibility(View.GONE);
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.VISIBLE);
            }
            if (skbAudioProgress != null) {
                skbAudioProgress.setMax(duration);
            }
            if (skbAudioProgress != null) {
                skbAudioProgress.setProgress(0);
            }
            if (skbBufferProgress != null) {
                skbBufferProgress.setMax(duration);
            }
            if (skbBufferProgress != null) {
                skbBufferProgress.setProgress(0);
            }
            if (txtTimeTotal != null) {
                txtTimeTotal.setText(player.getFormattedDuration());
            }
            if (txtFileName != null && mp3PlaySource != null) {
                txtFileName.setText(mp3PlaySource.getName());
            }
            if (txtTimeElapse != null) {
                txtTimeElapse.setText(Util.secondsToTimeString(0));
            }
            if (btnPause != null) {
                btnPause.setVisibility(View.GONE);
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.VISIBLE);
            }
            setReady();
        }

        @Override
        public void onStart(AudioPlayer player) {
            // Playback started, so pause is shown in place of play; onPause swaps them back.
            if (btnPause != null) {
                btnPause.setVisibility(View.VISIBLE);
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPause(AudioPlayer player) {
            if (btnPause != null) {
                btnPause.setVisibility(View.GONE);
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSeek(AudioPlayer player) {
            if (txtTimeElapse != null) {
                // After a seek the label shows the player's new position in seconds.
                txtTimeElapse.setText(Util.secondsToTimeString(player.getProgress() / 1000));
            }
        }

        @Override
        public void onProgressUpdate(AudioPlayer player, long progress, int percent) {
            // Each tick also reapplies the max, the total time, the file name and the pause
            // button. A dialog that missed onPrepared or onStart, such as one reopened mid-track,
            // still catches up.
            long duration = player.getDuration();
            // While the user drags, the bar and the elapsed label stay under the finger.
            if (!barTouch) {
                if (skbAudioProgress != null) {
                    skbAudioProgress.setProgress(progress);
                }
                if (txtTimeElapse != null) {
                    txtTimeElapse.setText(player.getFormattedProgress());
                }
            }
            if (skbAudioProgress != null) {
                skbAudioProgress.setMax(duration);
            }
            if (skbBufferProgress != null) {
                skbBufferProgress.setMax(duration);
            }
            if (txtTimeTotal != null) {
                txtTimeTotal.setText(player.getFormattedDuration());
            }
            if (txtFileName != null && mp3PlaySource != null) {
                txtFileName.setText(mp3PlaySource.getName());
            }
            if (btnPause != null) {
                btnPause.setVisibility(View.VISIBLE);
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBufferingUpdate(AudioPlayer player, long position, int percent) {
            // The buffer bar shares the duration as max, so position is in the same unit as
            // progress.
            if (skbBufferProgress != null) {
                skbBufferProgress.setProgress(position);
            }
        }
    };

    /**
     * 从音频播放器应用上面的一些状态
     */
    public void applyAudioPlayer(AudioPlayer audioPlayer){
        // A null player leaves the dialog unchanged.
        if (audioPlayer == null){
            return;
        }
        // Overwrites the dialog's source with the player's current one, which may be null.
        mp3PlaySource = audioPlayer.getCurrentSource();
        // When the player is prepared, its duration, position and buffer are copied, with the
        // labels divided by 1000 to get seconds. Play or pause is chosen from isPlaying, then the
        // loading state ends.
        if ( audioPlayer.isPrepared() ){
            if (txtFileName != null){
                txtFileName.setText(mp3PlaySource.getName());
            }
            if ( txtTimeTotal != null ){
                txtTimeTotal.setText(Util.secondsToTimeString(audioPlayer.getDuration()/1000));
            }
            if ( txtTimeElapse != null ){
                txtTimeElapse.setText(Util.secondsToTimeString(audioPlayer.getProgress()/1000));
            }

            if ( skbAudioProgress != null ){
                skbAudioProgress.setMax(audioPlayer.getDuration());
            }
            if ( skbAudioProgress != null ){
                skbAudioProgress.setProgress(audioPlayer.getProgress());
            }
            if ( skbBufferProgress != null ){
                skbBufferProgress.setMax(audioPlayer.getDuration());
            }
            if ( skbBufferProgress != null ){
                skbBufferProgress.setProgress(audioPlayer.getBufferLength());
            }

            if( audioPlayer.isPlaying() ){
                if (btnPause != null) {
                    btnPause.setVisibility(View.VISIBLE);
                }
                if (btnPlay != null) {
                    btnPlay.setVisibility(View.GONE);
                }
            }else{
                if (btnPause != null) {
                    btnPause.setVisibility(View.GONE);
                }
                if (btnPlay != null) {
                    btnPlay.setVisibility(View.VISIBLE);
                }
            }
            setReady();
        }else{
            //播放器未就绪时，如果拥有音频源，重新设置它
            if( mp3PlaySource != null ){
                // When the player is not ready, the source is sent again through setSource, and
                // the loading state lasts until onPrepared.
                setSource(mp3PlaySource);
            }
        }
    }

    /**
     * 获取播放源
     */
    public Mp3PlaySource getMp3PlaySource() {
        return mp3PlaySource;
    }

}
