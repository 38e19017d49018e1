/*
 * Streams one ringtone chosen on the list screen. onCreate reads the name from Ringtones.song and
 * loads a banner ad. playSong then appends the name to Global.url and prepares a MediaPlayer
 * asynchronously behind a spinner. The activity is the player's listener for preparation,
 * completion, errors and buffering; onPrepared dismisses the spinner, starts playback and wires a
 * MediaController to the same player. The mediaPlayer field is shared state: stopSong releases it
 * and sets it to null, and the back button, system back, completion and onDestroy all go through
 * stopSong.
 */
package com.talrano.tamil.ringtones;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class PlayerScreen extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    TextView songTitle, playlist;
    /**
     * Copied from Ringtones.song in onCreate; it also names the song in the error toast.
     */
    String Song_name;
    Button backButton,forward,play,stop,previous;
    TextView title_txt;
    TextView name_song;
    /**
     * Null when no player exists; playSong and stopSong both branch on that, so it must be set
     * back to null after release.
     */
    MediaPlayer mediaPlayer;
    TextView start_min, start_sec, end_min, end_sec;
    String url;
    ProgressDialog dialog;
    Handler handler,handler1;
    boolean isPlaying =false;
    MediaController mediaController;
    private AdView mAdView;
    int currentPosition;
    int index;
    int seekbar_value = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_screen);


        songTitle = (TextView)findViewById(R.id.song_title);
        songTitle.setText("");
        handler = new Handler();

        backButton =(Button)findViewById(R.id.back_btn);
        name_song = (TextView) findViewById(R.id.name_song);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSong();
                finish();
            }
        });

        // Ringtones sets this static just before starting this activity, so it holds the tapped
        // row's name.
        Song_name = Ringtones.song;
        name_song.setText(Song_name);

        playSong(Song_name);
    }


    private void stopSong(){

        // The back button and the later onDestroy both reach here; after the first call the field
        // is null, so the second call does nothing.
        if(mediaPlayer != null){
            Global.song_start_min=0;
            Global.song_start_sec=0;
            Global.song_end_min=0;
            Global.song_end_sec=0;
            Global.progress=0;

            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }


    private  void playSong(String song_name){
        // The spinner stays up until the stream is prepared or fails.
        dialog = Global.showSpinner(PlayerScreen.this, "Loading...");
        dialog.show();

        // The stream address is the shared base URL with the row's name appended unchanged, the
        // same way Ringtones builds its download URLs.
        url = Global.url + song_name;
        Log.i("******************","**************** song name ="+url);
       songTitle.setText(song_name);

        // In the flow shown this runs once on a fresh activity with no player, so the else branch
        // builds the player; the pause/start toggle only applies if playSong runs again while a
        // player exists.
        if(mediaPlayer!=null){
            dialog.dismiss();

            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }else{
                mediaPlayer.start();
            }

        }
        else {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            // Controller that stays visible instead of hiding itself
            mediaController = new MediaController(this) {
                public void hide() {
                }
            };

            // prepareAsync() leaves this thread free; onPrepared starts playback. On IOException
            // the player stays created but unprepared, and nothing is started.
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
                // Called directly so that a bad data source gets the same spinner dismissal and
                // toast as an asynchronous failure.
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }

        }
    }

    /**
     * Handled, so a failed stream keeps the screen open with a message instead of completing.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The loading spinner is still up when preparation fails, so it is dismissed here as well.
        dialog.dismiss();
        Toast.makeText(this, "Could not play " + Song_name, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSong();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Shows the controller again on any touch that no view consumed; returning false leaves
        // the event unconsumed.
        mediaController.show();
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        Log.d("TAG", "onPrepared");
        dialog.dismiss();
        mediaPlayer.start();

        mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {

            @Override
            public void start() {
                mediaPlayer.start();
            }

            @Override
            public void pause() {
                mediaPlayer.pause();
            }

            @Override
            public int getDuration() {
                // After the player is released, these calls throw IllegalStateException; the
                // controller then sees 0 or false instead of the activity crashing.
                int result = 0;
                try {
                    result = mediaPlayer.getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public int getCurrentPosition() {
                int result = 0;
                try {
                    result = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void seekTo(int i) {
                mediaPlayer.seekTo(i);
            }

            @Override
            public boolean isPlaying() {
                boolean res = false;
                try {
                    res = mediaPlayer.isPlaying();
                } catch (Exception mpe) {
                }
                return res;
            }

            @Override
            public int getBufferPercentage() {
                // Buffering progress is not tracked, because onBufferingUpdate is empty, so the
                // controller's secondary progress stays at 0.
                return 0;
            }

            // All three return true, so the controller enables its pause, rewind and fast-forward
            // buttons.
            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }
        });

        mediaController.setAnchorView(findViewById(R.id.media_controller));
        // Posted to the main looper so that show runs after onPrepared returns, with the anchor
        // set just above already in place.
        handler.post(new Runnable() {

            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // When playback ends, the screen closes: the player is released first, then the controls
        // are disabled.
        stopSong();
        mediaController.setEnabled(false);
        finish();
    }

    /**
     * Back releases the player before finishing, so the stopSong in onDestroy is then a no-op.
     */
    public void onBackPressed() {
        stopSong();
        finish();
    }

}
