/*
 * Drives the renderer's picture and camera calls in a Robolectric game and checks the intents
 * started, the native callbacks and the saved files. Album picks go through pick, which asserts
 * that the activity waits for the album and returns the started intent, so a result can be fed
 * back. Camera tests build the camera view layer over the game, open the preview on a
 * SurfaceTexture and hand a JPEG made by jpeg to the pending picture callback. The device has a
 * back camera with id 0 and a front camera with id 1.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** Pictures from the album and the camera, the camera view and taking its picture. */
public class CameraAndAlbumTest extends GameTestBase {

    /**
     * The camera infos are added before the game launches; the camera features are turned on in
     * the package manager afterwards, before any test step uses them.
     */
    @Before
    public void deviceWithTwoCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        launchGame();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    /**
     * Encodes a test picture of the given size as a JPEG at quality 100, used as a photo file or
     * as the camera's output.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture(width, height).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private Intent pick(String savePath) {
        // Callback ids 21 and 22 are the ones the tests later see on success and on cancel.
        renderer.CapturePicture(false, 10, 10, savePath, 21, 22);
        assertTrue(activity.waitingSelectPictureFromAlbum);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pictureFromTheAlbum() throws Exception {
        // The photo is stored 40x20 and tagged in EXIF as rotated 90 degrees, so the saved picture
        // must be turned.
        File photo = writeFile("photo.jpg", jpeg(40, 20));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        String savePath = activity.getFilesDir() + "/picked.png";
        Intent request = pick(savePath);
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
        // Feeding the picked file back as the result must give exactly one success callback, with
        // id 21.
        assertEquals(Arrays.asList("nativeDoCallBack(21, true)"), engine(() ->
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)))));
        assertFalse(activity.waitingSelectPictureFromAlbum);
        // Turned upright (20x40), then the shorter side scaled to 10: a PNG of 10x20.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(savePath, options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(10, saved.getWidth());
        assertEquals(20, saved.getHeight());
    }

    @Test
    public void albumRules() throws Exception {
        // A cancelled pick calls cancelId once.
        Intent request = pick(activity.getFilesDir() + "/picked.jpg");
        // A second cancelled result for the same request adds no callback.
        assertEquals(Arrays.asList("nativeDoCallBack(22, true)"), engine(() -> {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        }));
        // Once ACTION_PICK has failed, the picker is ACTION_GET_CONTENT through a chooser.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on and nothing resolving ACTION_PICK, this request fails, and
        // later picks then go through the chooser.
        renderer.CapturePicture(false, 10, 10, "x.jpg", 21, 22);
        shadowOf(activity.getApplication()).checkActivities(false);
        Intent chooser = pick(activity.getFilesDir() + "/picked.jpg");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void pictureFromTheCameraAsksTheCameraApp() {
        renderer.CapturePicture(true, 10, 10, "x.jpg", 21, 22);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
    }

    private DDMTextureCameraView cameraView() {
        return activity.mSquareCameraView.GetCameraView();
    }

    @Test
    public void cameraViewOverTheGame() throws Exception {
        renderer.CreateCameraView(false, new int[] {1, 2}, new String[] {"icn_med_kkids@2x.png", "icn_med_mtru@2x.png"},
                new int[] {10, 20, 30, 40, 100, 0, 64, 64}, new int[] {-1, 5});
        AbsoluteLayout layer = (AbsoluteLayout) activity.absLayout.getChildAt(1);
        assertEquals(activity.mSquareCameraView.GetContainer(), layer);
        AbsoluteLayout.LayoutParams preview = (AbsoluteLayout.LayoutParams) cameraView().getLayoutParams();
        // The preview is expected to fill the game area, 1066x800 at x 17, as in the launch test.
        assertEquals(Arrays.asList(1066, 800, 17, 0), Arrays.asList(preview.width, preview.height, preview.x, preview.y));
        AbsoluteLayout images = (AbsoluteLayout) layer.getChildAt(layer.getChildCount() - 1);
        AbsoluteLayout.LayoutParams image = (AbsoluteLayout.LayoutParams) images.getChildAt(0).getLayoutParams();
        assertEquals(Arrays.asList(32, 41, 10, 21), Arrays.asList(image.width, image.height, image.x, image.y));
        View button = images.getChildAt(1);
        // Two clicks on the button give one callback, id 5; a click on the image, whose id is -1,
        // gives none.
        assertEquals(Arrays.asList("nativeDoCallBack(5, false)"), engine(() -> {
            button.performClick();
            button.performClick();
            images.getChildAt(0).performClick();
        }));

        // The preview opens the back camera with preview and picture sizes of one ratio.
        cameraView().onSurfaceTextureAvailable(new SurfaceTexture(0), 1066, 800);
        // The back camera, id 0, opens first; SwitchCamera then moves to the front one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(renderer.IsBackCamera());
        assertEquals(2, renderer.GetCameraCount());
        renderer.SwitchCamera();
        assertTrue(renderer.IsFrontCamera());

        // A second view replaces the first; destroying it removes it.
        renderer.CreateCameraView(true, new int[0], new String[0], new int[0], new int[0]);
        // The second view takes the first one's place, so the game and one camera layer remain.
        assertEquals(2, activity.absLayout.getChildCount());
        renderer.DestroyCameraView();
        assertEquals(1, activity.absLayout.getChildCount());
    }

    @Test
    public void takingThePicture() throws Exception {
        // Passing true starts with the front camera, as the next assertion checks.
        renderer.CreateCameraView(true, new int[0], new String[0], new int[0], new int[0]);
        cameraView().onSurfaceTextureAvailable(new SurfaceTexture(0), 1066, 800);
        assertTrue(renderer.IsFrontCamera());
        String path = activity.getFilesDir() + "/shot.jpg";
        // Saves to path with callback id 7; the last argument, 50, matches the 50x50 size checked
        // below.
        renderer.TakeCurrentPicture(path, 7, true, 100, 50);
        // The camera hands over its JPEG; the front camera's picture is mirrored, cropped square and scaled.
        assertEquals(Collections.singletonList("nativeDoCallBack(7, true)"), engine(() ->
                ShadowCameraDevice.pendingJpeg.onPictureTaken(jpeg(200, 400), Camera.open(1))));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(50, saved.getWidth());
        assertEquals(50, saved.getHeight());
        // Blue near the left edge and red near the right edge, each within 40 to allow for JPEG
        // loss, check the mirroring.
        assertEquals(255, Color.blue(saved.getPixel(5, 25)), 40);
        assertEquals(255, Color.red(saved.getPixel(45, 25)), 40);

        // A landscape picture is cropped square within its height.
        renderer.TakeCurrentPicture(path, 8, true, 100, 50);
        assertEquals(Collections.singletonList("nativeDoCallBack(8, true)"), engine(() ->
                ShadowCameraDevice.pendingJpeg.onPictureTaken(jpeg(400, 200), Camera.open(1))));
        // A 400x200 picture also ends up 50 high, so its square is taken within the 200-pixel
        // height.
        assertEquals(50, BitmapFactory.decodeFile(path).getHeight());
    }
}
