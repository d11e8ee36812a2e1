/*
 * Connects a GL surface to a native engine. The view's render thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame, and these turn into native init, resize and render calls.
 * Touches come in through the multi-touch handler and go out as native touch calls. Native code in
 * turn calls the public methods to reach textures, sound, analytics, text editing, web views,
 * camera, recording and image files. Work that must touch the UI is posted as a message to the
 * activity's handler, not run on the render thread. Resizing relies on the texture manager that
 * only the first surface creation builds.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DDMRenderer implements GLSurfaceView.Renderer, MultiTouchListener{

    private native void nativeInit();
    private native void nativeExit();
    private native void nativeOnBackKey();
    private native void nativeResize(int width, int height, float scale);
    private native void nativeRender();
    private native void nativeDoCallBack(int callbackId, boolean succeed);
    
    private native void nativeTouchBegin(int idPointer, int x, int y);
    private native void nativeTouchEnd(int idPointer, int x, int y);
    private native void nativeTouchMove(int idPointer, int x, int y);


    MultiTouchHandler touchHandler;  
    TextureManager mTextureManager;
    SoundManagerBase mSoundManager;
    Context mContext; 
	EventManager eventManager;

	/**
	 * Not read or written anywhere in this class.
	 */
	int mTouchCount = 0;
	/**
	 * Set by ShowTextEdit and cleared by DeleteTextEdit. While it is set, each touch begin or end
	 * copies the input box text into textContent.
	 */
	boolean isTextVisible = false;
	/**
	 * Last copy of the input box text, returned by GetTextEditValue. It keeps its old value after
	 * the box is deleted.
	 */
	String textContent = "";

    // 平台参数
    boolean surfaceCreated = false;
	/**
	 * Only a starting value: calcScaleAndDeviceType overwrites it from the activity on every
	 * surface change.
	 */
	int deviceType = 1; // GetDeviceType()
	float mScale = 1;
	/**
	 * Makes sure MSG_GLVIEW_INITIALIZED is sent only after the first surface change, not after
	 * later resizes.
	 */
	boolean initialized = false;

	/**
	 * Sized by the first GetFrameBuffer call and then reused until CloseVideoRecord sets it back
	 * to null.
	 */
	byte[] frameBuffer = null;
	
	// chatterpix record icons bmp
	public static Bitmap[] chatterPixBitmaps = new Bitmap[11];

	
	/**
	 * The analytics session starts when the renderer is built; OnExit ends it.
	 */
	public  DDMRenderer(DDMActivity a) {
		mContext = a;
		activity = a;
		mSoundManager = new MediaplayerManager(a);
		touchHandler = new MultiTouchHandler(this);
		eventManager = new EventManager(a);
		eventManager.StartSession();
	}

	public boolean onTouchEvent(MotionEvent evt) {
		return touchHandler.onTouchEvent(evt);
	}

	/**
	 * textContent is refreshed before the native call, so a GetTextEditValue call made while the
	 * touch is handled returns the box's current text.
	 */
	public void OnTouchBegin(int pointerId, int x, int y) {
		if(isTextVisible)
		    textContent = activity.GetInputBoxText();
		nativeTouchBegin(pointerId, x, y);
	}

	public void OnTouchMove(int pointerId, int x, int y) {
		nativeTouchMove(pointerId, x, y);
	}

	public void OnTouchEnd(int pointerId, int x, int y) {
		if(isTextVisible)
		    textContent = activity.GetInputBoxText();
		nativeTouchEnd(pointerId, x, y);
	}

	/**
	 * Native shutdown runs before the analytics session is closed.
	 */
	void OnExit() {
		nativeExit();
		eventManager.EndSession();
	}

	void OnBackKey(){
		nativeOnBackKey();
	}

    void DoCallBack(int callbackId, boolean succeed){
        nativeDoCallBack(callbackId, succeed);
    }
  
    void onPause(){
        eventManager.onPause();
		mSoundManager.onPause();
    }

    void onResume(){
        eventManager.onResume();
		mSoundManager.onResume();
    }

    void OnNetworkStatusChanged(boolean isConnected, String networkType){
        eventManager.OnNetworkStatusChanged(isConnected, networkType);
    }

	DDMActivity    activity;

	/**
	 * Packs the arguments into a message, so the handler builds the edit box on its own thread.
	 * isTextVisible is set at once, before the handler has run.
	 */
	public void ShowTextEdit(int w, int h, int x, int y, String text, String hint, int callbackDone, int gravity, String font, int maxLength){
		SHOW_EDIT_TEXT_PARAMS params = new SHOW_EDIT_TEXT_PARAMS();

		params.w = w; params.h = h; params.x = x; params.y = y; params.hint= hint; params.text = text; 
		params.callbackDone = callbackDone;
		params.gravity = gravity;
		params.font = font;
		params.maxLength = maxLength;

		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_SHOW_EDIT_TEXT, params);
		msg.sendToTarget();

		isTextVisible = true;
	}

	public void SetTextEditColor(int colorFont){
		activity.SetTextEditColor(colorFont);
	}

	public void SetTextEditFont(int nFontSize, boolean isBold){
		activity.SetTextEditFont(nFontSize, isBold);
	}

	/**
	 * As with ShowTextEdit, removal is posted to the handler and the visibility flag is cleared
	 * without waiting for it.
	 */
	public void DeleteTextEdit(){
		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_DELETE_EDIT_TEXT);
		msg.sendToTarget();

		isTextVisible = false;
	}

	public void ShowKeyboard(boolean show){
		activity.ShowKeyboard(show);
	}

	public String GetTextEditValue(){
		return textContent;
	}

	public void SetTextEditVisibile(boolean visible){
		activity.SetTextEditVisibile(visible);
	}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    
		// On the first creation this builds the texture manager and then the native state. Any
		// later call takes the else branch, which logs a lost surface and asks the activity to
		// exit rather than building them again.
		if(!surfaceCreated) {
			mTextureManager = new TextureManager(mContext);
			nativeInit();
			Log.d("DDM", "onSurfaceCreated");
			surfaceCreated = true;
		}
		else {
			Log.d("DDM", "surface losed");
			RequestExit();
		}
    }

	public void RequestExit() {
		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_EXIT_GAME);
		msg.sendToTarget();
	}
	
	/**
	 * In portrait, the width and height are passed to GetScaleForType in swapped order.
	 */
	void calcScaleAndDeviceType(int width, int height) {
		deviceType = activity.GetDeviceType();
		if(activity.IsPortrait())
			mScale = DeviceResolutionManager.GetScaleForType(height, width, deviceType);
		else
			mScale = DeviceResolutionManager.GetScaleForType(width, height, deviceType);
	}

	
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e("DDM", "onSurfaceChanged");
        
        // mScale and deviceType must be refreshed first, because the texture manager and
        // nativeResize below both use them.
        calcScaleAndDeviceType(width, height);

		// 重设置纹理分辨率
		mTextureManager.OnSizeChanged(deviceType);

		// 给native层传宽度和比例
		if(activity.IsPortrait()) {
			// Portrait swaps the helpers for each axis: width goes through GetScaledHeight and
			// height through GetScaledWidth, matching the swapped order in calcScaleAndDeviceType.
			int w = DeviceResolutionManager.GetScaledHeight(width, deviceType, 1.0f);
			int h = DeviceResolutionManager.GetScaledWidth(height, deviceType, 1.0f);
			nativeResize(w, h, mScale);
		}
		else {
			int w = DeviceResolutionManager.GetScaledWidth(width, deviceType, 1.0f);
			int h = DeviceResolutionManager.GetScaledHeight(height, deviceType, 1.0f);
			nativeResize(w, h, mScale);
		}

		// The activity is told only once that the GL view is ready; the flag is set after the
		// check, so only the first surface change sends it.
		if(!initialized)
			activity.MsgHandler().obtainMessage(DDMActivity.MSG_GLVIEW_INITIALIZED).sendToTarget();

		initialized = true;
    }

	@Override
	public void onDrawFrame(GL10 gl) {
		// Until the activity reports that it is initialized, no sound update or render happens.
		// The render thread sleeps 100 ms per frame instead, and an interrupt only cuts that sleep
		// short.
		if(activity.Initialized()) {
			mSoundManager.Update();
	        nativeRender();
	    }
		else {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
	}
	
	public int[] GetTexture(String fileName, boolean isPicture){
		return mTextureManager.GetTexture(fileName, isPicture);
	}

	public boolean IsTextureExist(String fileName) {
		return mTextureManager.IsTextureExist(fileName);
	}

	public int GetDeviceType() {
	    return deviceType;
	}
	
	public String GetPrivateFileDir() {
	    return mContext.getFilesDir().getPath();
	}

	public AssetManager GetAssetManager() {
	    return mContext.getAssets();
	}

	public int CreateSound(String alias, boolean isEffect) {
		return mSoundManager.CreateSound(alias, isEffect);
	}

	public boolean IsSoundPlaying(int id, boolean isEffect) {
		return mSoundManager.IsSoundPlaying(id, isEffect);
	}

	public int GetSoundDuration(int id) {
		return mSoundManager.GetSoundDuration(id);
	}
	
	public void PlaySound(int id, boolean isEffect, int delayMillis, boolean loop) {
		mSoundManager.PlaySound(id, isEffect, delayMillis, loop);
	}

	public void StopSound(int id, boolean isEffect) {
		mSoundManager.StopSound(id, isEffect);
	}

	public void ReleaseSound(int id, boolean isEffect) {
		mSoundManager.ReleaseSound(id, isEffect);
	}

	public void StartVolumeDetect(int id, boolean isEffect) {
		mSoundManager.StartVolumeDetect(id, isEffect);
	}

	public int GetVolumeLevel(int id, boolean isEffect) {
		return mSoundManager.GetVolumeLevel(id, isEffect);
	}

	public void SetVolume(int id, boolean isEffect, float volume) {
		mSoundManager.SetVolume(id, isEffect, volume);
	}

	public void GotoCrossPromoScene(){
		activity.GotoCrossPromoScene();
	}


	public void RequestAllPermissions() {
		activity.RequestAllPermissions();
	}

	public void ShowWebView(String url, String pageTitle) {
		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_SHOW_WEB_VIEW);
		SHOW_WEB_VIEW_PARAMS params = new SHOW_WEB_VIEW_PARAMS();
		params.url = url;
		params.pageTitle = pageTitle;
		msg.obj = params;
		msg.sendToTarget();
	}

	public void ShowWebDialog(String url) {
		activity.ShowWebDialog(url);
	}

	public void BrowseUrl(String url) {
		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_BROWSE_URL);
		SHOW_WEB_VIEW_PARAMS params = new SHOW_WEB_VIEW_PARAMS();
		params.url = url;
		msg.obj = params;
		msg.sendToTarget();
	}

	public void PlayVideo(String videoAlias, int callbackKey) {
		Message msg = activity.MsgHandler().obtainMessage(DDMActivity.MSG_PLAY_VIDEO, videoAlias);
		msg.arg1 = callbackKey;
		msg.sendToTarget();
	}

	public boolean NetworkExists() {
		return NetworkManager.isConnect(activity);
	}

	public String GetAppID() {
		return activity.GetAppId();
	}
	
    public String GetDeviceID() {
        return activity.GetDeviceID();
    }

	public void LogEvent(String event) {
		eventManager.LogEvent(event);
	}

	public void StartTimedEvent(String event) {
		eventManager.StartTimedEvent(event);
	}

	public void EndTimedEvent(String event) {
		eventManager.EndTimedEvent(event);
	}

	public void LaunchApp(String packageName) {
		activity.LaunchApp(packageName);
	}

	public String GetPackageName() {
		return activity.getPackageName();
	}

	public void SetMultiTouchEnabled(boolean enable) {
		touchHandler.SetMultiTouchEnabled(enable);
	}

	public void Alert(String title, String text) {
		activity.Alert(title, text);
	}

	void saveGLPixelsToFile(int x, int y, int srcW, int srcH, int dstW, int dstH, 
			String filePath, Bitmap.CompressFormat format){
        // Reads srcW*srcH RGBA pixels starting at (x, y) in GL window coordinates, whose origin is
        // the bottom-left corner.
        ByteBuffer buf = ByteBuffer.allocateDirect(srcW * srcH * 4);
        buf.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, srcW, srcH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		
		// A path of at most two characters is read as an index into chatterPixBitmaps instead of a
		// file name. For example, "3" stores the capture in slot 3.
		int idx = -1;
		if(filePath.length() <= 2)
			idx = Integer.parseInt(filePath);

		// GL rows run bottom to top, so captures meant for a file swap row i with row srcH-1-i
		// byte by byte. With srcH of 5, rows 0 and 4 swap, rows 1 and 3 swap, and row 2 stays put.
		if(idx == -1){
		    // 上下翻转
	        byte [] pixelArray= buf.array();
	        int rw = srcW * 4;
	        for(int i = 0; i < srcH / 2; i++){
	            for(int j = 0; j < rw; j++){
	                int pix1 = i * rw + j;
	                int pix2 = (srcH - i - 1) * rw + j;
	                byte temp = pixelArray[pix1];
	                pixelArray[pix1] = pixelArray[pix2];
	                pixelArray[pix2] = temp;
	            }
	        }
		}
		
        Bitmap bitmap= Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);  
		bitmap.copyPixelsFromBuffer(buf);

		// chatterpix save icons bmp
		if(idx>=0){
			chatterPixBitmaps[idx] = bitmap;
			return;
		}

		// 缩放
		if(srcW !=dstW || srcH != dstH){
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstW, dstH, true);
			bitmap.recycle();
			bitmap = scaled;
		}
		
        // Written at quality 100. Open and write errors are printed and swallowed, so the caller
        // gets no sign that the save failed.
        try (FileOutputStream fStream = new FileOutputStream(filePath)) {
			bitmap.compress(format, 100, fStream);
			bitmap.recycle();
            fStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    public void SaveGLPixelsToJpg(int x, int y, int srcW, int srcH, int dstW, int dstH, 
			String filePath){
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		// Whatever the method name says, a ".png" suffix in any case picks PNG; every other path
		// is written as JPEG.
		if(filePath.toLowerCase().endsWith(".png"))
			format = Bitmap.CompressFormat.PNG;
    	saveGLPixelsToFile(x, y, srcW, srcH, dstW, dstH, filePath, format);
    }

    public void SaveGLPixelsToPng(int x, int y, int width, int height, String filePath){
        // Here x and y act as the width and height of the region read from the origin. width and
        // height then pick the top-left part kept after the flip.
        ByteBuffer buf = ByteBuffer.allocateDirect(x * y * 4);
        buf.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, x, y, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bitmap= Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);  
		bitmap.copyPixelsFromBuffer(buf);

        Matrix matrix = new Matrix();  
        // Scaling y by -1 flips the image vertically, turning GL's bottom-up rows into bitmap
        // order.
        matrix.preScale(1.0f, -1.0f);  
        bitmap= Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  

        try (FileOutputStream fStream = new FileOutputStream(filePath)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fStream);
            fStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void CropAndScaleImage(String inputFile, String outputFile, int cropX, int cropY, int cropW, int cropH, int dstW, int dstH){
		String inputFilePath, outputFilePath;
		// Both paths are resolved under the app's private files directory, with a slash added only
		// when the name lacks a leading one.
		if(inputFile.startsWith("/"))
			inputFilePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + inputFile;
		else
			inputFilePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + "/" + inputFile;

		if(outputFile.startsWith("/"))
			outputFilePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + outputFile;
		else
			outputFilePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + "/" + outputFile;

		Bitmap srcBitmap = BitmapFactory.decodeFile(inputFilePath);
		// A missing or unreadable input leaves the output as it is.
		if(srcBitmap == null) return;

		Bitmap dstBitmap;

		// The crop origin is clamped to zero and the size is trimmed at the image edge. For
		// example, a 100-wide image with cropX 80 and cropW 50 ends up with cropW 20.
		if(cropX < 0) cropX = 0;
		if(cropY < 0) cropY = 0;
		
		if(cropX + cropW> srcBitmap.getWidth()) cropW = srcBitmap.getWidth() - cropX;
		if(cropY + cropH > srcBitmap.getHeight()) cropH = srcBitmap.getHeight() - cropY;

		dstBitmap = Bitmap.createBitmap(srcBitmap, cropX,  cropY, cropW, cropH);
		// createBitmap may hand back the source itself when the crop covers the whole image, so
		// the source is recycled only when a new bitmap came back. The same check guards the
		// scaled copy.
		if(dstBitmap != srcBitmap) srcBitmap.recycle();

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(dstBitmap, dstW, dstH, true);
		if(scaledBitmap != dstBitmap) dstBitmap.recycle();	

		// The output format is chosen from the output suffix, as in SaveGLPixelsToJpg.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		if(outputFilePath.toLowerCase().endsWith(".png"))
			format = Bitmap.CompressFormat.PNG;

        try (FileOutputStream fStream = new FileOutputStream(outputFilePath)) {
			scaledBitmap.compress(format, 100, fStream);
            fStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
			// The scaled bitmap is recycled even when the write fails.
			scaledBitmap.recycle();
        }
	}

	public void CapturePicture(boolean fromCamera, int width, int height, String savePath, int callbackFinished, int callbackCanceled) {
		activity.CapturePicture(fromCamera, width, height, savePath, callbackFinished, callbackCanceled);
	}

	public int GetCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public void CreateCameraView(boolean front, int[] imageIds, String[] imageFiles, int[] imageRects, int[] callbackIds) {
		activity.CreateSquareCameraView(front, imageIds, imageFiles, imageRects, callbackIds);
	}

	public void DestroyCameraView() {
		activity.DestroyCameraView();
	}

	public void TakeCurrentPicture(String file, int callback, boolean front, int yOffset, int sideLength) {
		activity.TakeCurrentPicture(file, callback, front, yOffset, sideLength);
	}

    public boolean IsFrontCamera() {
        return activity.IsFrontCamera();
    }
    
    public boolean IsBackCamera() {
        return activity.IsBackCamera();
    }

    public void StartWavRecorder(String storePath) {
    	activity.StartWavRecorder(storePath);
    }
    
    public void StopWavRecorder() {
    	activity.StopWavRecorder();
    }

    public void SwitchCamera(){
    	activity.SwitchCamera();   	
    }

	IVideoRecord mVideoRecorder;
	/**
	 * Each call replaces mVideoRecorder with a new recorder from the activity. The frame methods
	 * below assume this has run first.
	 */
	public int StartVideoRecord(String videoPath, String audioPath, int width, int height) {
		mVideoRecorder = activity.CreateVideoRecord();
		return mVideoRecorder.StartVideoRecord(videoPath, audioPath, width, height);
	}

	/**
	 * size is used only when no buffer exists yet. Later calls return the existing array whatever
	 * size they ask for, until CloseVideoRecord clears it.
	 */
	byte[] GetFrameBuffer(int size) {
		if(frameBuffer == null)
			frameBuffer = new byte[size];
		return frameBuffer;
	}
	
	public void RecordCurrentFrame() {
		// Hands the recorder the shared array from GetFrameBuffer. It is null if GetFrameBuffer
		// has not been called since the last close.
		mVideoRecorder.RecordCurrentFrame(frameBuffer); 
	}

	public void BeginCurrentFrame() {
		mVideoRecorder.BeginCurrentFrame();
	}

	public void EndCurrentFrame() {
		mVideoRecorder.EndCurrentFrame();
	}

	public void CloseVideoRecord() {
		mVideoRecorder.CloseVideoRecord();
		// Dropping the buffer lets the next recording size a new one.
		frameBuffer = null;
	}

	public void OpenRateMe(){
		activity.doRateApp(activity.getPackageName());
	}
}
