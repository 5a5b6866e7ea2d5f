// Stand-in for the EasyAR SDK (an AR engine no registry serves): the engine's camera-background
// renderer. There is no camera image to draw here, so it draws nothing and has no error to show.
package cn.easyar;

public class Renderer {
    public boolean renderErrorMessage(Vec4I viewport) {
        return false;
    }

    public void render(Frame frame, Vec4I viewport) {
    }

    public void dispose() {
    }
}
