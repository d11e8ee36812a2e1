/*
 * Tracks one app session and named events. StartSession stamps the start, onPause and onResume add
 * up the time spent paused, and EndSession turns the foreground time into tab-separated records.
 * Those records are posted as a form field through HttpClient, or appended to events.txt in the
 * app's files directory when there is no connection or the post fails. When the network comes
 * back, PostSessionTask sends the saved file on a background thread and clears it under the same
 * lock that SaveSession holds. The context must be a DDMActivity, because the device ID and app ID
 * are cast out of it.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventManager {

	/**
	 * Set once the saved file has been posted or was found empty; after that, network changes no
	 * longer start a PostSessionTask. It is written from the worker thread.
	 */
	boolean postedHistorySessions=false;
	
	/**
	 * Epoch milliseconds when StartSession ran.
	 */
	long start;
	/**
	 * Epoch milliseconds when EndSession ran; 0 until then.
	 */
	long end;
	/**
	 * Time of the last onPause, or 0 while not paused.
	 */
	long startPaused;
	/**
	 * Total milliseconds spent paused; the session length and each DDMEvent subtract it.
	 */
	long paused;
	
	Context context;
	
	/**
	 * Points at the most recently constructed instance; each constructor call overwrites it.
	 */
	public static 	EventManager s_instance;
	
	static final String LocalEventFileName ="events.txt";

	public EventManager(Context context) {
		super();
		this.context = context;
		
		s_instance=this;
	}

	/*
	 * Records the start time of the session.
	 */	
	public void StartSession() {
		start = System.currentTimeMillis();
	}

	/*
	 * Ends the session and posts it to the server, or saves it locally
	 * when there is no connection or the post fails.
	 */
	public void EndSession() {

		// Once end is set, later calls return here, and StartSession does not clear it, so an
		// instance reports at most one session.
		if (end > 0)
			return;

		StringBuilder sb = new StringBuilder();

		end = System.currentTimeMillis();

		// Closes a pause that is still open so that paused includes it before the length is
		// computed.
		if(startPaused !=0)
			onResume();

		// A context that is not a DDMActivity throws ClassCastException here.
		String uuid = ((DDMActivity) context).GetDeviceID();

		// Whole seconds in the foreground, truncated; a 2999 ms session reports 2.
		int elapsedTime = (int) ((end - start - paused) / 1000);

		String appName = ((DDMActivity) context).GetAppId() + "-a";

		// The start is printed in seconds with six decimals, so a start of 1500 ms appears as
		// 1.500000.
		String formattedString = String.format(Locale.US,"Session\t%d\t%s\t%s\t%d\t%f\n", 1, appName, uuid, elapsedTime,
				start/1000d);

		sb.append(formattedString);

		// The check also stores the new fingerprint, so App and Device lines go out only with the
		// first session after a change, even when that session is saved to file instead of posted.
		boolean hasDeviceDataChanged = isDeviceDataChanged();

		if (hasDeviceDataChanged) {

			formattedString = String.format(Locale.US,"App\t%s\t%s\n", appName, getVersionName());
			sb.append(formattedString);

			formattedString = String.format(Locale.US,"Device\t%s\t%s\t%s\t%s\n", uuid, getDeviceType(), getOSVersion(), getLocal());
			sb.append(formattedString);
		}

		boolean canPost = NetworkManager.isConnect(context);

		if (canPost) {
			if (!PostSession(sb.toString())) {
				SaveSession(sb.toString());
			}
		} else {
			SaveSession(sb.toString());
		}
	}

	/*
	 * Records an untimed event.
	 */	
	public void LogEvent(String event) {
		LogEvent(event, false);		
	}

	/*
	 * Starts an event only the duration is recorded until the ending of an event.
	 */	
	public void StartTimedEvent(String event) {
		LogEvent(event, true);
	}

	/*
	 * For the corresponding timed event, end pairs that recording with an end period.
	 * The same event can be started multiple times before being ended.
	 * The end call ends the first record whose end is not set previously.
	 */	
	public void EndTimedEvent(String event) {
		// The list is already keyed by name, so the loop looks for the first record in start order
		// that is still open. Untimed records count as ended and are skipped. For example, Start,
		// Start, End closes the first record and leaves the second open.
		List<DDMEvent> allEvents = events.get(event);

		if(allEvents!=null) {
			Iterator<DDMEvent> it = allEvents.iterator();
			while (it.hasNext()){
				DDMEvent ev = it.next();
				if (ev.name.equals(event) && !ev.Ended()){
					ev.EndEvent();
					return;
				}
			}
		}
		Log.e("EventManager", event + " not started");
	}

	public void OnNetworkStatusChanged(boolean isAvailable, String type) {

		if (isAvailable) {
			if (postedHistorySessions == false) {
				// Each call made before the flag is set starts another thread.
				new PostSessionTask().start();
			}
		}
	}
	public void onPause(){
		startPaused = System.currentTimeMillis();
	}

	public void onResume(){
		// The gap since onPause is added to paused. For example, onPause at 10000 and onResume at
		// 13000 adds 3000 ms.
		if(startPaused > 0){
			long now = System.currentTimeMillis();
			paused += now - startPaused;
			startPaused = 0;
		}
	}
	
	/*
	 * Records the event name and, for timed events, the start and end times.
	 */	
	class DDMEvent{
		public DDMEvent(String name, boolean bStart) {
			super();
			
			this.name = name;
			
			if(bStart)
				this.start = System.currentTimeMillis();
			else
				this.start = 0;
			
			this.end = 0;
			// Snapshots the running pause total so that EndEvent can subtract only the pauses that
			// happened after this start.
			this.pausedAtStart = paused;
		}
		
		public void EndEvent(){
			// An untimed event keeps end at 0.
			if(start != 0){
				long endwithPaused = System.currentTimeMillis();
				// The end is moved back by the time paused since the event started.
				end = endwithPaused - (paused - pausedAtStart);
			}
		}
				
		public String Description(){
			return name;
		}
		
		public boolean Ended(){
			// An untimed record (start 0) or an ended one counts as ended.
			return (start==0 || end!= 0);
		}
		
		public long DurationInMilliSeconds(){
			// For an ended timed event, this gives the time spent in the foreground between start
			// and end.
			return end - start;
		}
		
		public String name;		
		long start;
		long end;
		long pausedAtStart;
	};
	
	/**
	 * Records per event name, each list in start order. The map is not synchronized.
	 */
	Map<String, List<DDMEvent>> events = new HashMap<String, List<DDMEvent>>();
	
	void LogEvent(String name, boolean startedTimer) {
		List<DDMEvent> allEvents = events.get(name);

		// The list for a name is created the first time that name is logged.
		if(allEvents==null){
			allEvents = new ArrayList<DDMEvent>();
			events.put(name, allEvents);
		}
			
		allEvents.add(new DDMEvent(name, startedTimer));
	}

	class PostSessionTask extends Thread
	{
	    public void run() {
			// The file is read outside the lock; the length of what was read marks the part that
			// has been sent.
			String sessions = LoadSessions();
			if (sessions != null && sessions.length() > 0) {
				if (PostSession(sessions)) {
					synchronized (EventManager.this) {
						// Records saved while the post was under way are kept for a later post.
						String all = LoadSessions();
						ClearHistorySessions();
						if (all != null && all.length() > sessions.length())
							SaveSession(all.substring(sessions.length()));
					}
					// The flag is set only when the post succeeds, so a failed post is retried on
					// the next network change.
					postedHistorySessions = true;
				}
			}
			else
			{
				// A missing or empty file counts as already posted.
				postedHistorySessions = true;
			}
	    }
	}

	/**
	 * Returns true only for HTTP 200. HttpClient reports 0 when no response arrived and -2 for an
	 * SSL handshake failure, and both return false here.
	 */
	boolean PostSession(String sessions) {
		Log.d("EventManager, post", sessions);
		// The form body is URL encoded, so "+" or "&" in the data reach the server unchanged.
		Pair<Integer, String> result = HttpClient.Post(GetEventUrl(), "events=" + URLEncoder.encode(sessions));
		if(result.first == HttpURLConnection.HTTP_OK){
			return true;
		}
		else
		{
			Log.e("EventManager", "Failed to post to server on code:" + result.first);
		}
		return false;
	}
	
	/**
	 * Synchronized on the EventManager, like the block in PostSessionTask, so an append cannot
	 * fall between that block's read, delete and rewrite. If writing fails, the text is only
	 * logged and is not kept.
	 */
	synchronized void SaveSession(String sessions) {
		String filename = context.getFilesDir().getPath() + File.separator + LocalEventFileName;
		try {
			File file = new File(filename);
			if (!file.exists()) {
				file.createNewFile();
				file = new File(filename);
			}
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
				// Seeking to the current length turns the write into an append.
				raf.seek(raf.length());
				raf.write(sessions.getBytes());
			}
		} catch(Exception e) {
			Log.e("EventManager, FTW", sessions);
		}
	}

	/**
	 * Reads the whole file in one read call. It returns null when the file is missing or an
	 * exception occurs.
	 */
	String LoadSessions() {
		String filename = context.getFilesDir().getPath() + File.separator + LocalEventFileName;
		try {
			File file = new File(filename);
			if (!file.exists()){
				return null;
			}
				FileInputStream fis = new FileInputStream(file);
				byte buffer[] = new byte[(int) file.length()];
				fis.read(buffer, 0, buffer.length);
				fis.close();
				return new String(buffer);
		} catch (Exception e) {
			Log.e("EventManager, FTR", filename);
		}
		return null;
	}

	/**
	 * Deletes the saved file. A missing file is not an error.
	 */
	void ClearHistorySessions() {
		String filename = context.getFilesDir().getPath() + File.separator + LocalEventFileName;
		try {
			File file = new File(filename);
			if (file.exists() == false)
				return;

			if (!file.delete())
				Log.e("EventManager", "can not delete session file");
		} catch (Exception e) {
			Log.e("EventManager, TCHS", filename);
		}
	}
	
	/**
	 * Compares the stored fingerprint with the current one and stores the new value when they
	 * differ.
	 */
	boolean isDeviceDataChanged() {
		PreferenceState prefState = new PreferenceState(context);
		String eventData = prefState.getEventAnalysticData();
		String newEventDataRawValues = getDeviceData();
		boolean rv = !(eventData.equals(newEventDataRawValues));
		if(rv == true)
		{
			prefState.saveEventAnalysticData(newEventDataRawValues);
		}
		return rv;		
	}

	String getDeviceData() {
		// The values are joined without separators, so a change in any of them counts as a change,
		// including the refresh number or the URL from ConfigHelper.
		return ((DDMActivity) context).GetDeviceID() + getDeviceType() + getOSVersion() + getLocal() + getVersionName() + getRefreshNum() + GetEventUrl();
	}

	String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	String getLocal() {
		// Returns the country code of the current locale, which is empty when the locale has no
		// country.
		return context.getResources().getConfiguration().locale.getCountry();
	}

	String getManufacture() {
		String manufacturer = Build.MANUFACTURER;
		// Falls back to BRAND when MANUFACTURER is empty, and to "" when both are null.
		if (manufacturer == null || manufacturer.length() == 0) {
			manufacturer = Build.BRAND;
		}

		if (manufacturer == null) {
			manufacturer = "";
		}

		return manufacturer;
	}

	String getProduct() {
		String model = Build.MODEL;
		if (model == null || model.length() == 0) {
			if (Build.PRODUCT != null) {
				model = Build.PRODUCT;
			}
		} else {
			// For example, MODEL "M1" with PRODUCT "m1x" gives "M1(m1x)", while equal values give
			// just "M1".
			if (Build.PRODUCT != null && !Build.PRODUCT.equals(model)) {
				model = model + "(" + Build.PRODUCT + ")";
			}
		}

		if (model == null) {
			model = "";
		}

		return model;
	}

	String getDeviceType() {
		// For example, "Maker-M1(m1x)".
		return getManufacture() + "-" + getProduct();
	}

	String getVersionName() {
		// get version name
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			// This stays "" when the package lookup fails.
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}

		return versionName;
	}
	
	String getRefreshNum() {
		int refreshNum = ConfigHelper.getAnalyticsRefresh();
		// The US locale keeps the digits ASCII whatever the device language is.
		return String.format(Locale.US,"%d", refreshNum);
	}

	String GetEventUrl() {
		return ConfigHelper.getAnalyticsUrl();
	}
	
}
