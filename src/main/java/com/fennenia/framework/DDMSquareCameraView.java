/*
 * Builds a camera screen from nested absolute layouts. A black root holds the camera preview,
 * inset by w at the sides and h at the top and bottom, then a black strip, then a transparent
 * overlay with the same inset. The overlay holds one image view per entry of imageIds, placed from
 * rectangles scaled by fScale. Entries with a nonnegative callback id become tap targets that pass
 * their id to the activity. The activity places GetContainer's view, and Close passes on to the
 * preview's own Close.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class DDMSquareCameraView{

	DDMTextureCameraView mCameraView;
	View GetContainer() {
		return rootLayout;
	}

	DDMTextureCameraView GetCameraView() {
		return mCameraView;
	}

	DDMActivity activity;
	AbsoluteLayout rootLayout;
	AbsoluteLayout absLayout;

	/**
	 * Shared by all buttons, so when taps on two buttons come within 500 ms of each other only the
	 * first one fires.
	 */
	long lastClickTimeStamp = 0;

	public DDMSquareCameraView(Context context, boolean front, int[] imageIds, String[] imageFiles, int[] imageRects, int[] callbackIds, float fScale, int w, int h) {
		activity = (DDMActivity)context;
		rootLayout = new AbsoluteLayout(context);
		rootLayout.setBackgroundColor(Color.BLACK);
		absLayout = new AbsoluteLayout(context);
		absLayout.setBackgroundColor(Color.TRANSPARENT);

		mCameraView = new DDMTextureCameraView(context, front);
		int rootWidth = DDMActivity.sInstance.absLayout.getWidth();
		int rootHeight = DDMActivity.sInstance.absLayout.getHeight();
		// The preview fills the root minus the margins. For example, a 1080x1920 root with w 0 and
		// h 240 gives a 1080x1440 preview at (0, 240).
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(rootWidth - w * 2, rootHeight - h * 2, w, h);
		rootLayout.addView(mCameraView, params);

		AssetManager am = context.getAssets();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = null;
		double dValue = 0.5;
		// imageRects holds four ints per image (x, y, width, height) in unscaled units. imageIds
		// only sets the count, so imageFiles, imageRects and callbackIds need at least that many
		// entries.
		int nLoop = imageIds.length;
		Matrix matrix = new Matrix();
		matrix.postScale(fScale, fScale);
		for(int i = 0; i < nLoop; ++i) {
			int offset = i * 4;

			// Width and height come from the difference of the rounded scaled edges, not the
			// rounded scaled size, so rectangles that touch before scaling still touch after. For
			// example, x 10, width 15 and scale 1.5 give left 15, right 38 and width 23.
			params = new AbsoluteLayout.LayoutParams(	(int)((imageRects[offset] + imageRects[offset + 2]) * fScale + dValue) - (int)(imageRects[offset] * fScale + dValue),
														(int)((imageRects[offset + 1] + imageRects[offset + 3]) * fScale + dValue) - (int)(imageRects[offset + 1] * fScale + dValue),
														(int)(imageRects[offset] * fScale + dValue),
														(int)(imageRects[offset + 1] * fScale + dValue));
		
			// Read bitmap
			try (InputStream is = am.open(imageFiles[i])) {
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} catch (Exception e) {
				// A missing or unreadable asset leaves bitmap null, and the view is still added
				// with no image.
				bitmap = null;
			}

			ImageView button;
			// A negative callback id marks a picture that takes no taps.
			if(callbackIds[i] < 0){
				button = new ImageView(context);
				button.setImageBitmap(bitmap);
		        button.setScaleType(ImageView.ScaleType.MATRIX);
				button.setImageMatrix(matrix);
			}
			else{
				button = new ImageView(context);
				button.setImageBitmap(bitmap);
				button.setAdjustViewBounds(true);

				// The tag holds the time this button last fired; 0 lets its first tap through.
				button.setTag(new Long(0));
				
				final int callbackId = callbackIds[i];
	            button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 防止按下时间过短创建多个video视频
						long ts=System.currentTimeMillis();
						// A tap fires only if more than 500 ms have passed since any button fired
						// and more than 2000 ms since this one did.
						if (ts - lastClickTimeStamp > 500 && ts - (Long) v.getTag() > 2000) {
							lastClickTimeStamp = ts;
							// Reports the tap through the activity's callback with false as the
							// success flag.
							activity.DoCallback(callbackId, false);
							v.setTag(new Long(ts));
						}
					}		            
	            });
				button.setScaleType(ImageView.ScaleType.MATRIX);
				button.setImageMatrix(matrix);

			}
			button.setBackgroundDrawable(null);
			absLayout.addView(button, params);
		}

		// 补齐摄像头边缘
		if(h>0) {
			// A strip 2h tall across the full width at the bottom of the root: it covers the
			// preview's last h rows and the h margin below it.
			params = new AbsoluteLayout.LayoutParams(rootWidth, h + h, 0, rootHeight - h - h);
			View view = new View(context);
			view.setBackgroundColor(Color.BLACK);
			rootLayout.addView(view, params);
		}

		// 添加按钮层
		params = new AbsoluteLayout.LayoutParams(rootWidth - w * 2, rootHeight - h * 2, w, h);
		// Added last, so the button overlay draws above the preview and the strip.
		rootLayout.addView(absLayout, params);

	}
	
	void Close() {
		mCameraView.Close();
	}
}
