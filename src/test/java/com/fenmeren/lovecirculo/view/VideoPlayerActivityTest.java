/*
 * Starts VideoPlayerActivity with and without the scanned id. With the id, it checks the stream
 * URI, the start state, the result code, the looping playback and that the progress view hides on
 * the first video size. Without the id, it checks that nothing plays, the result is cancelled and
 * one log line is written. A real MediaPlayer backed by ShadowMediaPlayer is handed to the
 * activity's prepared listener, as VideoView would do.
 */
package com.fenmeren.lovecirculo.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.fenmeren.lovecirculo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheScannedVideoAndHidesTheProgressOnceSized() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.CD_SINGE, 12345678901L);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The URI is the media URL built from the id, then a query starting with ?_= whose value
        // the test does not fix.
        assertTrue(video.getVideoURIString().startsWith("https://media.example/ra/12345678901/video.mp4?_="));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The result is set to RESULT_OK as soon as a video starts, without waiting for playback.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MediaPlayer player = new MediaPlayer();
        // Registers a 1000 duration with no preparation delay, so prepare() succeeds for this data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.setDataSource("v.mp4");
        player.prepare();
        // The prepared listener turns on looping and starts playback, but keeps the progress view
        // up until a size is known.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The listener the activity set on the player is read from MediaPlayer's field and called
        // directly. A 640 x 360 size hides the progress view.
        MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sized.onVideoSizeChanged(player, 640, 360);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void withoutAnIdOnlyLogs() {
        // Without the CD_SINGE extra, no URI is set, the result stays RESULT_CANCELED and only the
        // onCreate line is logged under [LVC].
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("onCreate: ", ShadowLog.getLogsForTag("[LVC]").get(0).msg);
    }
}
