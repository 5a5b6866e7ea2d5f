// Stand-in for the EasyAR SDK (an AR engine no registry serves): one camera frame, with the QR text
// read in it and the targets tracked in it. Index -1 is a frame that shows nothing.
package cn.easyar;

import java.util.ArrayList;

public class Frame {
    private final int index;
    private final String text;
    private final ArrayList<TargetInstance> targetInstances;

    Frame(int index, String text, ArrayList<TargetInstance> targetInstances) {
        this.index = index;
        this.text = text;
        this.targetInstances = targetInstances;
    }

    public int index() {
        return index;
    }

    public String text() {
        return text;
    }

    public ArrayList<TargetInstance> targetInstances() {
        return targetInstances;
    }

    public void dispose() {
    }
}
