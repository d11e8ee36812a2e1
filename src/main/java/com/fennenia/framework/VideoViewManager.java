/*
 * Builds a black-backed linear layout holding an inflated video view, points that view at either a
 * web URL or a raw resource, and starts playback at once. Both normal completion and playback
 * errors are reported to the activity through OnVideoFinished. The caller places the view returned
 * by GetRootContainer, and Start and stop act on the same video view afterwards.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewManager {
	
	View rootContainer;
	VideoView videoView;
	MediaController mController;

	/**
	 * 播放视频
	 * @param uri http video url, or local video file name in raw resources
	 * @param ctx
	 * @param displayController
	 */
	public VideoViewManager(String uri, DDMActivity ctx,boolean displayController){
		LinearLayout layout = new LinearLayout(ctx);

		LayoutInflater layoutInflater = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		layoutInflater.inflate(R.layout.video_view, layout, true);
		videoView = layout.findViewById(R.id.videoView);
		if(uri.contains("http://") || uri.contains("https://")) {
			videoView.setVideoURI(Uri.parse(uri));
		} else {
			// Any name without an http or https scheme is mapped to a raw resource name: it is
			// lowercased, "-" becomes "__" and ".mp4" is dropped, so "Intro-1.mp4" looks up
			// "intro__1"; getIdentifier returns 0 when no such resource exists.
			uri = uri.toLowerCase();
			uri = uri.replace("-","__");
			uri = uri.replace(".mp4","");
			int resId=ctx.getResources().getIdentifier(uri, "raw", ctx.getApplicationInfo().packageName);
			videoView.setVideoURI(Uri.parse("android.resource://"+ ctx.getPackageName() +"/" + resId));
		}

		// Without a controller the video plays with no on-screen transport controls.
		if(displayController) {
			mController = new MediaController(ctx);
			videoView.setMediaController(mController);
			mController.setMediaPlayer(videoView);
		}
		// Returning true marks the error as handled, so the media player does not also call the
		// completion listener and the activity is told OnVideoFinished once.
		videoView.setOnErrorListener(new OnErrorListener() {
		
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("VideoViewManager", "can not play video");
				ctx.OnVideoFinished();
	            return true;
			}
		});

		videoView.start();
		// Places the video surface above the window so the rest of the activity's views do not
		// cover it.
		videoView.setZOrderOnTop(true);
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				ctx.OnVideoFinished();
			}
		});
		layout.setBackgroundColor(Color.BLACK);

        rootContainer = layout;
	}
	
	public View GetRootContainer(){
		return rootContainer;
	}
	
	public void Start(){
		videoView.start();
	}
	
	public void stop(){
		videoView.stopPlayback();
	}
	
}
