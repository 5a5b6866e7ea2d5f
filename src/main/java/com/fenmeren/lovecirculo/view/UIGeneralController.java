/*
 * Lets the AR view set the info overlay and open a video.
 */
package com.fenmeren.lovecirculo.view;

public interface UIGeneralController {
    void setInfoLayerVisibility(@InterfaceState final int state);

    void openVideo(long resId);
}
