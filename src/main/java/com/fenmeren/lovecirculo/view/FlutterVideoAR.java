/*
 * Runs an EasyAR camera session on the GL thread, where a camera device feeds a frame streamer
 * that serves a QR scanner and image trackers. Each render call peeks one frame and draws the
 * camera image into an aspect-filling viewport. When the first tracked target names an element of
 * the current data feed, that element's video is streamed into a texture and drawn on the target's
 * pose. Overlay states and QR-triggered video opens go out through UIGeneralController. initialize
 * must run before start and setDataFeed, which do nothing without the camera objects, and initGL
 * builds the renderers that render draws with.
 */
package com.fenmeren.lovecirculo.view;

import android.opengl.GLES20;
import android.util.Log;

import cn.easyar.CameraCalibration;
import cn.easyar.CameraDevice;
import cn.easyar.CameraFrameStreamer;
import cn.easyar.Frame;
import cn.easyar.FunctorOfVoidFromPointerOfTargetAndBool;
import cn.easyar.ImageTarget;
import cn.easyar.ImageTracker;
import cn.easyar.QRCodeScanner;
import cn.easyar.Renderer;
import cn.easyar.Target;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2I;
import cn.easyar.Vec4I;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenmeren.lovecirculo.model.ARDataFeed;
import com.fenmeren.lovecirculo.model.ARElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class FlutterVideoAR {
    private static final String TAG = "EASY.AR";

    /**
     * Last calibration rotation in degrees; a change makes updateViewport recompute the viewport.
     */
    private int rotation;

    /**
     * Filled with three VideoRenderers by initGL and emptied by dispose; render starts a new video
     * only while this is non-empty, and draws into the first entry.
     */
    private final ArrayList<VideoRenderer> videoRendererPool;
    private final ArrayList<ImageTracker> imageTrackerList;
    private ARDataFeed arDataFeed;
    private ARVideo arVideo;
    /**
     * Runtime ID of the target in view, 0 when none. It is cleared when the target is lost, while
     * activeTarget keeps the ID, so regaining the same target resumes the existing video and a
     * different target tears it down.
     */
    private int trackedTarget;
    private int activeTarget;
    private String targetName;
    /**
     * Surface size from resizeGL, 0x0 until the first resize.
     */
    private Vec2I viewSize;
    /**
     * Area the camera image is drawn into; starts at 1280x720 and is rebuilt by updateViewport.
     */
    private Vec4I viewport;
    private CameraDevice cameraDevice;
    private CameraFrameStreamer cameraStreamer;
    private Renderer videoRenderer;
    private VideoRenderer runningVideoRenderer;
    private boolean viewportChanged;
    private boolean videoChanged;
    private boolean loadingVideo;
    private QRCodeScanner qrcodeScanner;
    public final Pattern pattern = Pattern.compile("/ra/[0-9]{11,13}/video.mp4");
    /**
     * Which resource of the matched element is streamed; reset to 0 when a different target
     * replaces the active one.
     */
    private int indexVideo;
    /**
     * Frame index whose QR text was last handled; -1 lets the first non-negative index through.
     */
    private int qrCodeFrameIndex;
    private final FirebaseAnalytics analytics;

    private final UIGeneralController uiController;

    public FlutterVideoAR(final UIGeneralController uiController, final FirebaseAnalytics analytics) {
        this.analytics = analytics;
        rotation = 0;
        indexVideo = 0;
        qrCodeFrameIndex = -1;
        viewSize = new Vec2I(0, 0);
        viewport = new Vec4I(0, 0, 1280, 720);
        this.uiController = uiController;
        imageTrackerList = new ArrayList<>();
        videoRendererPool = new ArrayList<>();
    }

    /**
     * Builds an aspect-fill viewport: the camera size, swapped for 90 or 270 degrees, is scaled by
     * the larger of the two view-to-camera ratios so it covers the view, then centred, with
     * negative offsets cropping the overflow. Example: view 1080x2160 and camera 1280x720 at 90
     * degrees gives 720x1280, scale max(1.5, 1.6875) = 1.6875, size 1215x2160, offset
     * ((1080-1215)/2, 0) = (-67, 0).
     */
    private void updateViewport() {
        if (cameraDevice != null) {
            CameraCalibration calib = cameraDevice.cameraCalibration();
            int rotation = calib != null ? calib.rotation() : 0;
            if (rotation != this.rotation) {
                this.rotation = rotation;
                viewportChanged = true;
            }

            if (viewportChanged) {
                // Placeholder while the camera is closed; viewportChanged stays set below, so the
                // real size is used once the camera opens.
                Vec2I size = new Vec2I(1, 1);
                if (cameraDevice.isOpened()) {
                    size = cameraDevice.size();
                }

                if (rotation == 90 || rotation == 270) {
                    size = new Vec2I(size.data[1], size.data[0]);
                }

                float scaleRatio = Math.max((float) viewSize.data[0] / size.data[0], (float) viewSize.data[1] / size.data[1]);
                Vec2I viewport_size = new Vec2I(Math.round(size.data[0] * scaleRatio), Math.round(size.data[1] * scaleRatio));
                viewport = new Vec4I((viewSize.data[0] - viewport_size.data[0]) / 2, (viewSize.data[1] - viewport_size.data[1]) / 2, viewport_size.data[0], viewport_size.data[1]);

                if (cameraDevice.isOpened()) {
                    viewportChanged = false;
                }
            }
        }
    }

    /**
     * Frees every EasyAR object and resets tracking; the overlay returns to loading only if a
     * video existed. Clearing the tracker list lets a later initialize add a fresh tracker, and
     * emptying the pool keeps render from starting a video until initGL refills it.
     */
    public void dispose() {
        Log.i(TAG, "dispose");

        if (arVideo != null) {
            arVideo.dispose();
            arVideo = null;

            uiController.setInfoLayerVisibility(InterfaceState.LOADING);
        }

        trackedTarget = 0;
        activeTarget = 0;

        for (ImageTracker tracker : imageTrackerList) {
            tracker.dispose();
        }

        imageTrackerList.clear();

        videoRendererPool.clear();
        runningVideoRenderer = null;

        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }

        if (qrcodeScanner != null) {
            qrcodeScanner.dispose();
            qrcodeScanner = null;
        }

        if (cameraStreamer != null) {
            cameraStreamer.dispose();
            cameraStreamer = null;
        }

        if (cameraDevice != null) {
            cameraDevice.dispose();
            cameraDevice = null;
        }
    }

    /**
     * Runs on each GL surface creation: ends any active video, then builds a new Renderer and
     * three VideoRenderers initialised in the current GL context.
     */
    public void initGL() {
        if (activeTarget != 0) {
            // activeTarget is set only together with a non-null arVideo, so the video can be
            // stopped and freed here before its renderers are replaced.
            arVideo.onLost();
            arVideo.dispose();
            arVideo = null;

            trackedTarget = 0;
            activeTarget = 0;
        }

        if (videoRenderer != null) {
            videoRenderer.dispose();
        }

        videoRenderer = new Renderer();
        videoRendererPool.clear();

        for (int i = 0; i < 3; i++) {
            VideoRenderer videoRenderer = new VideoRenderer();
            videoRenderer.init();
            videoRendererPool.add(videoRenderer);
        }

        runningVideoRenderer = null;
    }

    /**
     * Wires camera to streamer to QR scanner to tracker. A tracker is added only when the camera
     * opens, and setDataFeed does nothing without one.
     */
    public boolean initialize() {
        Log.i(TAG, "initialize");
        cameraDevice = new CameraDevice();
        cameraStreamer = new CameraFrameStreamer();

        cameraStreamer.attachCamera(cameraDevice);
        qrcodeScanner = new QRCodeScanner();
        qrcodeScanner.attachStreamer(cameraStreamer);
        // Only a successful open gets a tracker; the returned status tells GLView whether to call
        // start.
        boolean status = cameraDevice.open(0);

        if (status) {
            ImageTracker tracker = new ImageTracker();

            // A tracker that fails to attach is dropped, leaving the list empty.
            if (tracker.attachStreamer(cameraStreamer)) {
                imageTrackerList.add(tracker);
            }
        }

        return status;
    }

    /**
     * Keeps render showing the loading overlay, instead of the search state, on frames without a
     * playable video.
     */
    public void markAsLoading() {
        loadingVideo = true;
    }

    /**
     * Clears to white, shows the renderer's error message over the whole view if it has one,
     * otherwise draws the camera image, updates video and overlay from the first target instance,
     * and handles new QR text. The peeked frame is disposed in finally even when a step throws.
     */
    public void render() {
        GLES20.glClearColor(1.f, 1.f, 1.f, 1.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (videoRenderer != null) {
            // The error message uses the full surface, not the cropped camera viewport; returning
            // keeps camera and AR content off screen.
            Vec4I defaultViewport = new Vec4I(0, 0, viewSize.data[0], viewSize.data[1]);
            GLES20.glViewport(defaultViewport.data[0], defaultViewport.data[1], defaultViewport.data[2], defaultViewport.data[3]);

            if (videoRenderer.renderErrorMessage(defaultViewport)) {
                return;
            }
        }

        if (cameraStreamer == null) {
            return;
        }

        Frame frame = cameraStreamer.peek();
        try {
            // Called each frame so a rotation change or a camera that opened late is picked up.
            updateViewport();
            GLES20.glViewport(viewport.data[0], viewport.data[1], viewport.data[2], viewport.data[3]);

            if (videoRenderer != null) {
                videoRenderer.render(frame, viewport);
            }

            ArrayList<TargetInstance> targetInstances = frame.targetInstances();
            if (!targetInstances.isEmpty()) {
                // Only the first instance drives the video; other targets in the frame are
                // ignored.
                TargetInstance targetInstance = targetInstances.get(0);
                Target target = targetInstance.target();
                if (target == null) {
                    loadingVideo = false;
                    uiController.setInfoLayerVisibility(InterfaceState.LOADING);
                } else {
                    // status 3: target is being tracked
                    if (targetInstance.status() == 3) {
                        int targetId = target.runtimeID();
                        // Either a content switch or a target other than the active one ends the
                        // current video (&& binds tighter than ||); a switch marks the video
                        // complete, while a new target restarts from the element's first resource.
                        if (videoChanged || activeTarget != 0 && activeTarget != targetId) {
                            if (videoChanged) {
                                arVideo.fakeComplete();
                            } else {
                                indexVideo = 0;
                            }

                            arVideo.onLost();
                            arVideo.dispose();
                            arVideo = null;
                            trackedTarget = 0;
                            activeTarget = 0;
                        }

                        // Zero here means a newly found or regained target; a video is created
                        // only when none exists, so regaining the same target just calls onFound
                        // on the existing one.
                        if (trackedTarget == 0) {
                            if ((arVideo == null && !videoRendererPool.isEmpty()) || videoChanged) {
                                videoChanged = false;
                                targetName = target.name();

                                if (arDataFeed != null) {
                                    // Elements are matched by target name as resource ID; with no
                                    // feed or no match no video starts and trackedTarget stays 0,
                                    // so the lookup repeats on later frames.
                                    final ARElement element = arDataFeed.getByResourceID(target.name());
                                    if (element != null) {
                                        loadingVideo = true;
                                        uiController.setInfoLayerVisibility(InterfaceState.LOADING);

                                        arVideo = new ARVideo(analytics);
                                        // The stream decodes into the first pool renderer's
                                        // texture, and that renderer becomes the one that draws
                                        // it.
                                        arVideo.openStreamingVideo(element.getResource(indexVideo), element.getArResId(), videoRendererPool.get(0).texId());
                                        runningVideoRenderer = videoRendererPool.get(0);
                                    }
                                }
                            }

                            if (arVideo != null) {
                                arVideo.onFound();
                                trackedTarget = targetId;
                                activeTarget = targetId;
                            }
                        }

                        if (target instanceof ImageTarget) {
                            ImageTarget imagetarget = (ImageTarget) target;

                            // With no renderer or no video this branch leaves the overlay as it
                            // was.
                            if (runningVideoRenderer != null && arVideo != null) {
                                arVideo.update();

                                // Once frames reach the texture the overlay hides and the video is
                                // drawn on the target's pose and size, with a projection of near
                                // 0.2 and far 500.
                                if (arVideo.isRenderTextureAvailable()) {
                                    loadingVideo = false;
                                    uiController.setInfoLayerVisibility(InterfaceState.NONE);
                                    runningVideoRenderer.render(cameraDevice.projectionGL(0.2f, 500f), targetInstance.poseGL(), imagetarget.size());
                                } else {
                                    if (loadingVideo) {
                                        uiController.setInfoLayerVisibility(InterfaceState.LOADING);
                                    } else {
                                        uiController.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
                                    }
                                }
                            }
                        } else {
                            loadingVideo = false;
                            uiController.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
                        }
                    } else {
                        if (loadingVideo) {
                            uiController.setInfoLayerVisibility(InterfaceState.LOADING);
                        } else {
                            uiController.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
                        }
                    }
                }
            } else {
                if (loadingVideo) {
                    uiController.setInfoLayerVisibility(InterfaceState.LOADING);
                } else {
                    uiController.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
                }

                // Only trackedTarget is cleared, so onLost fires once per loss rather than on
                // every empty frame.
                if (trackedTarget != 0) {
                    arVideo.onLost();
                    trackedTarget = 0;
                }
            }
            final int qrCodeIndex = frame.index();
            // Text is handled only when the frame index differs from the last one handled.
            if (qrCodeIndex >= 0 && qrCodeIndex != qrCodeFrameIndex) {
                qrCodeFrameIndex = qrCodeIndex;

                final String qrText = frame.text();
                if (qrText != null && !qrText.equals("")) {
                    if (qrText.startsWith("[S2CIR]:")) {
                        // The text after the prefix must parse as a long; otherwise
                        // NumberFormatException is thrown and logged by the catch below.
                        uiController.openVideo(Long.parseLong(qrText.replace("[S2CIR]:", "")));
                    }
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, "[TAG] :::::::::: render: erro", e);
        } finally {
            frame.dispose();
        }
    }

    /**
     * Only records the size; render rebuilds the viewport through updateViewport.
     */
    public void resizeGL(int width, int height) {
        viewSize = new Vec2I(width, height);
        viewportChanged = true;
    }

    /**
     * Loads one image target per feed element into the last tracker. The feed becomes active only
     * after every target has answered. Nothing happens if the camera was never opened.
     */
    public synchronized void setDataFeed(final ARDataFeed feed) {
        if (cameraDevice != null && !imageTrackerList.isEmpty()) {
            loadingVideo = true;
            // loadingVideo makes render keep the loading overlay while targets load.
            uiController.setInfoLayerVisibility(InterfaceState.LOADING);

            final VideoLoaderFunctorCallback onLoad = () -> {
                loadingVideo = true;
                uiController.setInfoLayerVisibility(InterfaceState.LOADING);
            };

            final VideoLoaderFunctorCallback onDone = () -> {
                loadingVideo = false;
                // The feed is swapped in only here, so render matches targets against the previous
                // feed, or none, until every target has answered.
                arDataFeed = feed;
                uiController.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
            };

            // The count is the number of elements: a target whose setup fails counts as a failed
            // load, and an empty feed is done at once.
            VideoLoaderFunctor callback = new VideoLoaderFunctor(feed.getImages().size(), onLoad, onDone);
            // Targets go to the most recently added tracker.
            ImageTracker tracker = imageTrackerList.get(imageTrackerList.size() - 1);
            for (ARElement el : feed.getImages()) {
                // Each element gets its own one-element feed, so each ImageTarget is set up from
                // JSON for that element alone.
                ARDataFeed dt = new ARDataFeed(Collections.singletonList(el));
                ImageTarget imageTarget = new ImageTarget();

                if (imageTarget.setup(dt.getJsonArFeed(), 258, "")) {
                    tracker.loadTarget(imageTarget, callback);
                } else {
                    callback.invoke(imageTarget, false);
                }
            }
            if (feed.getImages().isEmpty()) {
                onDone.execute();
            }
        }
    }

    /**
     * Starts camera, streamer and scanner, then sets focus mode and starts trackers only when a
     * camera exists; every object is null-checked, so a call before initialize does nothing.
     */
    public void start() {
        Log.i(TAG, "[LOG] :: FlutterViewAr.start()");
        loadingVideo = false;
        if (cameraDevice != null) {
            cameraDevice.start();
        }
        if (cameraStreamer != null) {
            cameraStreamer.start();
        }
        if (qrcodeScanner != null) {
            qrcodeScanner.start();
        }
        if (cameraDevice != null) {
            cameraDevice.setFocusMode(2);
            for (ImageTracker tracker : imageTrackerList) {
                tracker.start();
            }
        }
    }

    /**
     * Stops trackers first, then streamer, camera and scanner; the objects stay allocated for a
     * later start or dispose.
     */
    public void stop() {
        Log.i(TAG, "[LOG] :: FlutterViewAr.stop()");
        loadingVideo = false;
        for (ImageTracker tracker : imageTrackerList) {
            tracker.stop();
        }
        if (cameraStreamer != null) {
            cameraStreamer.stop();
        }
        if (cameraDevice != null) {
            cameraDevice.stop();
        }
        if (qrcodeScanner != null) {
            qrcodeScanner.stop();
        }
    }

    /**
     * Counts tracker load results and fires onDone when the count reaches the total given at
     * construction; each result, successful or not, also calls onLoad.
     */
    public static class VideoLoaderFunctor implements FunctorOfVoidFromPointerOfTargetAndBool {
        private final VideoLoaderFunctorCallback onLoad;
        private final VideoLoaderFunctorCallback onDone;

        private final int total;
        private int count;

        @Override
        public void invoke(Target value, boolean status) {
            try {
                onLoad.execute();
                // Incremented after onLoad, so a throw from onLoad is logged and this result is
                // not counted.
                count++;

                // Equality fires onDone once; calls past the total do not repeat it.
                if (count == total) {
                    onDone.execute();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Erro ao carregar video -> " + value.name(), e);
            }
        }

        private VideoLoaderFunctor(final int total, final VideoLoaderFunctorCallback onLoad, final VideoLoaderFunctorCallback onDone) {
            this.onDone = onDone;
            this.onLoad = onLoad;
            this.total = total;
            count = 0;
        }
    }

    /**
     * No-argument callback used as the lambda type for the load and done actions.
     */
    public interface VideoLoaderFunctorCallback {
        void execute();
    }
}
