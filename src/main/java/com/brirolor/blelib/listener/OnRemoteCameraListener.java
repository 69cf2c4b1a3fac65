/*
 * Callbacks that open the camera, take a picture and close the camera.
 */
package com.brirolor.blelib.listener;

public interface OnRemoteCameraListener {
    void onOpenCamera();

    void onTakePicture();

    void onCloseCamera();
}
