/*
 * Detects cameras once, in a static initializer that uses the legacy Camera API, and records their
 * count and the index of a front and a back camera. Helpers filter preview sizes by exact aspect
 * ratio and order them by pixel area. The initializer reads DDMActivity.sInstance, so that
 * instance must exist before this class is first used.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DDMCameraHelper {
    /**
     * -1 means no camera of that facing was found, which is what HasFrontCamera and HasBackCamera
     * test.
     */
    static int mBackCameraID = -1;
    static int mFrontCameraID = -1;
    /**
     * Stays 0 when the device reports neither a back nor a front camera feature.
     */
    static int cameraCount = 0;

    static {
        Context ct = DDMActivity.sInstance;

        if (ct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || ct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraCount = Camera.getNumberOfCameras();
            int i;
            // When several cameras face the same way, the highest index among them is kept.
            for (i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mFrontCameraID = i;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mBackCameraID = i;
                }
            }
        }
    }

    static public boolean HasCameraFeature() {
        return cameraCount > 0;
    }

    static public boolean HasFrontCamera() {
        return mFrontCameraID >= 0;
    }

    static public boolean HasBackCamera() {
        return mBackCameraID >= 0;
    }

    static public int GetFrontCameraID() {
        return mFrontCameraID;
    }
    static public int GetBackCameraID() {
        return mBackCameraID;
    }

    /**
     * Ratios are compared by cross-multiplying, so no division is needed. For example, w=16 and
     * h=9 match 1920x1080, because 1080*16 = 1920*9 = 17280. The result is sorted from smallest to
     * largest area.
     */
    static public List<Camera.Size> FindTheSameRatio(List<Camera.Size> listResolution, int w, int h) {
        List<Camera.Size> list = new ArrayList<>();
        for (Camera.Size size: listResolution) {
            if (size.height*w == size.width*h)
                list.add(size);
        }
        Collections.sort(list, new SizeComparator());

        return list;
    }

    static public final class SizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size l, Camera.Size r) {
            return Compare(l, r);
        }
    }

    public static  boolean Equals(Camera.Size l, Camera.Size r) {
        return l.width == r.width && l.height == r.height;
    }

    public static  boolean SameRatio(Camera.Size l, Camera.Size r) {
        return l.width*r.height == l.height*r.width;
    }

    /**
     * Orders sizes by width times height, so sizes of different shape with equal area compare as
     * equal.
     */
    public static  int Compare(Camera.Size l, Camera.Size r) {
        int s1 = l.width*l.height;
        int s2 = r.width*r.height;
        return s1 > s2 ? 1 : s1 < s2 ? -1 : 0;
    }

    /**
     * Compares one size's area with the area w*h, giving 1, -1 or 0.
     */
    public static  int Compare(Camera.Size s, int w, int h) {
        int s1 = s.width*s.height;
        int s2 = w*h;
        return s1 > s2 ? 1 : s1 < s2 ? -1 : 0;
    }
}
