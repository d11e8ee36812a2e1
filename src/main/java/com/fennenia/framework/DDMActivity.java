/*
 * Hosts a game drawn by a DDMGLSurfaceView inside a full-screen AbsoluteLayout, and places
 * platform views over it on request: videos, web views and web dialogs, a text input box, a square
 * camera preview and a cross-promotion screen. Requests arrive either through the main-looper
 * Handler returned by MsgHandler or through methods that post their work with runOnUiThread.
 * Results go back to the game as integer callback keys passed to mGLView.DoCallBack. Startup needs
 * two events, counted in initializeCount: the loading video finishing and the game reporting it is
 * initialized. Only then do connectivity monitoring and the rating prompt begin. Picture capture
 * keeps its target size, save path and callback keys in fields between CapturePicture and
 * onActivityResult, and several lifecycle paths end the whole process through ExitGame.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DDMActivity} provides many services that require native code, including:<p>
 * 
 * * showing WebView<br>
 * * showing a SoftKeyboard(editText)<br>
 * * OpenGL rendering<br>
 * * playing local or streaming video<br>
 * * handling input<br>
 * * launching external Activity
 */
abstract public class DDMActivity extends Activity{
    
	/**
	 * Request codes for startActivityForResult; onActivityResult handles these four itself and
	 * passes any other code to the superclass.
	 */
	private static final int ACTIVITY_TAKE_PICTURE_FROM_CAMERA = 100;
	private static final int ACTIVITY_SELECT_PICTURE_FROM_ALBUM = 101;
	private static final int ACTIVITY_CUT_PICTURE = 102;
    private static final int ACTIVITY_BROWSE_URL = 103;
    
    
    /**
     * Used both when asking for permissions in checkPermissions and to recognise the answer in
     * onRequestPermissionsResult.
     */
    public static final int ACTIVITY_REQUEST_PERMISSION = 1001;
    
	/**
	 * Set to the newest instance in onCreate; onActivityResult reads the content resolver through
	 * it in its last album fallback.
	 */
	public static DDMActivity sInstance = null;	
	
	// untility functions for native codes
	//
	/** Take a picture from camera, or select a picture from album. */
	void CapturePicture(final boolean takePictureFromCamera, final int width, final int height, final String savePath, final int callbackFinished, final int callbackCanceled){
		// The request is kept in fields because its result arrives later in onActivityResult,
		// which reads the size, the path and both callback keys; a new request overwrites any
		// pending one.
		mTargetPictureSavePath = savePath;
		mTargetPictureWidth = width;
		mTargetPictureHeight = height;
		mOnGetPictureFinishedCallbackKey = callbackFinished;
		mOnGetPictureCanceledCallbackKey = callbackCanceled;
		// The fields are set on the calling thread before the launch is posted, so they are
		// already in place when CapturePictureUI runs on the UI thread.
		runOnUiThread(
		        new Runnable()											
		        {
		            public void run()
		            {												
		            	CapturePictureUI(takePictureFromCamera);
		            }															
		        }																	
			) ;		
	}
	
	/**
	 * Callback keys for mGLView.DoCallBack. The picture keys are reset to -1 after they fire, and
	 * the non-OK path of onActivityResult fires the cancel key only while it is above 0, so a
	 * second cancel does nothing.
	 */
	int mOnGetPictureFinishedCallbackKey;
	int mOnGetPictureCanceledCallbackKey;
	/**
	 * Key for the square camera's picture-taken notification; cleared to 0 once fired.
	 */
	int mCameraPictureTakenCallbackKey;
	/**
	 * Requested output size in pixels, used by the crop step and, for album pictures, by
	 * ScaleImage.
	 */
	int mTargetPictureWidth;
	int mTargetPictureHeight;
	/**
	 * Final destination of the picture handed back to the game.
	 */
	String mTargetPictureSavePath;
	/**
	 * Temporary file the camera app writes into; it is later fed to the crop step.
	 */
	String mCapturedPicturePath;
	/**
	 * Starts the camera or the album activity; the result comes back in onActivityResult under the
	 * matching request code.
	 */
	void CapturePictureUI(final boolean takePictureFromCamera){
		if(takePictureFromCamera){
			Intent intentAction = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its full picture to a fixed temp file in mExternalAppFolder, which
			// MakeSureExternalAppFolder sets only when useExternalStorage returns true.
			mCapturedPicturePath = mExternalAppFolder + File.separator + "capturedTmp.jpg";
			File photo = new File(mCapturedPicturePath);
			try {
				// A creation failure is only logged; the camera still receives the path.
				photo.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    intentAction.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( photo ) );
			startActivityForResult( intentAction, ACTIVITY_TAKE_PICTURE_FROM_CAMERA);
		}else{
			// Keeps onStop from exiting the game while the album activity covers this one;
			// onActivityResult and onResume clear it.
			waitingSelectPictureFromAlbum = true;
			// bypas the bad luck devices
			boolean doingAction = preference.getInt("keySupportPick", 0) == 0;
			if( doingAction ){
				try{
					Intent intent = new Intent(Intent.ACTION_PICK);
			        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			        startActivityForResult(intent, ACTIVITY_SELECT_PICTURE_FROM_ALBUM ) ;
				}catch(Exception e) {
					// Remembers the failure for next time; this request launches nothing and fires
					// no callback.
					preference.saveInt("keySupportPick", 1);
				}
			}else{
				Intent intentAction = new Intent( Intent.ACTION_GET_CONTENT ) ;
				intentAction.setType("image/*") ;
				Intent intentChoose = Intent.createChooser( intentAction, "Select a picture") ;
				try {
				    startActivityForResult( intentChoose, ACTIVITY_SELECT_PICTURE_FROM_ALBUM  ) ;
				}
				catch (Exception e) {
					// When nothing handles the chooser, the user sees a toast and no callback
					// fires.
					ShowShortToast( "Can't browse a picture" ) ;
				}
			}
		}
	}
		
