package com.fennenia.framework;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The GPU's stand-in for texture uploads: keeps a copy of the last bitmap uploaded. */
@Implements(GLUtils.class)
public class ShadowGpuGLUtils {
    public static Bitmap lastUpload;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        // A copy, so whatever the caller does later to its own bitmap cannot change what the test
        // checks.
        lastUpload = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
