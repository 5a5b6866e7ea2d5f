// Stand-in for the EasyAR SDK (an AR engine no registry serves): a target seen in a frame (status
// 3: tracked) and its pose in the camera's space.
package cn.easyar;

public class TargetInstance {
    private final Target target;
    private final int status;
    private final Matrix44F pose;

    TargetInstance(Target target, int status, Matrix44F pose) {
        this.target = target;
        this.status = status;
        this.pose = pose;
    }

    public Target target() {
        return target;
    }

    public int status() {
        return status;
    }

    public Matrix44F poseGL() {
        return pose;
    }
}
