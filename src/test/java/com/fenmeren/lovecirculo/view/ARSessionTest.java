package com.fenmeren.lovecirculo.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import cn.easyar.CameraDevice;
import cn.easyar.Vec4I;

import com.fenmeren.lovecirculo.R;
import com.fenmeren.lovecirculo.model.ARDataFeed;
import com.fenmeren.lovecirculo.model.ARElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR session behind EasyAR's licence check: each test starts ARActivity with a key (refused,
 * as in the app), then does what the rest of onCreate does and plays the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ARSessionTest {
    /**
     * Holds the empty image files that stand for printed targets; they are removed after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ARActivity activity;
    private GLView glView;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void startBehindTheLicence() {
        // Clears what the static camera sees, so a view left by the previous test does not carry
        // over.
        CameraDevice.pointAt(null);
        Intent intent = new Intent().putExtra(ARActivity.EASYAR_KEY, "key");
        activity = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
        glView = new GLView(activity, activity);
        // Puts this same view in the activity's field, so the activity's callbacks reach the
        // session these tests drive.
        ReflectionHelpers.setField(activity, "glView", glView);
        ((FrameLayout) activity.findViewById(R.id.preview)).addView(glView);
        // mRenderer is GLSurfaceView's own field; calling its callbacks directly takes the place
        // of the GL thread.
        renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // A portrait surface with the same 9:16 aspect as the rotated 1280 x 720 camera frame.
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    @After
    public void releaseTheCamera() {
        ((FrameLayout) activity.findViewById(R.id.preview)).removeView(glView);
    }

    private void show(String qrText, String... images) {
        // Each pointAt is a new view with a new frame index, so the drawn frame counts as fresh
        // even when the QR text repeats.
        CameraDevice.pointAt(qrText, images);
        renderer.onDrawFrame(null);
        shadowOf(getMainLooper()).idle();
    }

    private static String log(String tag) {
        // Appends each throwable's text to its message, so exception class names such as
        // NumberFormatException can be searched.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append(item.throwable == null ? "" : item.throwable).append('\n');
        }
        return all.toString();
    }

    private <T> T ar(String field) {
        // Two reflection steps: first GLView's flutterVideoAR, then the named field inside it; the
        // caller's variable type fixes T.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(glView, "flutterVideoAR"), field);
    }

    /** The system's answer to a permission request, as Android dispatches it. */
    private void answer(int code, int... results) {
        // One camera permission name per result, so the two arrays keep matching lengths as
        // Android delivers them.
        String[] names = new String[results.length];
        Arrays.fill(names, Manifest.permission.CAMERA);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Dispatches under the requestPermissions result key, the path Activity uses to call
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
    }

    @Test
    public void cameraPermissionCallbacksAreUsedOncePerCode() {
        // calls[0] counts successes and calls[1] counts failures.
        int[] calls = new int[2];
        ARActivity.PermissionCallback callback = new ARActivity.PermissionCallback() {
            public void onSuccess() {
                calls[0]++;
            }

            public void onFailure() {
                calls[1]++;
            }
        };
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        int[][] results = {{granted}, {denied, denied}};
        for (int code = 0; code < 2; code++) {
            ReflectionHelpers.callInstanceMethod(activity, "requestCameraPermission",
                    ClassParameter.from(ARActivity.PermissionCallback.class, callback));
            // Each request uses the next code, 0 and then 1, so a callback can be matched to its
            // own request.
            assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
            answer(code, results[code]);
            // A second answer to a code that was already answered, sent with granted.
            answer(code, granted);
        }
        answer(7, granted);
        // The expected tally after these answers is one success and two failures.
        assertArrayEquals(new int[]{1, 2}, calls);

        // Once the permission is already held, a request calls onSuccess directly, taking the
        // count to 2 with no new dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ReflectionHelpers.callInstanceMethod(activity, "requestCameraPermission",
                ClassParameter.from(ARActivity.PermissionCallback.class, callback));
        assertEquals(2, calls[0]);
    }

    @Test
    public void sessionRunsWhileTheViewIsAttached() {
        // A pause-and-resume cycle before scanning must still leave the session able to read a QR
        // code.
        activity.onPause();
        activity.onResume();
        show("[S2CIR]:12345678901");
        assertTrue(log("EASYAR").contains("openVideo: 12345678901"));

        ((FrameLayout) activity.findViewById(R.id.preview)).removeView(glView);
        // Detaching the view logs dispose. After that, neither a player result nor a new scan
        // opens anything.
        assertTrue(log("EASY.AR").contains("dispose"));
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        show("[S2CIR]:98765432101");
        assertFalse(log("EASYAR").contains("98765432101"));
    }

    @Test
    public void viewportFitsTheCameraFrameToTheView() {
        show(null);
        // At 1080 x 1920 the rotated 720 x 1280 frame fits exactly. At 1000 x 1000 the width fills
        // the view, so the height is 1000 x 1280 / 720 = 1778 and the frame is centred at y =
        // (1000 - 1778) / 2 = -389.
        assertArrayEquals(new int[]{0, 0, 1080, 1920}, ((Vec4I) ar("viewport")).data);
        renderer.onSurfaceChanged(null, 1000, 1000);
        show(null);
        assertArrayEquals(new int[]{0, -389, 1000, 1778}, ((Vec4I) ar("viewport")).data);
    }

    @Test
    public void qrScanOpensOnePlayerUntilItsResult() {
        // Text after the [S2CIR]: prefix is the id. For 11 digits the event gives produto as the
        // seven middle digits and sequencia as 2 (from 01).
        show("[S2CIR]:12345678901");
        assertTrue(log("FirebaseAnalytics").contains(
                "qr_scan { catalogo=12 produto=3456789 recurso=12345678901 sequencia=2 tipo=QR-Code }"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12345678901L, started.intent.getLongExtra(VideoPlayerActivity.CD_SINGE, -1));

        // While a player is open, a repeated scan starts nothing. After result code 10, a redraw
        // of the same view starts nothing either; only a new view of the code opens it again.
        show("[S2CIR]:12345678901");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(10, Activity.RESULT_OK, null);
        renderer.onDrawFrame(null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        show("[S2CIR]:12345678901");
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void qrTextOtherThanAScanIdOpensNothing() {
        // Text without the prefix starts nothing. A non-numeric id starts nothing too, and logs
        // NumberFormatException.
        show("https://example.com");
        show("[S2CIR]:abc");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(log("EASY.AR").contains("NumberFormatException"));
    }

    private String image(String name) throws Exception {
        return folder.newFile(name).getAbsolutePath();
    }

    private static ARElement element(String id, String image) {
        ARElement element = new ARElement();
        element.setArResId(id);
        element.setArTarget(image);
        // Each element's single resource is a video URL built from its id, so the tests can tell
        // which target is playing.
        element.setArResources(Collections.singletonList("https://media.example/ra/" + id + "/video.mp4"));
        return element;
    }

    @Test
    public void trackedImageTargetPlaysItsVideo() throws Exception {
        String first = image("a.jpg");
        String second = image("b.jpg");
        glView.setDataFeed(new ARDataFeed(Arrays.asList(element("1234567890123", first), element("98765432101", second))));
        shadowOf(getMainLooper()).idle();
        View overlay = activity.findViewById(R.id.img_marcador_direcao);
        // A loaded feed switches the info layer to the direction overlay that asks the user to
        // find a target.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        show(null, first);
        // Tracking the first image loads its video, logs an ar_view event, hides both info views
        // and takes the first renderer from the pool.
        ARVideo video = ar("arVideo");
        assertEquals("https://media.example/ra/1234567890123/video.mp4", video.getPath());
        assertTrue(log("FirebaseAnalytics").contains(
                "ar_view { catalogo=12 produto=345678901 recurso=1234567890123 sequencia=24 tipo=AR }"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cv_carregando).getVisibility());
        assertSame(ar("runningVideoRenderer"), ((List<?>) ar("videoRendererPool")).get(0));

        show(null);
        // With the target lost, update() leaves the position where it was, and the overlay
        // returns.
        int position = video.getCurrentPosition();
        video.update();
        assertEquals(position, video.getCurrentPosition());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        show(null, second);
        assertEquals("https://media.example/ra/98765432101/video.mp4", ((ARVideo) ar("arVideo")).getPath());
        // Switching targets loads the second video, and the engine logged nothing beyond
        // initialize, dispose and [LOG] lines.
        assertEquals("", log("EASY.AR").replaceAll("(?m)^(initialize|dispose|\\[LOG].*)\n", ""));
    }

    @Test
    public void feedGoesLiveOnceEveryTargetHasAnswered() throws Exception {
        // An empty feed still ends loading after one frame.
        glView.setDataFeed(new ARDataFeed(Collections.emptyList()));
        show(null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cv_carregando).getVisibility());

        String present = image("a.jpg");
        // One target file is missing. The feed still goes live, and the present target still
        // plays.
        File missing = new File(folder.getRoot(), "missing.jpg");
        glView.setDataFeed(new ARDataFeed(Arrays.asList(element("11111111111", present), element("22222222222", missing.getPath()))));
        show(null, present);
        assertEquals("https://media.example/ra/11111111111/video.mp4", ((ARVideo) ar("arVideo")).getPath());
    }

    @Test
    public void feedWaitsForACameraThatOpened() throws Exception {
        FrameLayout preview = activity.findViewById(R.id.preview);
        preview.removeView(glView);
        CameraDevice otherApp = new CameraDevice();
        otherApp.open(0);
        try {
            preview.addView(glView);
            glView.setDataFeed(new ARDataFeed(Collections.singletonList(element("11111111111", image("a.jpg")))));
        } finally {
            otherApp.dispose();
        }
        // With the camera not opened, the feed is not taken.
        assertNull(ar("arDataFeed"));
    }
}
