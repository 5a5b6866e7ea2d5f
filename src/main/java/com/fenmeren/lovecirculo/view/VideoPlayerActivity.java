/*
 * Plays one video, chosen by a long resource ID from the launching intent, streamed from a fixed
 * URI template into a looping VideoView with media controls.
 */
package com.fenmeren.lovecirculo.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.fenmeren.lovecirculo.R;

import java.util.Locale;

public class VideoPlayerActivity extends Activity {
    public static final String CD_SINGE = "cd_singe";
    private final Locale locale = new Locale("pt", "BR");
    private static final String TAG = "[LVC]";
    private static final String uriBase = "https://media.example/ra/%d/video.mp4?_=%d";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_player);
        // -1 marks a missing extra; only non-negative IDs load a video.
        long resId = getIntent().getLongExtra(CD_SINGE, -1);

        if (resId >= 0) {
            // The ID and the current time in milliseconds fill the two placeholders, so each
            // launch builds a distinct URI.
            Uri uri = Uri.parse(String.format(locale, uriBase, resId, System.currentTimeMillis()));

            final VideoView videoView = findViewById(R.id.videoView);
            final ProgressBar progressBar = findViewById(R.id.progress_bar);
            MediaController mediaController = new MediaController(this);

            mediaController.setAnchorView(videoView);
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(mediaPlayer -> {
                // Playback loops from the start once prepared.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                // hide the progress bar once the video has a size
                mediaPlayer.setOnVideoSizeChangedListener((player, width, height) -> {
                    progressBar.setVisibility(View.GONE);
                });
            });
            videoView.start();

            // RESULT_OK is set only when an ID was supplied; otherwise the result stays at its
            // default.
            setResult(RESULT_OK);
        } else {
            Log.d(TAG, "onCreate: ");
        }
    }
}
