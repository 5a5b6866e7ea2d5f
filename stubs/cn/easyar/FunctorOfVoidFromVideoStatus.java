// Stand-in for the EasyAR SDK (an AR engine no registry serves): the video status callback (0
// ready, 1 completed).
package cn.easyar;

public interface FunctorOfVoidFromVideoStatus {
    void invoke(int status);
}
