/*
 * Maps integer handles from GetMagic to SoundItems. Each SoundItem owns a MediaPlayer that is
 * created lazily: play, duration and volume calls prepare it on demand through PrepareMediaPlayer,
 * and stop or completion release it so the next play prepares a fresh one. Volume detection
 * attaches a Visualizer to the player's audio session and scales the peak of the waveform to a
 * small level. The static playerCount tracks live players across all instances through
 * AllocMediaPlayer and ReleaseMediaPlayer.
 */
package com.fennenia.framework;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MediaplayerManager extends SoundManagerBase {

	MediaplayerManager(Context context) {
		super(context);
	}

	public void ReleaseMediaPlayer(MediaPlayer mp) {
		mp.release();
		--playerCount;
	}

	public MediaPlayer AllocMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		++playerCount;

		return mediaPlayer;
	}

	@Override
	public int CreateSound(String name, boolean isEffect) {
		int retSound;
		// No file is opened here; loading waits until the first call that needs a player.
		SoundItem sItem = new SoundItem(name);
		retSound = GetMagic();
		soundMap.put(retSound, sItem);

		return retSound;
	}

	@Override
	public void DoPlaySound(int sound, boolean isEffect, boolean looping) {
		SoundItem item = soundMap.get(sound);
		if (item != null)
			item.play(looping);
		else
			Log.w("PlaySound not exist", sound + "");
	}

	@Override
	public boolean DoIsSoundPlaying(int sound, boolean isEffect) {
		SoundItem item = soundMap.get(sound);
		if (item != null)
			return item.playing();
		else
			Log.w("IsSoundPlaying not exist", sound + "");

		return false;
	}
	
	@Override
	public int GetSoundDuration(int sound) {
		SoundItem item = soundMap.get(sound);
		if (item != null)
			return item.getDuration();
		else
			Log.w("GetsoundDuration not exist", sound + "");

		return 0;
	}

	@Override
	public void DoStopSound(int sound, boolean isEffect) {

		// Stopping releases the player instead of pausing it, so the next play starts from the
		// beginning with a new player.
		SoundItem item = soundMap.get(sound);
		if (item != null)
			item.stop();
	}

	@Override
	public void ReleaseSound(int sound, boolean isEffect) {
		SoundItem item = soundMap.get(sound);
		if (null != item) {
			item.release();
			// After removal, calls with this handle log a warning or return 0 or false.
			soundMap.remove(sound);
		}
	}

	@Override
	public void StartVolumeDetect(int sound, boolean isEffect) {
		SoundItem item = soundMap.get(sound);
		if (null != item) {
			item.startVolumeDetect();
		}
	}

	@Override
	public int GetVolumeLevel(int sound, boolean isEffect) {
		SoundItem item = soundMap.get(sound);
		if (null != item) {
			// The level is between 0 and 10.
			return item.getCurrentVolumeLevel();
		}

		return 0;
	}

	@Override
	public void SetVolume(int sound, boolean isEffect, float volume){
		SoundItem item = soundMap.get(sound);
		if (null != item){
			item.setVolume(volume);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Retries the whole pass after a map change during iteration; a player that fails to
		// pause is skipped.
		while(true){
			try{
				for(SoundItem item : soundMap.values()){
					try{
						item.pause();
					}catch (Exception e){
					}
				}
				break;
			}catch (Exception e){
					
				}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only items that onPause actually paused restart, because of needResume.
		for(SoundItem item : soundMap.values())
			item.resume();
	}

	/**
	 * Effects and other sounds share this one map. It is not synchronized, which is why onPause
	 * retries its iteration.
	 */
	Map<Integer, SoundItem> soundMap = new HashMap<Integer, SoundItem>(30);
	static int playerCount = 0;

	class SoundItem
			implements MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

		String name;
		String fullPathName;
		
		public MediaPlayer player;
		public int duration;

		Visualizer mVisualizer;
		int mCaptureSize = 0;
		byte[] mWaveData;
		boolean mVolumeDetectEnabled = false;

		/**
		 * Set by pause only when the player was playing, so resume leaves stopped or idle sounds
		 * alone.
		 */
		boolean needResume = false;
		
		boolean completed;
		
		public SoundItem(String name) {
			super();
			// A ".caf" name is looked up as ".3gp".
			name = name.replace(".caf", ".3gp");
			
			this.duration = 0;
			this.player = null;

	        this.name = name;
			completed = false;
		}

		
		void play(boolean looping) {
		synchronized (this) {
			if (player == null) {
				prepare();
			}
			// A sound that failed to prepare has no player, and the next play tries again.
			if (player == null) {
				return;
			}
			completed = false;
			player.setLooping(looping);

			player.start();
		}
		}
		
		
		public int getDuration() {
			if (duration > 0)
				return duration;

			synchronized (this) {
				if (player == null) {
					prepare();
				}

				// The duration is cached once it is positive; a failed prepare leaves it at 0, so
				// a later call tries again.
				duration = player != null ? player.getDuration() : 0;
			}

			return duration;
		}

		public boolean playing() {
		synchronized (this) {
			if (player != null) {
				return player.isPlaying();
			} else {
				return false;
			}
		}
		}
		
		public void stop() {
		synchronized (this) {
			if (player != null) {
				ReleaseMediaPlayer(player);
				player = null;
			}
		}
		}
		
		public void release() {
			synchronized (this) {
				if (player != null) {
					ReleaseMediaPlayer(player);
					player = null;
				}
				// The visualizer belongs to the released player's session; prepare attaches a new one.
				if (mVisualizer != null) {
					mVisualizer.release();
					mVisualizer = null;
				}
			}
		}
		
		void prepare() {
		// play, getDuration and setVolume call this while holding the item's lock.
		if (player == null) {
				completed = false;
            player = AllocMediaPlayer();
            player.setOnVideoSizeChangedListener(this);
            player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
            fullPathName = PrepareMediaPlayer(player, name);
            // A null path means preparation failed, so the player is released and left null.
            if (fullPathName == null) {
                ReleaseMediaPlayer(player);
                player = null;
            }
		}
		
		// A new player gets a visualizer again when detection was turned on earlier.
		if(mVolumeDetectEnabled){
			startVolumeDetect();
		}
		}
		
		public void setVolume(float leftVolume){
			synchronized (this) {
				if (player == null) {
					prepare();
				}
			}
			// The player is read again after the lock is released.
			if (player != null)
				player.setVolume(leftVolume, leftVolume);
		}

		// for wav decode
		WavVisualize mWavVisualize;
		public void startVolumeDetectWav(){
			if(mWavVisualize != null)
				mWavVisualize = null;
			// fullPathName is set only after a successful prepare.
			mWavVisualize = new WavVisualize(fullPathName);
		}

		public int getCurrentVolumeLevelWav(){
			int currentPos = player.getCurrentPosition();
			// Converts the position from milliseconds to microseconds before the lookup.
			currentPos *= 1000;
			return mWavVisualize.GetVolume(currentPos);
		}

		
		public void startVolumeDetect() {
			mVolumeDetectEnabled = true;
			
			if(mVisualizer != null){
				mVisualizer.release();
				mVisualizer = null;
			}
			
			int sessionID = 0;
			synchronized(this){
				if(player != null) {
					sessionID = player.getAudioSessionId();
				}
			}
			// With no player there is no session. The enabled flag stays set, so the next prepare
			// attaches the visualizer.
			if(sessionID == 0){
				return;	
			}
			
			mVisualizer = new Visualizer(sessionID);
			mCaptureSize = FindCaptureSizeForVisualizer(Visualizer.getCaptureSizeRange());
			
			mVisualizer.setCaptureSize(mCaptureSize);
			mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
			
			mVisualizer.setEnabled(true);
					
			mWaveData = new byte[mCaptureSize];
		}

		/**
		 * Picks the largest listed size not above 2048, starting from the first entry. For
		 * example, {128, 1024} gives 1024, while {128, 4096} gives 128.
		 */
		int FindCaptureSizeForVisualizer(int[] sizeList){
			int sizeValue = sizeList[0];
			for(int i=0; i<sizeList.length; i++){
				if((sizeList[i] <= 2048)&&(sizeList[i]>sizeValue)){
					sizeValue = sizeList[i]  ;
					if(sizeList[i] == 2048){
						break;
					}
				}
			}
			return sizeValue;
		}
		
		public int getCurrentVolumeLevel(){
			int energy = GetWaveFormEnergy();
			if(energy > 10)
				energy = 10;
			
			return energy;
		}
		
		private int GetWaveFormEnergy(){
			int energy = 0;
			int maxE = 0;
			if(mVisualizer == null)
				return 0;
		
			int ret = mVisualizer.getWaveForm(mWaveData);
			if(ret != Visualizer.SUCCESS)
				return 0;
		
			for(int i=0;i<mCaptureSize;i++){
				energy = mWaveData[i] & 0xFF;
				// Visualizer waveform bytes are unsigned 8-bit samples centred on 128, so this
				// gives the deviation from silence.
				energy -= 128;
				if(maxE < energy)
					maxE = energy;
			}
			
			// For example, a peak deviation of 127 gives (127-10)/12 = 9. Any peak below 10
			// truncates to 0, because maxE never starts below 0.
			maxE = maxE - 10;
			
			maxE = maxE / 12;
			return maxE;
		}
		
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Releasing on completion makes playing return false, and the next play prepares a new
			// player. A looping player does not complete.
			completed = true;
			release();
		}
		
		public void pause() {
			if(playing()){
				needResume = true;
				player.pause();
			}
		}
		
		public void resume() {
			if(needResume && player!=null){
				player.start();
				needResume =false;
			}
		}
		
		public void onVideoSizeChanged(MediaPlayer mp, int width,
				int height) {
		}

		
		@Override
		public void onPrepared(MediaPlayer mp) {

		}
	}

}
