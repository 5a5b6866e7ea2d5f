// Stand-in for the EasyAR SDK (an AR engine no registry serves): reads the QR code that the camera
// of its streamer sees, while started.
package cn.easyar;

public class QRCodeScanner extends Startable {
    public boolean attachStreamer(CameraFrameStreamer streamer) {
        streamer.scanners.add(this);
        return true;
    }

    public void dispose() {
        started = false;
    }
}
