/*
 * Wraps the app's default SharedPreferences with typed getters and savers for a few fixed keys,
 * and each save writes synchronously with commit. The rate-it, use-count and license-check values
 * are cached in fields after their first read. Their savers update the cache and storage together.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceState {
	static final String useCountKey = "useCount";
	static final String rateItKey = "rateIt";
	static final String licenseCheckKey = "licenseCheck";
	static final String eventAnalysticDataKey = "eventAnalysticData";
	static final String mustHaveResourceDownloadedKey = "mustHaveResourceDownloaded";
	static final String mustHaveResourceDownloadVersion = "mustHaveResourceDownloadedVersion";
	SharedPreferences settings;
	Context context;
	public PreferenceState(Context context) {
		this.context = context;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public int getInt(String key, int defaultValue ) {
		return settings.getInt(key, defaultValue);
	}
	
	public void saveInt(String key, int value) {
		 // We need an Editor object to make preference changes.
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(key, value);
	    // Commit the edits!
	    editor.commit();
	}
	
	public String getString(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}
	
	public void saveString(String key, String value) {
		 // We need an Editor object to make preference changes.
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, value);
	    // Commit the edits!
	    editor.commit();
	}
	
	/**
	 * A value of -1 means the value has not been read from storage yet.
	 */
	private int rateInt = -1;
	private int useCount = -1;
	private int licenseCheck = -1;
	
	/**
	 * Storage is read while the cache is negative, and -100 is the default for a missing key,
	 * which becomes 1, so on a fresh install this returns 1 and caches it.
	 */
	public int getRateIt() {
		if (rateInt < 0) {
			rateInt = getInt(rateItKey, -100);
		}
		if (rateInt == -100) {
			rateInt = 1;
		}
		return rateInt;
	}
	
	public void saveRateIt(int rateIt) {
		rateInt = rateIt;
		saveInt(rateItKey, rateIt);
	}
	
	public String getEventAnalysticData() {
		return getString(eventAnalysticDataKey, "");
	}
	
	public void saveEventAnalysticData(String data) {
		saveString(eventAnalysticDataKey, data);
	}
	
	public int getUseCount() {
		if (useCount == -1) {
			useCount = getInt(useCountKey, 0);
		}
		return useCount;
	}
	
	public void saveUseCount(int count) {
		useCount = count;
		saveInt(useCountKey, count);
	}
	
	/**
	 * The storage default is also -1, so with nothing saved the cache stays unloaded and each call
	 * reads storage again.
	 */
	public int getLicenseCheckFailureTimes() {
		if (licenseCheck == -1) {
			licenseCheck = getInt(licenseCheckKey, -1);
		}
		return licenseCheck;
	}
	
	public void saveLicenseCheckFailureTimes(int mutable) {
		licenseCheck = mutable;
		saveInt(licenseCheckKey, mutable);
	}
	
	/**
	 * The downloaded flag counts only for the version it was saved with: after saving (true, 3), a
	 * call with 4 returns false until the flag is saved again for 4.
	 */
	public boolean isMustHaveResourceDownloaded(int curVersion) {
		int version = settings.getInt(mustHaveResourceDownloadVersion, -1);
		if (version != curVersion) {
			return false;
		}
		return settings.getBoolean(mustHaveResourceDownloadedKey, false);
	}
	
	public void saveMustHaveResourceDownloaded(boolean downloaded, int curVersion) {
		// Both keys go through one editor and one commit, so the version and the flag are written
		// together.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(mustHaveResourceDownloadVersion, curVersion);
		editor.putBoolean(mustHaveResourceDownloadedKey, downloaded);
		editor.commit();
	}
}
