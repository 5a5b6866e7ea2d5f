// Stand-in for the EasyAR SDK (an AR engine no registry serves): tracks its loaded image targets,
// while started, in the frames of its streamer: a target is tracked when its image is in view.
package cn.easyar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImageTracker extends Startable {
    private final List<ImageTarget> targets = new ArrayList<>();

    public boolean attachStreamer(CameraFrameStreamer streamer) {
        streamer.trackers.add(this);
        return true;
    }

    public void loadTarget(Target target, FunctorOfVoidFromPointerOfTargetAndBool callback) {
        boolean loaded = target instanceof ImageTarget;
        if (loaded) {
            targets.add((ImageTarget) target);
        }
        callback.invoke(target, loaded);
    }

    void track(Set<String> imagesInView, List<TargetInstance> found) {
        for (ImageTarget target : targets) {
            if (imagesInView.contains(target.image)) {
                // The image lies flat, facing the camera, two units in front of it.
                found.add(new TargetInstance(target, 3, new Matrix44F(new float[]{
                        1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -2, 1})));
            }
        }
    }

    public void dispose() {
        started = false;
        targets.clear();
    }
}
