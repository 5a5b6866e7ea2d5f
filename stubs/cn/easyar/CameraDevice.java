// Stand-in for the EasyAR SDK (an AR engine no registry serves): a plain camera with a fixed frame
// size and rotation. What it sees is set by pointAt, the stand-in's one input: a QR code's text and
// the printed images (by file path) in view. Like a real camera, it opens for one device at a time.
package cn.easyar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraDevice {
    private static int viewIndex = -1;
    private static String viewText = "";
    private static Set<String> viewImages = Collections.emptySet();
    private static CameraDevice holder;
    private boolean opened;
    private boolean started;

    /** Makes every opened, started camera see this from now on, as a new view (new frame index). */
    public static synchronized void pointAt(String qrText, String... imagePaths) {
        viewIndex++;
        viewText = qrText == null ? "" : qrText;
        viewImages = new HashSet<>(Arrays.asList(imagePaths));
    }

    /** The frame this camera gives now: index -1 when it is not running or sees nothing yet. */
    Frame see(boolean scanning, List<ImageTracker> trackers) {
        synchronized (CameraDevice.class) {
            ArrayList<TargetInstance> found = new ArrayList<>();
            if (!opened || !started || viewIndex < 0) {
                return new Frame(-1, "", found);
            }
            for (ImageTracker tracker : trackers) {
                tracker.track(viewImages, found);
            }
            return new Frame(viewIndex, scanning ? viewText : "", found);
        }
    }

    public boolean open(int camera) {
        synchronized (CameraDevice.class) {
            if (holder != null && holder != this) {
                return false;
            }
            holder = this;
        }
        opened = true;
        return true;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Always 1280x720 here, whatever camera was opened; EasyAR reports the opened camera's real
     * size.
     */
    public Vec2I size() {
        return new Vec2I(1280, 720);
    }

    public CameraCalibration cameraCalibration() {
        return new CameraCalibration(90);
    }

    /** A perspective projection (column-major) with a 60 degree vertical field of view. */
    public Matrix44F projectionGL(float near, float far) {
        float f = (float) (1 / Math.tan(Math.toRadians(30)));
        float aspect = 720f / 1280f;
        return new Matrix44F(new float[]{
                f / aspect, 0, 0, 0,
                0, f, 0, 0,
                0, 0, (far + near) / (near - far), -1,
                0, 0, 2 * far * near / (near - far), 0});
    }

    public boolean setFocusMode(int focusMode) {
        return opened;
    }

    public boolean start() {
        started = opened;
        return started;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public void dispose() {
        synchronized (CameraDevice.class) {
            if (holder == this) {
                holder = null;
            }
        }
        started = false;
        opened = false;
    }
}
