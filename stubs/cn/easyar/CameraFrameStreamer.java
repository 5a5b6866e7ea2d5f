// Stand-in for the EasyAR SDK (an AR engine no registry serves): passes the attached camera's
// frames to the QR scanners and image trackers attached to it.
package cn.easyar;

import java.util.ArrayList;
import java.util.List;

public class CameraFrameStreamer extends Startable {
    private CameraDevice camera;
    final List<QRCodeScanner> scanners = new ArrayList<>();
    final List<ImageTracker> trackers = new ArrayList<>();

    public boolean attachCamera(CameraDevice camera) {
        this.camera = camera;
        return true;
    }

    public void dispose() {
        started = false;
        camera = null;
    }

    public Frame peek() {
        if (!started || camera == null) {
            return new Frame(-1, "", new ArrayList<>());
        }
        boolean scanning = false;
        for (QRCodeScanner scanner : scanners) {
            scanning |= scanner.started;
        }
        List<ImageTracker> running = new ArrayList<>();
        for (ImageTracker tracker : trackers) {
            if (tracker.started) {
                running.add(tracker);
            }
        }
        return camera.see(scanning, running);
    }
}
