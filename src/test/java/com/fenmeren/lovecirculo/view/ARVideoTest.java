/*
 * Checks ARVideo outside any session, built with the Robolectric app's FirebaseAnalytics. One test
 * plays asset files, seeks, and pauses on a lost target. The other opens a stream whose id is not
 * numeric.
 */
package com.fenmeren.lovecirculo.view;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ARVideoTest {

    private static ARVideo video() {
        return new ARVideo(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void playsFilesFromAssetsAndSeeks() {
        ARVideo video = video();
        video.openVideoFile("intro.mp4", 1);
        video.onFound();
        video.update();
        // A single update after onFound moves the position to 40.
        assertEquals(40, video.getCurrentPosition());
        video.setCurrentPosition(1000);
        assertEquals(1000, video.getCurrentPosition());
        // After onLost, update() leaves the position at the 1000 just set.
        video.onLost();
        video.update();
        assertEquals(1000, video.getCurrentPosition());

        video.openTransparentVideoFile("alpha.mp4", 1);
        assertEquals("alpha.mp4", video.getPath());
        video.update();
        // For the transparent file, no render texture is available after an update.
        assertFalse(video.isRenderTextureAvailable());
    }

    @Test
    public void badIdIsLoggedAndTheStreamStillOpens() {
        ARVideo video = video();
        // The id 12a is not numeric: the call logs an error, sends no analytics event, and still
        // sets the stream path.
        video.openStreamingVideo("https://media.example/v.mp4", "12a", 1);
        assertTrue(ShadowLog.getLogsForTag("FlutterVideoAR").get(0).msg.startsWith("openStreamingVideo"));
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertEquals("https://media.example/v.mp4", video.getPath());
    }
}
