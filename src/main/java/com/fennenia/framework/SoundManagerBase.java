/*
 * Base for the sound back ends: it hands out integer sound handles, opens sound files for a
 * MediaPlayer, and runs delayed plays. PlaySound with a positive delay queues an entry that fires
 * only when Update is called. IsSoundPlaying and StopSound check that queue before going to the
 * subclass. onPause must come before onResume so that queued deadlines move forward by the time
 * spent paused.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SoundManagerBase {
	
	List<DelayPlayTimer> delaySounds = new ArrayList<DelayPlayTimer>();
	protected AssetManager mAsset;
	private static int sSoundMagic = 1;
	protected Context mContext;
	private String filesFolder;
	
	public abstract int CreateSound(String fileName, boolean isSoundEffect);
	public abstract boolean DoIsSoundPlaying(int magic, boolean isSoundEffect);
	public abstract int GetVolumeLevel(int magic, boolean isEffect);
	public abstract int GetSoundDuration(int magic);
	protected abstract void DoPlaySound(int magic, boolean isEffect, boolean loop);
	public abstract void ReleaseSound(int magic, boolean isEffect);
	public abstract void DoStopSound(int magic, boolean isEffect);
	public abstract void StartVolumeDetect(int magic, boolean isEffect);
	public abstract void SetVolume(int magic, boolean isEffect, float fVol);
	
	SoundManagerBase(Context context) {
		mContext = context;
		mAsset = context.getAssets();
		filesFolder = mContext.getFilesDir().getAbsolutePath() + File.separator;
	}
	
	/**
	 * The counter is static and is advanced before it is returned, so the first handle is 2; after
	 * Integer.MAX_VALUE it wraps to 1, which keeps handles positive.
	 */
	protected int GetMagic() {
		if (sSoundMagic != Integer.MAX_VALUE) {
			++sSoundMagic;
		} else {
			sSoundMagic = 1;
		}
		
		return sSoundMagic;		
	}
	
	/**
	 * Tries the asset name, then the asset with .3gp or .mp3 replaced by .ogg, and only if neither
	 * asset opens, the original name and its .ogg form under the files folder. For boom.3gp that
	 * means boom.3gp, then boom.ogg, then the two files-folder paths. An asset that opens but
	 * fails to prepare ends the search. Returns the name or path that prepared, or null.
	 */
	protected String PrepareMediaPlayer(MediaPlayer player, String name) {
		boolean ok = false;
		AssetFileDescriptor afd = null;
		String realName = null;
		String fileName = name;
		
		// The do-while(false) form gives a block that break can leave as soon as an asset opens,
		// whether or not it then prepares.
		do {
			try {
				afd = mAsset.openFd(name);
			} catch (Exception ex) {
				
			}
			
			if (afd != null) {
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					player.prepare();
					ok = true;					
				} catch (Exception ex) {
					Log.e("soundItem failed to prepare sound", name);
				} finally {
					realName = name;
					closeFd(afd);
				}
				break;
			}
			
			
			// try other extension 
			name = name.replace(".3gp", ".ogg").replace(".mp3", ".ogg");
			try {
				afd = mAsset.openFd(name);
			} catch (Exception ex){
			}

			if (afd != null) {				
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					player.prepare();
					ok = true;
				} catch (Exception ex) {
					Log.e("soundItem failed to prepare sound", name);
				} finally {
					realName = name;
					closeFd(afd);
				}
				break;
			} else {
				Log.e("PrepareMediaPlayer", "soundItem failed to find sound: " + name);
			}			
		} while (false);
		
		// not in the assets: look in the app's private files folder
		if (afd == null) {
			String filesFileName = filesFolder + fileName;
			File file = new File(filesFileName);
			if (!file.exists()) { // try other extension
				filesFileName = filesFileName.replace(".3gp", ".ogg").replace(".mp3", ".ogg");
				file = new File(filesFileName);
			}
			
			if (file.exists()) {
				try {
					player.setDataSource(filesFileName);
					player.prepare();
					ok = true;
					realName = filesFileName;
				} catch (Exception ex) {
					Log.e("soundItem failed to play sound from private folder", name);
				}
			}
		}
		
		return ok ? realName : null;
	}
	
	static void closeFd(AssetFileDescriptor afd) {
		try {
			afd.close();
		} catch (Exception ex) {
		}
	}
	
	public void onPause() {
		pauseStart = System.currentTimeMillis();
	}

	// shift pending delayed sounds by the time spent paused
	public void onResume() {
		// If the app paused at 10,000 ms and resumed at 13,000 ms, every queued deadline moves
		// 3,000 ms later.
		long pausedTime = System.currentTimeMillis() - pauseStart;
		pauseStart = 0;
		for (DelayPlayTimer t: delaySounds) {
			t.milliSeconds += pausedTime;
		}
	}
	
	private long pauseStart;
	/**
	 * The index advances only when nothing was removed, so removing a fired entry does not skip
	 * the one that follows it.
	 */
	public void Update() {
		long current = System.currentTimeMillis();
		int cur = 0;
		while (cur < delaySounds.size()) {
			DelayPlayTimer t = delaySounds.get(cur);
			if (t.milliSeconds <= current) {
				DoPlaySound(t.magic, t.isEffect, t.loop);			
				delaySounds.remove(cur);
			} else {
				++cur;
			}
		}
	}

	/**
	 * The queued entry stores the current time plus delayMillis, so 500 means about half a second
	 * from now; a delay of 0 or less plays at once.
	 */
	public void PlaySound(int magic, boolean isEffect, int delayMillis, boolean loop) {
		if (delayMillis > 0) {
			DelayPlayTimer t = new DelayPlayTimer(System.currentTimeMillis() + delayMillis, magic, loop, isEffect);
			delaySounds.add(t);
		} else {
			DoPlaySound(magic, isEffect, loop);
		}
	}
	
	// handle delay play
	public boolean IsSoundPlaying(int magic, boolean isSoundEffect) {
		// A queued delayed play counts as playing, and entries match by handle alone, whatever the
		// isSoundEffect flag.
		for (DelayPlayTimer t: delaySounds) {
			if (t.magic == magic) {
				return true;
			}
		}
		
		return DoIsSoundPlaying(magic, isSoundEffect);
	}

	/**
	 * Cancels the first queued delayed play for the handle if there is one; the live sound is
	 * stopped only when nothing is queued.
	 */
	public void StopSound(int magic, boolean isEffect) {
		DelayPlayTimer toDel = null;
		for (DelayPlayTimer t: delaySounds) {
			if (t.magic == magic) {
				toDel = t;
				break;
			}
		}
		
		if (toDel != null) {
			delaySounds.remove(toDel);
		} else {
			DoStopSound(magic, isEffect);
		}		
	}
}
