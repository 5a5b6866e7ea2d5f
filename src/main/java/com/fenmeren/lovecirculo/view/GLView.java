/*
 * Hosts the AR session in a GLSurfaceView: the GL thread's surface-created, surface-changed and
 * draw callbacks go to FlutterVideoAR's initGL, resizeGL and render, and window attach and detach
 * run initialize plus start and stop plus dispose. Every call into FlutterVideoAR holds its
 * monitor, the same one its synchronized setDataFeed uses, so UI-thread calls and GL-thread
 * rendering never overlap. The view is also the controller FlutterVideoAR reports to, passing each
 * report on to the outer controller.
 */
package com.fenmeren.lovecirculo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;

import cn.easyar.Engine;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenmeren.lovecirculo.model.ARDataFeed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class GLView extends GLSurfaceView implements UIGeneralController {

    private final FlutterVideoAR flutterVideoAR;

    /**
     * Outer controller that receives overlay states and QR-opened resource IDs.
     */
    private final UIGeneralController transpass;

    public GLView(final Context context, final UIGeneralController transpass) {
        super(context);
        this.transpass = transpass;

        // GLSurfaceView requires both factories to be set before setRenderer.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser());

        flutterVideoAR = new FlutterVideoAR(this, FirebaseAnalytics.getInstance(context));

        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                synchronized (flutterVideoAR) {
                    flutterVideoAR.initGL();
                }
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                synchronized (flutterVideoAR) {
                    flutterVideoAR.resizeGL(width, height);
                }
            }

            public void onDrawFrame(GL10 gl) {
                synchronized (flutterVideoAR) {
                    flutterVideoAR.render();
                }
            }
        });
        // Places this surface above the window's other media surfaces.
        setZOrderMediaOverlay(true);
    }

    public void markAsLoading() {
        synchronized (flutterVideoAR) {
            flutterVideoAR.markAsLoading();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        synchronized (flutterVideoAR) {
            // start runs only if the camera opened; otherwise the session stays idle until the
            // view is attached again.
            boolean status = flutterVideoAR.initialize();
            if (status) {
                flutterVideoAR.start();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        synchronized (flutterVideoAR) {
            flutterVideoAR.stop();
            // Stop precedes dispose so the camera and trackers are halted before their objects are
            // freed.
            flutterVideoAR.dispose();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        // The AR engine pauses before the GL thread does and resumes after it.
        Engine.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Engine.onResume();
    }

    @Override
    public void openVideo(long resId) {
        // When reached from render this monitor is already held; Java monitors are reentrant, so
        // it does not block.
        synchronized (flutterVideoAR) {
            transpass.openVideo(resId);
        }
    }

    public void setDataFeed(final ARDataFeed feed) {
        synchronized (flutterVideoAR) {
            flutterVideoAR.setDataFeed(feed);
        }
    }

    @Override
    public void setInfoLayerVisibility(@InterfaceState int state) {
        synchronized (flutterVideoAR) {
            transpass.setInfoLayerVisibility(state);
        }
    }

    /**
     * Creates contexts that request client version 2 through the named context attribute.
     */
    public static class ContextFactory implements EGLContextFactory {

        private static int EGL_CONTEXT_CLIENT_VERSION = 12440;

        private ContextFactory() {

        }

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Asks once for the number of matching configs, fetches that many, then returns the first with
     * at least 16 depth bits and exactly 8-bit RGB without alpha, or the first match if none fits.
     */
    public static class ConfigChooser implements EGLConfigChooser {

        private ConfigChooser() {

        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] attrib_list = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE };
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attrib_list, null, 0, num_config);
            int numConfigs = num_config[0];
            // No match at all throws instead of returning a config.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("fail to choose EGL configs");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attrib_list, configs, numConfigs, num_config);
            for (int i = 0; i < numConfigs; i++) {
                EGLConfig config = configs[i];
                int depth = 0;
                int alpha = 0;
                int red = 0;
                int green = 0;
                int blue = 0;

                int[] value = new int[1];
                // An attribute whose query fails stays 0, which rejects the config on depth or on
                // the RGB check.
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value)) {
                    depth = value[0];
                }

                if (depth < 16) {
                    continue;
                }

                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value)) {
                    red = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value)) {
                    green = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value)) {
                    blue = value[0];
                }
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value)) {
                    alpha = value[0];
                }
                if (red == 8 && green == 8 && blue == 8 && alpha == 0) {
                    return config;
                }
            }
            return configs[0];
        }
    }
}
