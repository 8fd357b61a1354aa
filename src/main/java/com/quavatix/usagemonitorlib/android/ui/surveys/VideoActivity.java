/*
 * Plays the video whose URI arrives as the intent's data, full screen with the action bar hidden.
 * A spinner shows until the player is prepared or reports an error, and playback then starts on
 * its own. Touches toggle between showing the system bars and returning to fullscreen.
 * showControls clears the fullscreen flag and queues a delayed message, and hideHandler turns that
 * message into setting the flag again.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

public class VideoActivity extends BaseActionBarActivity {

    private MediaController mediaController;
    private ProgressBar progressSpinner;
    private VideoView videoView;
    /**
     * True from a showControls call until hideHandler's message restores fullscreen.
     */
    private boolean controlsVisible;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        progressSpinner = (ProgressBar)findViewById(R.id.progressSpinner);

        videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setOnTouchListener(touchListener);

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressSpinner.setVisibility(View.GONE);
                // Returning false, after the spinner is hidden, leaves the error to VideoView's
                // own handling.
                return false;
            }
        });

        Intent intent = getIntent();

        Uri videoPath = null;

        if (intent != null){
            videoPath = intent.getData();
        }

        // Without a URI the activity shows a toast and finishes; a tutorial entry whose URL is
        // null leads here.
        if (videoPath == null){
            Toast.makeText(this, ResourceStrings.getString(R.string.missing_video_error_toast), Toast.LENGTH_SHORT).show();
            finish();
        }else{
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoPath);
            videoView.setKeepScreenOn(true);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressSpinner.setVisibility(View.GONE);
                    videoView.requestFocus();
                    videoView.start();
                    // A zero delay returns to fullscreen almost at once when playback starts.
                    VideoActivity.this.showControls(0);
                }
            });
        }
    }

    // Switches back to fullscreen once the delayed message arrives
    private Handler hideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Only message code 1, the one showControls sends, is handled.
            if (msg.what == 1){
                Window wind =  VideoActivity.this.getWindow();
                int newVisibility = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                wind.setFlags(newVisibility, newVisibility);
                controlsVisible = false;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the bars for three seconds.
        showControls(3000);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A touch while the bars are visible hides them right away; otherwise they show for
            // three seconds. Returning false lets VideoView's own touch handling, such as the
            // media controller, still run.
            boolean hideNow = controlsVisible;
            if (hideNow){
                showControls(0);
            }
            else{
                showControls(3000);
            }
            return false;
        }
    };


    private void showControls(int delayMS){
        Window wind =  this.getWindow();
        wind.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controlsVisible = true;

        Message msg = hideHandler.obtainMessage(1);
        // Any pending hide is removed first, so only the latest delay counts. For example,
        // onResume's 3000 ms followed by onPrepared's 0 ms goes fullscreen at once.
        if (delayMS >= 0){
            hideHandler.removeMessages(1);
            hideHandler.sendMessageDelayed(msg, delayMS);
        }


    }
}
