// Stand-in for the EasyAR SDK (an AR engine no registry serves): the target-load callback.
package cn.easyar;

public interface FunctorOfVoidFromPointerOfTargetAndBool {
    void invoke(Target target, boolean status);
}
