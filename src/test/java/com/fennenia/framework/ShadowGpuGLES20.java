/*
 * Makes GLES20's glGetIntegerv report 1024 as the maximum texture size in Robolectric.
 */
package com.fennenia.framework;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** The GPU's stand-in: answers GL_MAX_TEXTURE_SIZE, which Robolectric's GLES20 leaves at 0. */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
    public static final int MAX_TEXTURE_SIZE = 1024;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Any other parameter leaves params unchanged.
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
