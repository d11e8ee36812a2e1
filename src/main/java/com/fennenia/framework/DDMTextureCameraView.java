/*
 * Shows a live camera preview on a TextureView and saves still pictures as JPEG files. When the
 * surface texture becomes available, the view picks a camera by preferred facing (falling back to
 * the other facing), then opens it. It chooses matching preview and picture sizes, resizes its own
 * layout height to the preview aspect and starts preview into that texture. TakePicture stores the
 * output path, listener and crop settings in fields that onPictureTaken later reads to mirror,
 * rotate, square-crop, scale and write the image before restarting preview. The camera is released
 * when the surface is destroyed, and SwitchCamera closes it and reopens the next camera ID.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.widget.AbsoluteLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DDMTextureCameraView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PictureCallback {

    /**
     * Called by onPictureTaken only after the file has been written and closed without an
     * exception.
     */
    public interface DDMTextureCameraViewListener{
        public void OnPictureTacken();
    }

    /**
     * Camera index passed to Camera.open; a negative value means the helper lookups found no
     * camera.
     */
    private int mCurCameraID;
    private Camera mCamera;
    /**
     * Preferred facing; IsFrontCamera and IsBackCamera also answer from it while no camera ID has
     * been resolved.
     */
    boolean mUseFrontCamera;
    /**
     * These four stay 0 until findBestPreviewAndPictureSize finds a matching pair;
     * openCurrentCamera checks the preview pair before applying them.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mPicWidth;
    private int mPicHeight;
    /**
     * Texture width in pixels, used to size the view's height and to map mYOffset from view pixels
     * to bitmap pixels.
     */
    private int mScreenWidth;

    private String mSavedImagePath;
    DDMTextureCameraViewListener mListener;
    /**
     * Side in pixels of the saved square image; 0 or less saves the whole rotated picture
     * uncropped.
     */
    int mSideLength;
    /**
     * Top edge of the square crop in view pixels; onPictureTaken rescales it to the bitmap's
     * width.
     */
    int mYOffset;

    final String TAG = "DDMTextureCameraView";
    SurfaceTexture mSurface;
    public DDMTextureCameraView(Context context, boolean useFront) {
        super(context);
        mSideLength = 0;
        mYOffset = 0;
        setSurfaceTextureListener(this);
        mUseFrontCamera = useFront;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = surfaceTexture;
        mScreenWidth = width;
        Log.d(TAG, "onSurfaceTextureAvailable() is called");

        if (mUseFrontCamera){
            mCurCameraID = DDMCameraHelper.GetFrontCameraID();
            if (mCurCameraID < 0){
                mCurCameraID = DDMCameraHelper.GetBackCameraID();
            }
        }else{
            mCurCameraID = DDMCameraHelper.GetBackCameraID();
            if (mCurCameraID < 0){
                mCurCameraID = DDMCameraHelper.GetFrontCameraID();
            }
        }
        openCurrentCamera();

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        mScreenWidth = width;
        try {
            // Any exception, including the case where no camera is open, is only logged.
            mCamera.startPreview();
            Log.d(TAG, "onSurfaceTextureSizeChanged starting camera preview");
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Close();
        Log.d(TAG, "onSurfaceTextureDestroyed() is called");
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera is
        // closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    void Close(){
        if (mCamera != null){
            try {
                // A stopPreview failure is swallowed so that release still runs.
                mCamera.stopPreview();
            }catch (Exception e){}
            mCamera.release();
            // Cleared so that repeated Close calls do nothing.
            mCamera = null;
        }
    }

    /**
     * No shutter callback; the platform passes raw data to callback and JPEG data to callback1. A
     * camera must be open.
     */
    void TakePicture(Camera.PictureCallback callback, Camera.PictureCallback callback1){
        mCamera.takePicture(null, callback, callback1);
    }

    void TakePicture(String savedImagePath, DDMTextureCameraViewListener listener, int sideLength, int yOffset){
        mSavedImagePath = savedImagePath;
        mListener = listener;
        mSideLength = sideLength;
        mYOffset = yOffset;
        // The fields above must be set first because onPictureTaken reads them when the JPEG
        // arrives.
        mCamera.takePicture(null, null, this);
    }

    boolean IsFrontCamera(){
        if (mCurCameraID < 0) return mUseFrontCamera;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurCameraID, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    boolean IsBackCamera(){
        if (mCurCameraID < 0) return !mUseFrontCamera;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurCameraID, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    void SwitchCamera(){
        Close();
        // Cycles through IDs: with two cameras, ID 1 becomes 2 and wraps to 0; an unresolved ID of
        // -1 becomes 0.
        mCurCameraID++;
        if (mCurCameraID >= Camera.getNumberOfCameras()){
            mCurCameraID = 0;
        }
        openCurrentCamera();
    }

    /**
     * Both lists are sorted with SizeComparator and then scanned from their last entries. The
     * first preview size accepted is one with a picture size of the same ratio according to
     * SameRatio.
     */
    void findBestPreviewAndPictureSize(List<Camera.Size> pictureList, List<Camera.Size> previewList){
        Collections.sort(pictureList, new DDMCameraHelper.SizeComparator());
        Collections.sort(previewList, new DDMCameraHelper.SizeComparator());
        for (int i=previewList.size()-1; i>=0; i--){
            Camera.Size prevSize = previewList.get(i);

            // Only landscape preview sizes (width greater than height) are accepted; square and
            // portrait ones are skipped.
            if (prevSize.height >= prevSize.width) continue;
            for (int j=pictureList.size()-1; j>=0; j--){
                Camera.Size picSize = pictureList.get(j);

                if (DDMCameraHelper.SameRatio(prevSize, picSize)){
                    mPreviewWidth = prevSize.width;
                    mPreviewHeight = prevSize.height;
                    mPicWidth = picSize.width;
                    mPicHeight = picSize.height;
                    return;
                }
            }
        }
    }

    void openCurrentCamera(){
        mCamera = Camera.open(mCurCameraID);

        Camera.Parameters params = mCamera.getParameters();

        // Any orientation other than landscape, including undefined, rotates the display by 90
        // degrees.
        if (getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE) {
            params.set("orientation", "portrait");
            mCamera.setDisplayOrientation(90);
        }else{
            params.set("orientation", "landscape");
            mCamera.setDisplayOrientation(0);
        }

        params = mCamera.getParameters();
        List<Camera.Size> pictureList = params.getSupportedPictureSizes();
        List<Camera.Size> previewList = params.getSupportedPreviewSizes();

        findBestPreviewAndPictureSize(pictureList, previewList);
        if (mPreviewWidth != 0 && mPreviewHeight != 0) {
            AbsoluteLayout.LayoutParams layoutParam = (AbsoluteLayout.LayoutParams) getLayoutParams();
            // The preview size is landscape while the view is sized for portrait, so width and
            // height swap. For example, a 1280x720 preview in a 1080-pixel-wide view gives
            // 1280*1080/720 = 1920. The cast requires an AbsoluteLayout parent.
            layoutParam.height = mPreviewWidth * mScreenWidth / mPreviewHeight;
            setLayoutParams(layoutParam);
            requestLayout();

            params.setPreviewSize(mPreviewWidth, mPreviewHeight);
            params.setPictureSize(mPicWidth, mPicHeight);

            mCamera.setParameters(params);
        }
        try {
            // A failure to attach the texture is only printed; preview is still started.
            mCamera.setPreviewTexture(mSurface);
        } catch (IOException t) {
            t.printStackTrace();
        }
        mCamera.startPreview();

    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        Matrix m = new Matrix();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurCameraID, info);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int w = bm.getWidth();
        int h = bm.getHeight();

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            Matrix m1 = new Matrix();
            // Negates x, mirroring the image horizontally, for front-facing cameras.
            m1.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
            m.postConcat(m1);
        }
        if (getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE) {
            // The rotation is applied after the mirror, matching the 90-degree display rotation
            // used in portrait.
            m.postRotate(90);
        }
        // createBitmap can hand back the source bitmap itself, so bm is recycled only when a new
        // bitmap was made.
        Bitmap result = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);
        Bitmap resizedBitmap = result;

        if (result != bm){
            bm.recycle();
        }

        if (mSideLength > 0){
            // Converts the view offset into bitmap pixels: offset 200 in a 1080-wide view on a
            // 2160-wide bitmap gives 400.
            int scaledYOffset = mYOffset * result.getWidth() / mScreenWidth;
            // Square crop with the bitmap's shorter side as its side, starting at the scaled offset
            // or as far down as the square still fits.
            int side = Math.min(result.getWidth(), result.getHeight());
            // The start row is clamped: with height 3840 and side 2160 it is at most 1680.
            resizedBitmap = Bitmap.createBitmap(result, 0, Math.min(scaledYOffset, result.getHeight() - side),
                    side, side);
            if (result != resizedBitmap){
                result.recycle();
            }
            result = resizedBitmap;
            // Scaled only when the crop side differs from the requested side, and the intermediate
            // crop is recycled afterwards.
            if (resizedBitmap.getWidth() != mSideLength) {
                resizedBitmap = Bitmap.createScaledBitmap(result, mSideLength, mSideLength, true);
                if (result != resizedBitmap) {
                    result.recycle();
                }
            }
        }else{
            resizedBitmap = result;
        }

        try {
            // On an exception the file is left unfinished, the listener is not called and the
            // error is only printed.
            FileOutputStream fos = new FileOutputStream(mSavedImagePath);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            if (mListener != null){
                mListener.OnPictureTacken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preview stops when a picture is taken, so it is restarted whatever the save outcome.
        camera.startPreview();
    }
}
