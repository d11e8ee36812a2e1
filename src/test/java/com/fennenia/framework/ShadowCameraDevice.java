package com.fennenia.framework;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera's stand-in for taking a picture: keeps the JPEG callback for the test to hand the
 * picture to, where Robolectric's camera answers at once with no bytes.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    public static Camera.PictureCallback pendingJpeg;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Shutter and raw are ignored; the field is static, so it keeps the last callback until
        // replaced.
        pendingJpeg = jpeg;
    }
}
