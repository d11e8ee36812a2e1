/*
 * Plays audio through two paths keyed by integer handles from GetMagic. Short effects are loaded
 * into a shared SoundPool, and other sounds each get a MediaPlayer that is prepared lazily.
 * CreateSound stores a new EffectItem or SoundItem under a fresh handle, and the Do* overrides
 * look the handle up in the matching map. Pool loads finish asynchronously, so the constructor's
 * listener finds the effect by sample id and lets it start a play requested early.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.Log;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class SoundManager extends SoundManagerBase {

	private SoundPool soundPool;
	
	Map<Integer, EffectItem> effectMap = new HashMap<Integer, EffectItem>(30);
	Map<Integer, SoundItem> soundMap = new HashMap<Integer, SoundItem>(30);
	
	/**
	 * These counters are shared by all instances; effectCount and soundCount only feed the
	 * CreateSound log line, while playerCount also limits pooling in ReleaseMediaPlayer.
	 */
	static int playerCount;
	static int effectCount;
	static int soundCount;
	
	static final int MAX_CACHE_PLAYER = 0;
	static final int CAPACITY_PLAYER = 15;
	int cachedPlayerCount = 0;
	MediaPlayer[] cachedPlayers = new MediaPlayer[MAX_CACHE_PLAYER];
	
	/**
	 * An effect becomes playable only after SoundPool reports its sample loaded; until then, play
	 * records the request and onLoaded replays it.
	 */
	class EffectItem {
		
		private boolean loop, playOnLoaded, loaded;
		private int streamId;
		private int soundId;
		public EffectItem(String name) {
			name = name.replace(".caf", ".3gp");
			AssetFileDescriptor afd = null;
			try {
				afd = mAsset.openFd(name);
			} catch (IOException e1) {
				Log.e("soundEffect failed to load", name);
			}
			if (afd != null) {
				// The load call returns at once with a sample id, and onLoadComplete later matches
				// that id to this item.
				soundId = soundPool.load(afd, 1);
				closeFd(afd);
			}
			streamId = 0;	
			loaded = false;
			playOnLoaded = false;
			loop = false;
			effectCount++;
		}
		
		public void play(boolean lp) {
			if (loaded) {
				// A loop count of -1 repeats until stopped and 0 plays once; a streamId of 0 means
				// nothing is playing, which stop relies on.
				streamId = soundPool.play(soundId, 1, 1, 0, lp ? -1 : 0, 1.0f);
			} else {
				// The loaded flag is checked again under the lock that onLoaded takes, so a load
				// that finishes between the first check and the lock still gets played instead of
				// being queued after onLoaded has already run.
				synchronized (this) {
					if (loaded) {
						streamId = soundPool.play(soundId, 1, 1, 0, lp ? -1 : 0, 1.0f);
					} else {
						loop = lp;
						playOnLoaded = true;
					}
				}				
			}
		}
		
		public void stop() {			
			if (streamId != 0) {
				soundPool.stop(streamId);
				streamId = 0;
			}
		}
		
		public void release() {
			stop();
			soundPool.unload(soundId);
			effectCount--;
		}
		
		public void onLoaded() {
			synchronized (this) {
				loaded = true;	
			}			
			if (playOnLoaded) {
				play(loop);
				playOnLoaded = false;
			}
		}
	}
	
	/**
	 * Holds only a file name until the first play or duration query prepares its MediaPlayer, and
	 * keeps that player afterwards so later plays restart it without reloading.
	 */
	class SoundItem implements OnVideoSizeChangedListener, OnPreparedListener, OnCompletionListener {
		public int duration;
		boolean completed;
		public MediaPlayer player;
		String name;
		
		public SoundItem(String name_) {
			name_ = name_.replace(".caf", ".3gp");
			
			duration = 0;
			player = null;
			soundCount++;
			name = name_;
			completed = false;
		}
		
		void play(boolean lp) {
			if (player == null) {
				prepare();
			}
			// A sound that failed to prepare has no player, and the next play tries again.
			if (player == null) {
				return;
			}
			
			completed = false;
			player.setLooping(lp);
			player.start();	
		}
		
		/**
		 * The duration is cached once it is positive; a sound that fails to prepare reports 0 and
		 * is tried again on the next call.
		 */
		public int getDuration() {
			if (duration > 0) {
				return duration;
			} else {
				if (player == null) {
					prepare();
				}
				
				duration = player != null ? player.getDuration() : 0;
			}	
			
			return duration;
		}
		
		public boolean playing() {
			if (player != null) {
				return player.isPlaying();
			} else {
				return false;
			}
		}
		
		/**
		 * Rewinding and pausing, rather than stopping, keeps the player prepared, so the next play
		 * can call start directly.
		 */
		public void stop() {
			if (player != null && player.isPlaying()) {
				player.seekTo(0);
				player.pause();
			}
		}
		
		public void release() {			
			if (player != null) {
				ReleaseMediaPlayer(player);
				player = null;
			}
			soundCount--;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
		}
		
		/**
		 * Takes a player from AllocMediaPlayer, registers this item as its listener, and loads the
		 * file through PrepareMediaPlayer; on failure the player goes back through
		 * ReleaseMediaPlayer and the field stays null.
		 */
		void prepare() {
			if (player == null) {
				completed = false;
				player = AllocMediaPlayer();
				player.setOnVideoSizeChangedListener(this);

				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);				
				if (PrepareMediaPlayer(player, name) == null) {
					ReleaseMediaPlayer(player);
					player = null;
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			completed = true;
		}
		
		/**
		 * Set only when pause actually halted a playing sound, so resume restarts just those
		 * sounds and leaves alone the ones that were already silent.
		 */
		boolean needResume = false;
		
		public void pause() {
			if (playing()) {
				needResume = true;
				player.pause();
			}
		}
		
		public void resume() {
			if (needResume) {
				player.start();
				needResume = false;
			}
		}
	}
	
	public MediaPlayer AllocMediaPlayer() {
		MediaPlayer player = null;
		if (cachedPlayerCount > 0) {
			player = cachedPlayers[cachedPlayerCount - 1];
			cachedPlayers[cachedPlayerCount - 1] = null;
			--cachedPlayerCount;
		}
		
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);			
			playerCount++;
		}

		return player;
	}
	
	public void ReleaseMediaPlayer(MediaPlayer player)
	{
		// A player is reset and pooled only while the cache has room and the live count is below
		// CAPACITY_PLAYER; otherwise it is released and no longer counted.
		if (cachedPlayerCount < MAX_CACHE_PLAYER && playerCount < CAPACITY_PLAYER) {
			cachedPlayers[cachedPlayerCount] = player;
			++cachedPlayerCount;
			player.reset();
		} else {
			player.release();
			playerCount--;
		}
	}
	
	@Override
	public int CreateSound(String name, boolean isEffect) {
		// Effects and sounds draw from one handle sequence, and the isEffect flag passed to later
		// calls picks which map is searched.
		int magic = GetMagic();
		
		if (isEffect) {
			effectMap.put(magic, new EffectItem(name));	
		} else {
			soundMap.put(magic, new SoundItem(name));
		}
		
		Log.d("create sound", name + " sound:  " + soundCount + " effect:" + effectCount + " mediaplayer: " + playerCount);
		return magic;
	}

	@Override
	public boolean DoIsSoundPlaying(int magic, boolean isSoundEffect) {
		// Only streamed sounds report a playing state; a handle found only among effects returns
		// false without a warning, and an unknown handle also logs.
		SoundItem item = soundMap.get(magic);
		if (item != null) {
			return item.playing();
		}
		if (!effectMap.containsKey(magic)) {
			 Log.w("IsSoundPlaying not exist", "" + magic);
		}
		
		return false;
	}

	@Override
	public int GetVolumeLevel(int magic, boolean isEffect) {
		return 0;
	}

	@Override
	public int GetSoundDuration(int magic) {
		SoundItem item = soundMap.get(magic);		
		if (item != null) {
			return item.getDuration();
		} else {
			Log.w("GetsoundDuration not exist", "" + magic);			 
		}
		
		return 0;
	}

	@Override
	public void DoPlaySound(int magic, boolean isEffect, boolean loop) {
		if (isEffect) {
			EffectItem item = effectMap.get(magic);
			if (item != null) {
				item.play(loop);
			}
		} else {
			if (soundMap.containsKey(magic)) {
				soundMap.get(magic).play(loop);
			} else {
				Log.w("PlaySound not exist", "" + magic);
			}
		}
	}

	@Override
	public void ReleaseSound(int magic, boolean isEffect) {
		if (isEffect) {
			EffectItem item = effectMap.get(magic);
			if (item != null) {
				item.release();
				effectMap.remove(magic);
			}
		} else {
			SoundItem item = soundMap.get(magic);
			if (item != null) {
				item.release();
				soundMap.remove(magic);
			}
		}
	}

	@Override
	public void DoStopSound(int magic, boolean isEffect) {
		if (isEffect) {
			EffectItem item = effectMap.get(magic);			
			if (item != null) {
				item.stop();
			}
		} else {
			SoundItem item = soundMap.get(magic);
			if (item != null) {
				item.stop();
			}
		}		
	}

	@Override
	public void StartVolumeDetect(int magic, boolean isEffect) {
	}

	@Override
	public void SetVolume(int magic, boolean isEffect, float fVol) {
	}

	public SoundManager(Context context) {
		super(context);
		
		// Up to 4 simultaneous streams.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// Status 0 marks a successful load; the scan over effectMap restarts if the map changes
		// during iteration, and it ends with a log when no effect owns the sample.
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool sp, int sampleId, int status) {				
				if (status == 0) {
					while (true) {
						try
						{
							for ( EffectItem it : effectMap.values() ) 
							{
								if (it.soundId == sampleId) {
									it.onLoaded();
									return;
								}
							}
							
							Log.e("onLoadComplete", "run to end");
							break;
						}
						catch (ConcurrentModificationException e)
						{
							Log.w("soundPool", "concurrent detected");
							continue;
						}												
					}

				} else {
					Log.e("onLoadComplete", "failed");
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		soundPool.autoPause();
		// Retries the whole pass after a map change during iteration, so already paused items are
		// checked again and not marked twice; a player that fails to pause is skipped.
		while(true) {
			try {
				for(SoundItem item : soundMap.values()) {
					try {
						item.pause();
					} catch (Exception ex) {
					}
				}
				break;
			} catch (Exception ex) {
				
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		soundPool.autoResume();
		for(SoundItem item : soundMap.values()) {
			item.resume();
		}
	}
}
