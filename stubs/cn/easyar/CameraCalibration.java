// Stand-in for the EasyAR SDK (an AR engine no registry serves): the camera's calibration.
package cn.easyar;

public class CameraCalibration {
    private final int rotation;

    CameraCalibration(int rotation) {
        this.rotation = rotation;
    }

    public int rotation() {
        return rotation;
    }
}
