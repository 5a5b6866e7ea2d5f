// Stand-in for the EasyAR SDK (an AR engine no registry serves): the start and stop that the
// streamer, the QR scanner and the image tracker share.
package cn.easyar;

public class Startable {
    boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }
}
