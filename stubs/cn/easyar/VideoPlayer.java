// Stand-in for the EasyAR SDK (an AR engine no registry serves): a player that opens any path at
// once, reports it ready, and moves on one frame (40 ms) at each updateFrame while playing.
package cn.easyar;

public class VideoPlayer {
    private String path;
    private int storageType;
    private int renderTexture;
    private int videoType;
    private boolean playing;
    private boolean frameReady;
    private int position;

    public void setRenderTexture(int texture) {
        renderTexture = texture;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public void open(String path, int storageType, FunctorOfVoidFromVideoStatus callback) {
        this.path = path;
        this.storageType = storageType;
        position = 0;
        frameReady = false;
        callback.invoke(0);
    }

    public boolean play() {
        playing = path != null;
        return playing;
    }

    public void pause() {
        playing = false;
    }

    public void close() {
        playing = false;
        frameReady = false;
        path = null;
    }

    public boolean seek(int position) {
        this.position = position;
        return path != null;
    }

    public int currentPosition() {
        return position;
    }

    public boolean isRenderTextureAvailable() {
        return frameReady;
    }

    public void updateFrame() {
        if (playing) {
            position += 40;
            frameReady = true;
        }
    }
}
