package com.fennenia.framework;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** The audio device's stand-in: answers the capture sizes, which Robolectric's Visualizer leaves null. */
@Implements(Visualizer.class)
public class ShadowAudioDevice extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // The smallest and largest capture sizes, 128 and 1024.
        return new int[] {128, 1024};
    }
}
