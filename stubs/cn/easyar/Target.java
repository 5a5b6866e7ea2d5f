// Stand-in for the EasyAR SDK (an AR engine no registry serves): a trackable target, with a runtime
// id unique to it.
package cn.easyar;

public class Target {
    private static int lastRuntimeID = 0;
    private final int runtimeID;
    String name = "";

    public Target() {
        synchronized (Target.class) {
            runtimeID = ++lastRuntimeID;
        }
    }

    public int runtimeID() {
        return runtimeID;
    }

    public String name() {
        return name;
    }
}