	/**
	 * Decode input picture path into a {@link Bitmap} and rotate the original picture as needed.
     * Returns null if the picture is unable to decode.
     * 
     * @param path the input picture path
     * @return a readable bitmap
     */
    Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        try {
	        BitmapFactory.decodeFile(path, options);
	        // A width of 0 means the file could not be decoded, so there is nothing to sample.
	        if (options.outWidth == 0) {
	            return null;
	        }
	        // Picks a sample size that brings the long edge near 2048 pixels. A 4000x3000 photo
	        // gives 4000/2048 = 1.95, plus 0.5 makes 2.45, and the cast gives 2. A 1000x800
	        // picture gives 0.99, which is clamped to 1, meaning full size.
	        float largeEdge = Math.max(options.outWidth/2048.0f, options.outHeight/2048.0f);
	        float ratio = Math.max(largeEdge + 0.5f, 1.0f);
	
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = (int) ratio;
	
	        Bitmap bm = BitmapFactory.decodeFile(path, options);
	
	        int degree = 0;
	        // The EXIF orientation tag is read from the same path; a picture without the tag
	        // counts as normal and is returned unrotated.
	        ExifInterface exif = new ExifInterface(path);
	        // use computation rotation rotate picture
	        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL)) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                degree = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                degree = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                degree = 270;
	                break;
	        }
	        if (degree != 0) {
	            // Rotating by the EXIF angle gives upright pixels; the source bitmap is recycled
	            // because only the rotated copy is returned.
	            Matrix matrix = new Matrix();
	            matrix.postRotate(degree);
	
	            Bitmap normalizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
	                    matrix, true);
	            bm.recycle();
	            return normalizedBitmap;
	        }
	        return bm;
        } catch (Exception e) {
        	return null;
		} 
    }
    
    /**
     * Set while an album pick or a browser launch is in progress; onStop checks both and then
     * skips its exit.
     */
    boolean waitingSelectPictureFromAlbum=false;
    boolean browsingUrl = false;
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only these four request codes are handled here; the browser result only clears its flag
        // before going to the superclass.
        if( requestCode == ACTIVITY_TAKE_PICTURE_FROM_CAMERA
                || requestCode == ACTIVITY_SELECT_PICTURE_FROM_ALBUM
                || requestCode == ACTIVITY_CUT_PICTURE
                || requestCode == ACTIVITY_BROWSE_URL)
        {
            if(requestCode == ACTIVITY_BROWSE_URL){
            	browsingUrl = false;
            	
            	super.onActivityResult(requestCode, resultCode, data);
            	return ;
            }
            
            if(requestCode == ACTIVITY_SELECT_PICTURE_FROM_ALBUM){
            	waitingSelectPictureFromAlbum=false;
            }
            // A cancel from any picture activity fires the cancel key once and stops; nothing is
            // cropped or saved.
            if( resultCode != RESULT_OK){
            	if(mOnGetPictureCanceledCallbackKey>0){
            		mGLView.DoCallBack( mOnGetPictureCanceledCallbackKey );
            		mOnGetPictureCanceledCallbackKey = -1;
            	}
                return;
            }
            
            
            String croppedPath;
            // Crop output goes to a fixed temp file, which is moved to the real target only when
            // the crop activity returns OK.
            croppedPath = mExternalAppFolder + File.separator + "cropedTmp.jpg";
            switch( requestCode ){
	            case ACTIVITY_TAKE_PICTURE_FROM_CAMERA:
	            {
	            	// A camera picture is never saved directly. It goes through the crop step,
	            	// which finishes in the ACTIVITY_CUT_PICTURE branch or, when no crop activity
	            	// exists, inside CutAndZoomPicture.
	            	CutAndZoomPicture( Uri.fromFile( new File( mCapturedPicturePath ) ), croppedPath, mTargetPictureWidth, mTargetPictureHeight );
	            	break;
	            }
	            case ACTIVITY_SELECT_PICTURE_FROM_ALBUM:
	            {
	            	// Four ways of reaching the picture are tried in order, each only while bmp is
	            	// still null: decoding the URI path as a file, reading column 1 of the
	            	// provider row, reading the DATA column through a CursorLoader, and finally
	            	// asking MediaStore to decode the stream.
	            	Uri selectedImage = data.getData();
	            	Bitmap bmp = decodeBitmap (selectedImage.getPath () ) ;
	
	            	if( bmp == null) {
	            	    // try-with-resources closes the cursor; an exception from a null cursor or
	            	    // a missing column is swallowed, so the next fallback runs.
	            	    try (Cursor cursor = getContentResolver().query (selectedImage, null, null, null, null )) {
		            	    cursor.moveToFirst () ;
		            	    String mediaPath = cursor.getString (1 /*columnIndex*/) ;
		            	    bmp = decodeBitmap(mediaPath);
	            	    } catch (Exception e) {
	            	    }
	            	}
	            	
	            	if( bmp == null) {
	            	    try {
	            	        String filePath = null;
	            	        String[] proj = { MediaStore.Images.Media.DATA };
	            	        CursorLoader cursorLoader = new CursorLoader(this, selectedImage, proj, null, null, null);
	            	        try (Cursor cursor = cursorLoader.loadInBackground()) {
	            	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            	            cursor.moveToFirst();
	            	            filePath = cursor.getString(column_index);
	            	        }
		            	    bmp = decodeBitmap(filePath);
	            	    } catch (Exception e) {
	            	    }
	            	}
	            	
	            	if( bmp == null) {
		            	try{
		                	bmp = MediaStore.Images.Media.getBitmap(sInstance.getContentResolver(), selectedImage);
		                }catch(Exception e){e.printStackTrace();}
	                }
	
	            	if (bmp != null) {
	                	try {
		                	// ScaleImage may return the same bitmap, so only a different one is
		                	// recycled; this avoids freeing the bitmap still in use.
		                	Bitmap bmCroped=DDMCommon.ScaleImage(bmp, mTargetPictureWidth);
		                    if(bmCroped != bmp){
		                    	bmp.recycle();
		                    }
		                    bmp = bmCroped;
	                	} catch (Exception e) {
	                		bmp = null;
	                	}
	                }
	            	
	            	if( bmp != null ){
	            		// A failed save reports the cancel key, so the game hears exactly one of
	            		// the two keys; both are then reset to -1.
	            		boolean saved = DDMCommon.SaveImage(bmp, mTargetPictureSavePath);
	            		bmp.recycle();
	            		mGLView.DoCallBack( saved ? mOnGetPictureFinishedCallbackKey : mOnGetPictureCanceledCallbackKey );
	            	}else{
	            		mGLView.DoCallBack( mOnGetPictureCanceledCallbackKey );
	            	}
	            	mOnGetPictureFinishedCallbackKey = -1;
	            	mOnGetPictureCanceledCallbackKey = -1;
	            	break;
	            }
	            case ACTIVITY_CUT_PICTURE:
	            {
	                // The crop activity wrote cropedTmp.jpg; moving it puts the result at the path
	                // the game asked for.
	                DDMCommon.MoveFile( croppedPath, mTargetPictureSavePath );
	            	mGLView.DoCallBack( mOnGetPictureFinishedCallbackKey );
                    break;
	            }	
            }
        }
        else
            super.onActivityResult( requestCode, resultCode, data ) ;
    }
	
	/**
	 * Asks the system crop activity for a 1:1 crop of dstWidth x dsHeigth written to outPath. If
	 * no activity handles the intent, the image is cropped in-process and the finished callback,
	 * or the cancel callback when it can't be read or saved, runs at once.
	 */
	void CutAndZoomPicture(Uri uri, String outPath, int dstWidth, int dsHeigth){
		try{
			// When no activity handles this action, startActivityForResult throws and the catch
			// below crops in-process.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// Aspect 1:1 plus outputX and outputY ask for a square result of the requested size,
			// written to EXTRA_OUTPUT rather than returned in the intent.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", dstWidth);
			intent.putExtra("outputY", dsHeigth);
			intent.putExtra("outputFormat","JPEG");// 图片格式
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", false);
			File photo = new File(outPath);
			// The output file is created up front, so the URI points to an existing file.
			if(!photo.exists()){
				try {
					photo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( photo ) );
			startActivityForResult(intent, ACTIVITY_CUT_PICTURE);
		}catch(Exception e){
			// The fallback mirrors the album lookup: it decodes the URI path, and failing that,
			// column 1 of the provider row.
			Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());
			if(bmp==null){
				Cursor cursor = getContentResolver().query(uri, null, null, null, null ) ;
				cursor.moveToFirst () ;
				bmp = BitmapFactory.decodeFile(cursor.getString (1 /*columnIndex*/) ) ;
				cursor.close () ;
			}
			
        	// Uses the stored target fields, which equal dstWidth and dsHeigth when called from
        	// onActivityResult; a null bitmap or a failed crop gives false, which selects the
        	// cancel key.
        	boolean saved = bmp != null && DDMCommon.CropAndZoomImage(bmp, mTargetPictureSavePath, mTargetPictureWidth, mTargetPictureHeight);
	        mGLView.DoCallBack( saved ? mOnGetPictureFinishedCallbackKey : mOnGetPictureCanceledCallbackKey );
	        mOnGetPictureFinishedCallbackKey = -1;
	        mOnGetPictureCanceledCallbackKey = -1;
		}
	}
	
	/**
	 * The current square camera overlay, or null; it is created and removed on the UI thread
	 * through the wrappers below.
	 */
	DDMSquareCameraView mSquareCameraView=null;
	
	void CreateSquareCameraViewUI(final boolean frontCamera, final int[] imageIds, final String[] imageFiles, final int[] imageRects, final int[] callbackIds){
		if(mSquareCameraView!=null){
			// Replacing a view removes the old container first, so two previews are not stacked.
			absLayout.removeView(mSquareCameraView.GetContainer());
		}
		mSquareCameraView = new DDMSquareCameraView(this, frontCamera, imageIds, imageFiles, imageRects, callbackIds, mScaleOfGame, xOffOfGame, yOffOfGame);
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
		// Index 1 puts the overlay directly above the first child, which is the game view added by
		// ShowGameView in onCreate, and below the children that follow it.
		absLayout.addView(mSquareCameraView.GetContainer(), 1, lp);
	}
	
	/**
	 * Entry point for callers off the UI thread; the view work is posted.
	 */
	void CreateSquareCameraView(final boolean frontCamera, final int[] imageIds, final String[] imageFiles, final int[] imageRects, final int[] callbackIds){
		runOnUiThread(
		        new Runnable()											
		        {
		            public void run()
		            {		
		            	CreateSquareCameraViewUI(frontCamera, imageIds, imageFiles, imageRects, callbackIds);
		            }															
		        }																	
			) ;		
	}
	
	/**
	 * Close runs before the removal, then the field is cleared so a later create starts fresh;
	 * with no camera view this does nothing.
	 */
	void DestroyCameraViewUI(){
		if(mSquareCameraView!=null){
			mSquareCameraView.Close();
			absLayout.removeView(mSquareCameraView.GetContainer());
			mSquareCameraView = null;
		}
	}

	void DestroyCameraView(){
		runOnUiThread(
		        new Runnable()											
		        {
		            public void run()
		            {		
		            	DestroyCameraViewUI();
		            }															
		        }																	
			) ;		
	}
	
	/**
	 * The y offset in device pixels is the game-space offset times the screen scale, rounded.
	 * Example: 512 at scale 1.5 gives 768.
	 */
	void TakeCurrentPicture(final String savePath, final int callback, final boolean frontCamera, final int yOffset, final int sideLength){
		
		// The key is kept in a field, so a second call before the first picture arrives replaces
		// it.
		mCameraPictureTakenCallbackKey = callback;

		DDMTextureCameraView cameraView = mSquareCameraView.GetCameraView();
		
		 DDMTextureCameraView.DDMTextureCameraViewListener listener = new DDMTextureCameraView.DDMTextureCameraViewListener(){
				@Override
				public void OnPictureTacken() {
					// Fires the key once and zeroes it, so a repeated notification does nothing.
					if(mCameraPictureTakenCallbackKey>0){
						mGLView.DoCallBack( mCameraPictureTakenCallbackKey );
						mCameraPictureTakenCallbackKey = 0;
					}
				}
		};
		
		cameraView.TakePicture(savePath, listener, sideLength, (int) (yOffset * mScaleOfGame + 0.5));
		
	}
	
	/**
	 * Both queries require CreateSquareCameraView to have built a view first.
	 */
	boolean IsFrontCamera(){
		return mSquareCameraView.GetCameraView().IsFrontCamera();
	}
	
	boolean IsBackCamera(){
		return mSquareCameraView.GetCameraView().IsBackCamera();
	}
	

	/**
	 * The null check runs on the UI thread, after any create or destroy posted earlier from the
	 * same thread.
	 */
	void SwitchCamera(){
		runOnUiThread(
		        new Runnable()											
		        {
		            public void run()
		            {		
		        		if(mSquareCameraView!=null){
		        			mSquareCameraView.GetCameraView().SwitchCamera();
		        		}
		            }															
		        }																	
			) ;		
		
	}
	

	/**
	 * Both methods delegate to static WavAudioRecorder methods; this activity keeps no recording
	 * state.
	 */
	void StartWavRecorder(String savePath){
		WavAudioRecorder.StartRecord(savePath);
	}
	
	void StopWavRecorder(){
		WavAudioRecorder.StopRecord();
	}
	
	
	////////////////
    private int initializeCount=0;  // counts the finished loading video and game initialization
    /** The device type derived from the screen size. */
    private int deviceType=0;

    /** The screen scale factor.*/
    public float mScaleOfGame = 1.0f;
    
    /** The offsets of x values. */
    private int xOffOfGame;
    /** The offsets of y values. */
    private int yOffOfGame;
    
    /**
     * Persistent store for keySupportPick, the rating counter and the use count.
     */
    private PreferenceState preference;

    /**
     * Created in onCreate with the config URL and the Downloads folder; network changes are
     * forwarded to it.
     */
    protected DownloadManager downloadManager;
    /**
     * Starts true, and ShowGameView sets it false, so onPause exits only before the game view
     * exists; GotoCrossPromoScene also branches on it.
     */
    private boolean exitOnPause = true;
    /**
     * The game surface; every callback key meant for the game is sent through it.
     */
    private DDMGLSurfaceView mGLView;
    /**
     * Null unless MakeSureExternalAppFolder ran with useExternalStorage true; the picture temp
     * files are placed here.
     */
    public String mExternalAppFolder;
    
    /**
     * Lives under getFilesDir, the app's internal storage.
     */
    String GetDownloadFolder() {
    	return getFilesDir().getPath() + File.separator + "Downloads";
    }    
    
    /**
     * Subclasses override this to list runtime permissions; the empty default makes
     * checkPermissions return at once.
     */
    public String[] getRequiredPermissions() {
        return new String[0];
    }

    
    //////////////////////utilities
	protected boolean useExternalStorage() {
		// Subclasses return true to have MakeSureExternalAppFolder create the external folder.
		return false;
	}
    
    ////////////////    
    static final int rateItFinishMagic=-2;
	/**
	 * Switches OpenAppInStore between its two pairs of store URLs.
	 */
	public static boolean isAmazon=false;
	/**
	 * DoRate shows its prompt when the stored counter is a multiple of this; the counter value -2
	 * in rateItFinishMagic stops the prompts for good.
	 */
	static final int kRateItFrequency=5;
	
    /**
     * Only API 19 and newer get immersive sticky mode; older versions keep only the fullscreen
     * window flag set in onCreate.
     */
    private void hideSystemUI() {
        if( Build.VERSION.SDK_INT > 18 ){
            // This snippet hides the system bars.
            absLayout.setSystemUiVisibility(
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are left alone while a video is showing; OnVideoFinished hides them afterwards.
        if( hasFocus && videoViewManager==null ){
        	hideSystemUI();
        }
	}
    
    protected List<String> GetMustHaveResources(){
    	return null;
    }
    
    /**
     * The default is landscape; the result decides which screen axis onCreate and ShowGameView
     * treat as the width.
     */
    public boolean IsPortrait() {
        return false;
    }
    
    /**
     * The root view: every overlay is added to it and removed from it, and the game view is its
     * first child.
     */
    AbsoluteLayout absLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide title
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to come before setContentView; the fullscreen flag and
        // the RGBA_8888 format are set here too.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        sInstance = this;
        preference = new PreferenceState(this);
        
        // The black background shows in the bars that the centring offsets leave around the game
        // view.
        absLayout = new AbsoluteLayout(this);
        absLayout.setBackgroundColor( Color.BLACK );

        // absLayout is not attached yet; onWindowFocusChanged applies the flags again once focus
        // arrives.
        hideSystemUI();
        
////
        downloadManager = new DownloadManager(ConfigHelper.getConfigUrl(), GetDownloadFolder(), null);
    
        //get info for screen
        Point size = new Point();
        // absLayout has not been laid out yet, so its width is 0 inside GetScreenSize and tall
        // screens take that method's second step.
        GetScreenSize(size);

        // the following condition require the activity only use 1 orientation
        if(IsPortrait()){
            // Passes the height first in portrait and the width first in landscape, so both
            // orientations reach FindDeviceType in the same axis order.
            deviceType = DeviceResolutionManager.FindDeviceType(size.y, size.x);
        }
        else{
            deviceType = DeviceResolutionManager.FindDeviceType(size.x, size.y);
        }

////
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(absLayout, lp);
        
        // The game view is added first and the loading video over it; the end of the video and the
        // game's own initialized message together complete startup through initializeCount.
        ShowGameView();
        // The iPad types get the tablet loading clip; all others get the tall-phone clip.
        ShowVideoView( deviceType==ResolutionDescription.DEVICE_TYPE_IPAD || deviceType==ResolutionDescription.DEVICE_TYPE_IPAD_RETINA ? "loading-ipad.mp4" : "Loading-ip5.mp4");
        
        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
    }

    
    /**
     * Fills size with the screen size in pixels, trimmed on tall screens.
     */
    void GetScreenSize(Point size){
        if( Build.VERSION.SDK_INT > 18 ){
            //App's contents are drawn excluding the area used by the decor (status and nav bars)
            getWindowManager().getDefaultDisplay().getRealSize(size);

            // Height over width: a 1080x2160 screen gives 2.0 and enters the tall-screen branch,
            // while 1080x1920 gives 1.78 and keeps the real size.
            float screenRatio = (float)size.y/size.x;

            if( screenRatio>=1.8 ){
                //We have a chance that the nav bar is draven on the screen always.

                // 1. Check for size of layout we got just in case. But it looks that it gives
                // just parent layout metrics in this case.
                int layoutHeight = absLayout.getWidth();
                // The layout's width is accepted only if it exceeds half the real height; before
                // layout it is 0, so this branch is skipped.
                if( layoutHeight > size.y/2 ){
                    size.y = layoutHeight;
                }
                else{
                    // 2. Now let me roughly press on which mean decresing screen ratio to ~1.775
                    // because sometimes even real size includes nav-bar size.
                    Point size2 = new Point();
                    // getSize can report less height than getRealSize. A smaller value that still
                    // keeps a ratio of at least 1.775 is used as is: for example, 2040 on a
                    // 1080-wide screen gives 1.89.
                    getWindowManager().getDefaultDisplay().getSize(size2);
                    if( size2.y<size.y ){
                        if((float)size2.y/size.x>=1.775){
                            size.y = size2.y;
                        }else{
                            // Otherwise the height is set to 1.775 times the width, rounded up: a
                            // width of 1080 gives 1917.0 plus 0.99, which the cast turns into
                            // 1917.
                            size.y = (int)(size.x * 1.775 + 0.99);
                        }
                    }
                }
                
                // 3. We could compensate status bar decrease but have no ideas how to do this dynamically.
            }
        }
        else{
        	// Before API 19 the plain display metrics are used, with no tall-screen adjustment.
        	DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        }
    }
    
    /**
     * Registered in OnInitialized for connectivity broadcasts only; each broadcast becomes a
     * connected flag and a type name passed to OnNetworkStatusChanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	Log.d("mark","changed");
            	
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                
                // Any exception, such as one from a missing network-state permission, is dropped
                // and no notification is sent.
                try{
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    // No active network, or one that is not available, is reported as disconnected
                    // with a null type.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        String type = networkInfo.getTypeName();
                        OnNetworkStatusChanged(true, type);
                    }
                    else{
                        OnNetworkStatusChanged(false, null);
                    }
                }
                catch(Exception e){
                    
                }
            }
        }
    };
        
    public boolean IsIphone5(){
        return deviceType == ResolutionDescription.DEVICE_TYPE_IP5;
    }
    
    public int GetDeviceType(){
        return deviceType;
    }
    
    /**
     * Builds and shows the dialog directly, so it has to run on the UI thread; Alert wraps it for
     * other threads.
     */
    void alert(String title, String message)
    {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton("Okay", null)
        .create()
        .show();

    }
    
    public void Alert(final String title, final String message){
        runOnUiThread(
                new Runnable()                                          
                {
                    public void run()
                    {                                               
                        alert(title, message);
                    }                                                           
                }                                                                   
            ) ;     
    }
    
    /**
     * The recipient goes into the mailto URI, the body is converted from HTML, and the attachment
     * path is sent as a file URI.
     */
    public void SendEmail(String subject, String body, String recipient, String attachmentPath, int type)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html.fromHtml(body));
        File picture = new File(attachmentPath);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        
        startActivity(Intent.createChooser(emailIntent, "Please choose the email senter"));

    }
    
    
    /**
     * A variant that passes a success flag along with the key.
     */
    void DoCallback( final int callbackKey, final boolean success ){
        mGLView.DoCallBack( callbackKey, success);           
    }

    /**
     * Computes the game scale and a centred rectangle, then adds the GL view in that rectangle.
     */
    void ShowGameView(){
        Point size = new Point();
        GetScreenSize(size);
        
        int gameWidth;
        int gameHeight;
        
        // In portrait the screen height is passed as the width argument and the results are
        // swapped back, so DeviceResolutionManager always works in landscape terms.
        if(IsPortrait()){
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(size.y, size.x, deviceType);
            gameHeight = DeviceResolutionManager.GetScaledWidth(size.y, deviceType, mScaleOfGame);
            gameWidth = DeviceResolutionManager.GetScaledHeight(size.x, deviceType, mScaleOfGame);
            // The leftover space is split evenly: a 1920-wide screen with an 1800-wide game gives
            // an x offset of 60.
            xOffOfGame = (size.x - gameWidth)/2;
            yOffOfGame = (size.y - gameHeight)/2;
        }
        else {
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(size.x, size.y, deviceType);
            gameWidth = DeviceResolutionManager.GetScaledWidth(size.x, deviceType, mScaleOfGame);
            gameHeight = DeviceResolutionManager.GetScaledHeight(size.y, deviceType, mScaleOfGame);
            xOffOfGame = (size.x - gameWidth)/2;
            yOffOfGame = (size.y - gameHeight)/2;
        }

        mGLView = new DDMGLSurfaceView(getBaseContext(), this);
        mGLView.setBackgroundColor(Color.TRANSPARENT);
        
        // Asks the view to keep its EGL context across onPause.
        mGLView.setPreserveEGLContextOnPause(true);
        
        // From here on, onPause no longer exits the game.
        this.exitOnPause = false;
        
        Log.w("onCreate", "onCreate");
        // The view is placed at the centring offsets, so game coordinate (0,0) maps to screen
        // (xOffOfGame, yOffOfGame).
        AbsoluteLayout.LayoutParams lp = 
                new AbsoluteLayout.LayoutParams(gameWidth, gameHeight, xOffOfGame, yOffOfGame);
        absLayout.addView(mGLView, lp);

    }

    /**
     * Non-null while a full-screen web view is open; the back key and OnWebViewClose use it.
     */
    private WebViewManager webViewManager;
    
    public void ShowWebView(final String url, final String title){
        // When offline, an alert is shown and nothing opens.
        if(NetworkManager.isConnect(this))
        {
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
            webViewManager=new WebViewManager(url, title, this);
            absLayout.addView(webViewManager.GetRootContainer(), lp);
            // Brought to the front so it covers the game and any earlier overlays.
            absLayout.bringChildToFront(webViewManager.GetRootContainer());
        }
        else
        {
            // there is no internet connection
            showAlertDialog("No Internet Connection", "Come check us out again when you have internet!");
        }

    }
        
    /** Adds a DDMWebDialog for the url over the game; the back key or the page can close it. */
    void ShowWebDialog(final String url){
        runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        // The dialog is added last, which lets the back handler find it as the top
                        // child.
                        absLayout.addView(new DDMWebDialog(DDMActivity.this, url), new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
                    }
                }
            ) ;
    }

    /**
     * Non-null while a video is on screen; focus changes, the back key and OnVideoFinished all
     * check it.
     */
    VideoViewManager videoViewManager;
    /**
     * Game callback fired once when the video ends; 0 means none.
     */
    int VideoFinishCallBackKey=0;
    public void ShowVideoView(final String videoPath, int callbackKey, boolean validate) {
        // Only remote paths need a connection; local file names always play.
        if ((videoPath.contains("http://") || videoPath.contains("https://")) && !NetworkManager.isConnect(this)) {
            // there is no internet connection
            showAlertDialog( "No Internet Connection", "Come check us out again when you have internet!");
        }
        else{
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
            videoViewManager=new VideoViewManager( videoPath, this, validate);
            absLayout.addView(videoViewManager.GetRootContainer(), lp);
	        absLayout.bringChildToFront(videoViewManager.GetRootContainer());
            
            if(mGLView!=null){
            	// blockTouches is paired with unblockTouches in OnVideoFinished.
            	mGLView.blockTouches();
            }
        }
        // The key is stored even when the offline alert was shown in place of the video.
        VideoFinishCallBackKey = callbackKey;
    }

    private View mWaitingView;
    /**
     * Shown when the video ends before the game is ready; a second call while it is up does
     * nothing.
     */
    void showWaitingView(){
    	if(mWaitingView!=null){
    		return;
    	}
    	ImageView waitingView = new ImageView(this);
    	waitingView.setImageResource(R.drawable.waiting_screen);
    	
    	mWaitingView = waitingView;
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
    	absLayout.addView(mWaitingView, lp);
    }
    
    void hideWaitingView(){
    	if(mWaitingView!=null){
    		DeleteSubView(mWaitingView);
    		mWaitingView=null;
    	}

    }
    
    void showAlertDialog(String title, String content){
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(content)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton("Okay", null)
        .create()
        .show();
    }
    
    /**
     * Plays with no callback and without validation, as the loading clip in onCreate does.
     */
    public void ShowVideoView(final String videoPath) {                             
        
       ShowVideoView(videoPath, 0, false);
    }
    
    
    /**
     * On API 23 and newer the check is posted to absLayout's queue 100 ms later; older versions
     * grant permissions at install time and go straight to creating the folder.
     */
    public void RequestAllPermissions(){
        
        // TODO : Call this function see if some the permissions are missing.  If some are
        // missing then show a dialog.
        
 
        if (Build.VERSION.SDK_INT >= 23) {
        	
        	absLayout.postDelayed(new Runnable() {
        		
        		@Override
        		public void run() {
        			
                    // check the permissions.
                    checkPermissions();        	
        			
        		}
        	}, 100);
        } else {
        	MakeSureExternalAppFolder();
        }
    } 
    
    /**
     * With no required permissions it returns before creating the external folder; otherwise the
     * folder is made only once every permission is granted, either here or in
     * onRequestPermissionsResult.
     */
    void checkPermissions() {
        
        String[] permissions = getRequiredPermissions();
        if (permissions == null || permissions.length == 0) {
            return;
        }
        
        if (Build.VERSION.SDK_INT >= 23) {
            
            // check which permissions are missing.
            ArrayList<String> missingPermissions = new ArrayList<String>();
            for (String permission: permissions) {
                int permissionGrantStatus = checkSelfPermission(permission);
                // if missing
                if (permissionGrantStatus != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            
            // if some permissions are missing then request for the permissions.
            if(missingPermissions.size() > 0) {
                String[] p = new String[missingPermissions.size()];
                missingPermissions.toArray(p);
                requestPermissions(p, ACTIVITY_REQUEST_PERMISSION);            
            } else { // permissions are granted.
                MakeSureExternalAppFolder();
            }
            
        } else {
            MakeSureExternalAppFolder();
        }
    }
    
    public void MakeSureExternalAppFolder(){
        if(useExternalStorage()){
            mExternalAppFolder = DDMCommon.CreateExternalAppFolder( getString( R.string.app_name ) );
        }
    }
    
    public void ShowShortToast( String text ) 
    {
		Toast tst = Toast.makeText( this, text, Toast.LENGTH_SHORT ) ;  // or LENGTH_LONG
		tst.setGravity( Gravity.CENTER, 0, 0 ) ;
		tst.show() ;
	}
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permission, int[] granted) {
        
        // The missing set is worked out again with checkSelfPermission over every required
        // permission.
        if( requestCode == ACTIVITY_REQUEST_PERMISSION && Build.VERSION.SDK_INT >= 23) {
            
            String[] permissions = getRequiredPermissions();            
            
            // check which permissions are missing.
            ArrayList<String> missingPermissions = new ArrayList<String>();
            for (String p: permissions) {
                int permissionGrantStatus = checkSelfPermission(p);
                // if missing
                if (permissionGrantStatus != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(p);
                }
            }
            
            // if some permissions are missing then alert the user.
            if(missingPermissions.size() > 0) {
                
                final String[] OPTIONS_RETRY_REQUEST_PERMISSIONS = {
                        "Try again!",
                        "Quit"
                };

                // The dialog cannot be cancelled, so the user must pick retry or quit; retry runs
                // the whole check again, which can show the system request and this dialog once
                // more.
                AlertDialog optionsDialog = new AlertDialog.Builder(this)
                    .setTitle("Please allow all those permissions")
                    .setIcon(R.drawable.ic_launcher)
                    .setItems(OPTIONS_RETRY_REQUEST_PERMISSIONS, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            if (which == 0) {
                                checkPermissions();
                            } else if (which == 1) {
                                // Quit posts ExitGame 1 ms later, so the click handler returns
                                // before the process ends.
                                absLayout.postDelayed(new Runnable() {                                   
                                    
                                    @Override
                                    public void run() {                                        
                                        ExitGame();                                        
                                    }
                                }, 1);
                            }
                                
                        }
                }).create();

                // A hint to disable back key.
                optionsDialog.setCanceledOnTouchOutside(false);
                optionsDialog.setCancelable(false);
                optionsDialog.show();
                
            } else { // permissions are granted.
                
                MakeSureExternalAppFolder();
            }
            
        }
    }


    
    public void OnVideoFinished(){
    	
    	// Hides the bars now and again 500 ms later.
    	hideSystemUI();
    	// Schedule hide UI once more in a while.
        absLayout.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                hideSystemUI();
            }
        }, 500);
    	
    	if(videoViewManager!=null){
        	DeleteSubView(videoViewManager.GetRootContainer());
        	videoViewManager=null;

        	// Counts toward startup: the first counted event shows the waiting screen, and the
        	// second runs OnInitialized. If the game reported first, the count reaches 2 here and
        	// no waiting screen appears. Videos after startup push the count past 2 and trigger
        	// neither.
        	initializeCount++;   
        	if(initializeCount==2){
        		OnInitialized();
        	}
        	else if(initializeCount ==1){
        		showWaitingView();
        	}
        	

            // The video's own callback key fires once and is cleared.
            if(VideoFinishCallBackKey!=0){
                mGLView.DoCallBack(VideoFinishCallBackKey);
                VideoFinishCallBackKey=0;
            }

        	videoViewManager=null;
            if(mGLView!=null){
            	mGLView.unblockTouches();
            }
    	}
    	else{
    	    Log.e("DDMAcivity", "no video finish error");
    	}

    }
    
    /**
     * True once both the video and the game have reported.
     */
    public boolean Initialized(){
    	return initializeCount>=2;
    }
    
    public void OnWebViewClose()
    {
    	if(webViewManager!=null){
    		DeleteSubView(webViewManager.GetRootContainer());
    		webViewManager=null;
    	}
    }

    /**
     * Subclasses supply the app id and the full name shown in the rating prompt's title.
     */
    public abstract String GetAppId();
    public abstract String GetAppFullName();
        
    /**
     * Counts calls in the stored rate counter and prompts when the counter was a multiple of five:
     * stored values 0, 5 and 10 prompt, while 1 to 4 do not. Choosing rate or don't-ask stores -2,
     * which makes every later call return at once; remind-me-later leaves the counter running.
     * Offline, no prompt appears, but the count still advances.
     */
    void DoRate(){
        
        int rateIt=preference.getRateIt();
        if(rateIt==rateItFinishMagic){
            return;
        }
        preference.saveRateIt(rateIt+1);
        
        if (rateIt % kRateItFrequency == 0) {

            if (NetworkManager.isConnect(this)) {
                final String[] OPTIONS_RATE_US = {
                        "Yes, rate it!",
                        "Don't ask again",
                        "Remind me later"
                };

                AlertDialog noThanksDialog = new AlertDialog.Builder(this)
                        .setTitle("Enjoying " + GetAppFullName() + "?")
                        .setIcon(R.drawable.ic_launcher).setItems(OPTIONS_RATE_US,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int position) {
                                if (position == 1) {
                                    preference.saveRateIt(rateItFinishMagic);
                                } else if (position == 0) {
                                    preference.saveRateIt(rateItFinishMagic);
                                    // Opens the store for this package's own name rather than
                                    // GetAppId.
                                    doRateApp( getPackageName() );
                                }
                            }
                        }).create();
                noThanksDialog.show();
            }
        }
    }

    protected void doRateApp( String appId ){
        OpenAppInStore( appId );
    }
    
    /**
     * The GL view may not exist yet, so only it is null-checked.
     */
    private void OnNetworkStatusChanged(boolean isConnected, String networkType){
        downloadManager.OnNetworkStatusChanged(isConnected, networkType);
        if(mGLView!=null){
            mGLView.OnNetworkStatusChanged(isConnected, networkType);
        }
    }
        
    /**
     * Runs when startup completes; connectivity tracking starts only now, so the game and the
     * downloader hear no earlier changes.
     */
    public void OnInitialized(){

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
        
        // The rating flow starts only once the stored use count exceeds 1; the count goes up by
        // one on every startup.
        if(this.preference.getUseCount() > 1){
            DoRate();
        }
        preference.saveUseCount(preference.getUseCount()+1);
	
        hideWaitingView();

	}

    /**
     * Reverses GotoCrossPromoScene: removes the overlay and resumes the renderer it paused.
     */
    void exitCrossPromoScene() {

        if( mCrossPromoScene != null )
        {
            absLayout.removeView( mCrossPromoScene );
            mCrossPromoScene = null;

            mGLView.mRenderer.onResume();
        }
    }

	/**
	 * Reached through MSG_GLVIEW_INITIALIZED; it shares the counter with OnVideoFinished.
	 */
	public void OnGameInitialized(){
		initializeCount++;
		
        if(initializeCount ==2){
        	OnInitialized();
        }
	}    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back closes the topmost thing in this order: web view history, then the web view itself, the
     * cross-promo overlay, a playing video, and a web dialog if it is the last child. Only after
     * that does the game get the key, or the process exits when there is no game view. Every back
     * press is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        {
	            if(webViewManager != null )
	            {
	            	if(webViewManager.GetWebView().canGoBack())
	            	{
	            		webViewManager.GetWebView().goBack();
	            	}
	            	else
	            		OnWebViewClose();
	            }
	            else if( mCrossPromoScene != null)
	            {
	            	exitCrossPromoScene();
	            }
	            else if(videoViewManager!=null){
	            	videoViewManager.stop();
	            	OnVideoFinished();
	            }
	            else
	            {
	                // Only the last child is checked, so a dialog lying under another view is not
	                // closed here.
	                if( absLayout.getChildCount() > 0 )
	                {
	                    if( absLayout.getChildAt( absLayout.getChildCount()-1) instanceof DDMWebDialog )
	                    {
	                        ((DDMWebDialog) absLayout.getChildAt( absLayout.getChildCount()-1) ).closeDlg();
	                        return true;
	                    }

					}
	               
	                if(mGLView != null)
	                {
	                    mGLView.OnBackKey();
	                }
	                else
	                    ExitGame();
	            }
	            break;
	        }
	        default:
	            return super.onKeyDown(keyCode, event);
        }// switch      
        return true;
    }
    
    protected IVideoRecord CreateVideoRecord() {
    	// Implement in subclass if you provide camera native feature
    	return null;
    }
    
    
    /**
     * The single active input box, created by MSG_SHOW_EDIT_TEXT and removed by
     * MSG_DELETE_EDIT_TEXT.
     */
    EditText inputBox;

    /**
     * Returns the trimmed text, or an empty string when no box exists.
     */
    String GetInputBoxText(){
        if(inputBox!=null){
            return inputBox.getText().toString().trim();
        }
        return "";
    }
    
    /**
     * Falls back to a fixed string when the platform returns no ANDROID_ID.
     */
    public String GetDeviceID(){
        String s=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(s==null){
            s="UnkonwnDevice";
        }
        return s;
        
    }
    
    /**
     * Tries the given package, then the same id with "free" appended; an installed package is
     * started through its launcher activity, and otherwise the store page opens.
     */
    public void LaunchApp(String inAppId) 
    {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(inAppId, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if( pi == null )
        {
            //  Check for free version <app>free
            try {
                pi = getPackageManager().getPackageInfo( inAppId + "free", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if( pi != null )
        {
            Intent resolveIntent = new Intent( Intent.ACTION_MAIN, null );
            resolveIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            resolveIntent.setPackage( pi.packageName );
            
            // Takes the first launcher activity found in the package.
            ResolveInfo appInfo = getPackageManager().queryIntentActivities( resolveIntent, 0).iterator().next();
            if (appInfo != null) {
              String packageName = appInfo.activityInfo.packageName;
              String className = appInfo.activityInfo.name;
              
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory( Intent.CATEGORY_LAUNCHER );
              intent.setComponent( new ComponentName(packageName, className) ); 
              startActivity(intent);
            }
        }
        else
        {
        	SearchAppOnStore( inAppId );
        }
    }
    
    protected void SearchAppOnStore(String pAppId)
    {
    	OpenAppInStore( pAppId );
    }
    
    /**
     * Tries the store app URI first, then the store web page, then a toast if neither can be
     * opened.
     */
    public void OpenAppInStore( String pAppId )
    {
    	try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					(isAmazon ? "amzn://apps/android?p=" : "market://details?id=" ) + pAppId)));
		} catch (ActivityNotFoundException anfe) {
			// if google play is not installed, open the app page in a
			// browser
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse((isAmazon ? "http://www.amazon.com/gp/mas/dl/android?p=" : 
								"http://play.google.com/store/apps/details?id=")
								+ pAppId)));
			} catch (ActivityNotFoundException anfe2) {
			    Toast.makeText(this, "Please go to App Store and search the app", Toast.LENGTH_LONG).show();
			}
		}
    }    

    /**
     * The flag is raised before the launch, so onStop, which runs as the browser covers this
     * activity, does not exit; onActivityResult or onResume clears it.
     */
    public void OpenUrlInBrowser(String url) {
        try {
            browsingUrl = true;
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), ACTIVITY_BROWSE_URL);
        } catch (Exception e) {
            // No browser covers the activity, so onStop exits as usual.
            browsingUrl = false;
        }

    }
    
    /////
    public static final int MSG_SHOW_EDIT_TEXT = 1;
    /**
     * Message codes for thisHandler; handleMessage shows which obj or arg1 each one expects.
     */
    public static final int MSG_DELETE_EDIT_TEXT = 2;
    public static final int MSG_SHOW_WEB_VIEW = 3;
    public static final int MSG_PLAY_VIDEO = 4;
    public static final int MSG_GLVIEW_INITIALIZED = 5;
    public static final int MSG_EXIT_GAME = 6;
    public static final int MSG_BROWSE_URL = 7;
    
    /**
     * Bound to the main looper, so every case runs on the UI thread whichever thread sent the
     * message.
     */
    private final Handler thisHandler = new Handler( Looper.getMainLooper() )
    {
        @Override
        public void handleMessage(Message msg )
        {
            switch ( msg.what) {
                case MSG_SHOW_EDIT_TEXT:
                {
					SHOW_EDIT_TEXT_PARAMS t = (SHOW_EDIT_TEXT_PARAMS) msg.obj;
					inputBox = ShowEditText(t);
                    break;
                }
                case MSG_DELETE_EDIT_TEXT:
                {
                	if(inputBox != null)
                	{
                		// The keyboard is hidden while the box is still attached, because its
                		// window token is needed; once the view is removed there is no token.
                		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                		keyboard.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                        DeleteSubView(inputBox);
                        inputBox = null;
                        hideSystemUI();
                	}
                    break;
                }
                case MSG_SHOW_WEB_VIEW: {
                    SHOW_WEB_VIEW_PARAMS t = (SHOW_WEB_VIEW_PARAMS) msg.obj;
		            ShowWebView( t.url, t.pageTitle);
                    break;
		        }
                case MSG_PLAY_VIDEO:
                {
                    String videoPath = (String) msg.obj;
		            // Videos started by message are validated and carry their callback key in
		            // arg1.
		            ShowVideoView( videoPath, msg.arg1, true);
                    break;
                }
				case MSG_GLVIEW_INITIALIZED:
					OnGameInitialized();
					break;
				case MSG_EXIT_GAME:
                    {
				        RequestExit();
					    break;
                    }
                case MSG_BROWSE_URL: {
	                SHOW_WEB_VIEW_PARAMS t = (SHOW_WEB_VIEW_PARAMS) msg.obj;
		            OpenUrlInBrowser(t.url);
                    break;
                }
            }
        }
    }; // Handler

    public Handler MsgHandler()
    {
        return thisHandler;
    }

    /**
     * Must run on the UI thread; it maps the game-space rectangle to screen pixels, and the text
     * size follows the box height.
     */
    public EditText ShowEditText( final SHOW_EDIT_TEXT_PARAMS tvParams)
    {
            EditText editText=new EditText(this);
            editText.setText( tvParams.hint );
            editText.setVisibility( View.VISIBLE );

            editText.setSingleLine();
            editText.setBackgroundColor(Color.TRANSPARENT);
            
            // Game coordinates are scaled, then shifted by the offsets: with scale 1.5, offsets
            // (60,0) and a 400x60 box at (100,200), the view lands at (210,300), sized 600x90,
            // with 45 px text.
            int w = (int) (tvParams.w*mScaleOfGame);
            int h = (int) (tvParams.h*mScaleOfGame);
            int x = (int) (tvParams.x*mScaleOfGame)+xOffOfGame;
            int y = (int) (tvParams.y*mScaleOfGame)+yOffOfGame;
            
            // The hint is shown in italics through an HTML i tag.
            editText.setHint( Html.fromHtml("<i>"+tvParams.hint+"</i>") );
            
            editText.setText(tvParams.text);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h/2);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setGravity(tvParams.gravity);
            
            // A maxLength of 0 or less means no limit.
            if(tvParams.maxLength>0){
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tvParams.maxLength)});
            }
            
            // Horizontal padding is 6 game units, which is 9 px at scale 1.5; there is no vertical
            // padding.
            editText.setPadding((int) (6*mScaleOfGame), 0, (int) (6*mScaleOfGame), 0);
            
            // The font is loaded from assets only when a non-empty name is given.
            if(tvParams.font!=null && !tvParams.font.isEmpty()){
                editText.setTypeface(Typeface.createFromAsset(getAssets(), tvParams.font) );
            }
            

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                  @Override  
                  public boolean onEditorAction(TextView v,int actionId,KeyEvent event)  
                  {  
                      // On Done, the trimmed text goes into the renderer's textContent before the
                      // callback, so the game can read it inside the callback.
                      if(actionId==EditorInfo.IME_ACTION_DONE){
                          mGLView.mRenderer.textContent=GetInputBoxText();
                          mGLView.DoCallBack( tvParams.callbackDone );
                      }
                      // returning true means you have consumed this event  
                      // and it will not be propagated to other event listeners  
                      return false;  
                  }  
              });

            AbsoluteLayout.LayoutParams lp = 
                    new AbsoluteLayout.LayoutParams(w, h, x, y);

            // Index 1 puts the box just above the game view; focus plus a forced show brings up
            // the soft keyboard.
            absLayout.addView(editText, 1, lp);
            editText.requestFocus();
            
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

            return editText;
    }    
    
    void ShowKeyboard(final boolean isOn){
        runOnUiThread(
                new Runnable()                                          
                {
                    public void run()
                    {                                       
                        if(inputBox!=null){
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(isOn){
                                keyboard.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
                            }
                            else{
                                keyboard.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                                // Hiding the keyboard also applies immersive mode again.
                                hideSystemUI();
                            }
                        }
                    }                                                           
                }                                                                   
            ) ;     
        
    }
    
    public void SetTextEditColor(final int color){
        runOnUiThread(
                new Runnable()                                          
                {
                    public void run()
                    {                                       
                        if(inputBox!=null){
                            inputBox.setTextColor(color);
                        }
                    }                                                           
                }                                                                   
            ) ;     
        
    }
    
    public void SetTextEditFont(final int size, final boolean isBold){
        runOnUiThread(
                new Runnable()                                          
                {
                    public void run()
                    {                                       
                        if(inputBox!=null){
                            // The size is in game units and is scaled to pixels: 20 at scale 1.5
                            // becomes 30 px.
                            int sizeOfText = (int) (size*mScaleOfGame);
                            inputBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeOfText);
                            
                            // Keeps the current typeface family.
                            inputBox.setTypeface(inputBox.getTypeface(), isBold?Typeface.BOLD:Typeface.NORMAL);
                        }
                    }                                                           
                }                                                                   
            ) ;  
    }

    public void DeleteSubView( final View v ){
        absLayout.removeView(v);
    }
    
    public void SetTextEditVisibile(final boolean isVisible){
        runOnUiThread(
                new Runnable()                                          
                {
                    public void run()
                    {                                       
                        if(inputBox!=null){
                            inputBox.setVisibility(isVisible?View.VISIBLE:View.GONE);
                        }
                    }                                                           
                }                                                                   
            ) ;  
    }
    
    /**
     * The GL view is paused first; the process exits only while exitOnPause is still true, that
     * is, before ShowGameView has run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        Log.w("onPause", "onPause");
        if(mGLView!=null){
            mGLView.onPause();
        }

        if( exitOnPause)
        {
            ExitGame();
        }        
    }
    
    /**
     * Destroy always ends the process through ExitGame.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
        ExitGame();
	}

    /**
     * Calls the superclass onPause and onStop directly, bypassing this class's overrides, then
     * this class's onDestroy, which ends in ExitGame.
     */
    public void RequestExit() {
        super.onPause();    // We send "onPause" "onStop" "onDestroy" messages manually to force application to stop
        super.onStop();
        this.onDestroy();
    }

	public void ExitGame(){
	    Log.w("ExitGame", "ExitGame");
	    // Installs a thread policy that detects network access on this thread before the game's
	    // exit hook runs.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
	    StrictMode.setThreadPolicy(policy);
		
		if(mGLView != null )
		    mGLView.OnExit();
		// finish is followed by System.exit(0), which ends the process, so nothing after this call
		// runs.
		finish();
		System.exit(0);
	}    
        
    /**
     * Non-null while the cross-promo overlay is shown.
     */
    CrossPromoView mCrossPromoScene = null;

	@Override
    protected void onResume() {
        super.onResume();

        if(mGLView!=null){
            mGLView.onResume();
        }
        
        Log.w("onResume", "onResume");
        // Coming back here means any album or browser activity is gone, so both stay-alive flags
        // are cleared.
        waitingSelectPictureFromAlbum=false;
        browsingUrl = false;

    }
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
        Log.e("onstop", "onstop");
		// A stop caused by a pending album pick or browser launch is expected; otherwise the
		// process exits when DDMCommon.isBackground reports the app as backgrounded.
		if(!waitingSelectPictureFromAlbum && !browsingUrl)
		{
			if( DDMCommon.isBackground( this ) )
			{
				ExitGame();
			}
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

    }   
    
    static {
        // fmod is optional, and a failure to load it is ignored; loading Framework has no catch,
        // so if it fails, the class cannot be initialized.
        try
        {
            System.loadLibrary("fmod");
        }
        catch(Throwable e)
        {
            
        }
        System.loadLibrary("Framework");
    }
    
    /**
     * Returns null before ShowGameView has created the GL view.
     */
    DDMRenderer Render()
    {
        if( mGLView != null )
        {
            return mGLView.Render();
        }
        return null;
    }
    
    void GotoCrossPromoScene()
    {
    	runOnUiThread(
        		new Runnable()											
        		{
        			public void run()
        			{
        			    // While exitOnPause is true, the promo is an overlay shown with the
        			    // renderer paused; otherwise a separate CrossPromoActivity is started.
        			    if(exitOnPause)
        			    {
                            mGLView.mRenderer.onPause();
        			        
        			        mCrossPromoScene = new CrossPromoView(DDMActivity.this);
                            absLayout.addView( mCrossPromoScene, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0) );
        			    }
        			    else
        			    {
        			        Intent intent = new Intent(DDMActivity.this, CrossPromoActivity.class);
        			        startActivity(intent);
        			    }
        			}
        		} 
        	);
    }
}
