/*
 * Downloads files over HTTP one at a time on background threads, queued in a map keyed by server
 * path. DownLoadFile enqueues a file and starts a DownloadTask only when the queue was empty; each
 * finishing task removes its entry, starts the next one, and then reports to the listener. Data is
 * written to a "_tmp" file that is then renamed over the target. The config plist is special: on
 * network connection it is refetched if older than the configured hours. A successful config
 * download reloads ConfigHelper and replaces the server base URL, without any listener call.
 */
package com.fennenia.framework;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    interface DownloadListener{
        public void OnDownloadedFile(String serverPathName);
        public void OnDownLoadError(String serverPathName);
    }

    String serverName;
    String downLoadFolder;
    /**
     * Server path to local path; shared by caller threads and download threads and always accessed
     * while synchronized on the map itself.
     */
    Map<String, String> pendings;
    DownloadListener listener;
    /**
     * Set only after a successful config download; after that, reconnects no longer check the
     * cache.
     */
    boolean refreshedConfigFile = false;

    public DownloadManager(String saveFolder){
        this.init(ConfigHelper.getConfigUrl(),
                saveFolder,
                null);
    }
    public DownloadManager(String downLoadHost, String saveFolder, DownloadListener listener){
        this.init(downLoadHost, saveFolder, listener);
    }

    public void DownLoadFile(String serverPathName, String localPathName){
        synchronized (pendings) {
            // A path already queued or downloading is ignored.
            if (pendings.containsKey(serverPathName)) return;
            pendings.put(serverPathName, localPathName);
            // A size of 1 means the queue was idle; otherwise the running task chains to this
            // entry when it finishes.
            if (pendings.size() == 1){
                doDownLoad(serverPathName, localPathName);
            }
        }
    }

    public void OnNetworkStatusChanged(boolean isConnected, String name){
        if (isConnected && !refreshedConfigFile){
            refreshCachedFile("DuckConfigAndroid.plist",
                    ConfigHelper.getUpdateFrequencyInHours());
        }
    }

    public boolean HasPendings(){
        synchronized (pendings) {
            return pendings.size() > 0;
        }
    }

    public String GetDownLoadFolder(){
        return this.downLoadFolder;
    }

    void init(String downLoadhost, String saveFolder, DownloadListener listener){
        this.serverName = downLoadhost;
        this.downLoadFolder = saveFolder;
        this.listener = listener;
        pendings = new HashMap<String, String>(5);

        File f = new File(saveFolder);
        if (!f.exists()){
            if (!f.mkdirs()){
                Log.e("failed to create folder", saveFolder);
            }
        }
    }

    void doDownLoad(String serverPathName, String localPathName) {
        DownloadTask t = new DownloadTask(serverPathName, localPathName);
        t.start();
    }

    void onDownLoadFinished(String serverPathName, boolean success){
        String nextServer = null;
        String nextLocal = null;
        synchronized (pendings) {
            pendings.remove(serverPathName);
            if (pendings.size() > 0){
                // The next entry follows HashMap key order, not the order in which files were
                // requested.
                nextServer = (String)pendings.keySet().toArray()[0];
                nextLocal = pendings.get(nextServer);
            }
        }

        if (nextServer != null){
            // The next download starts outside the lock and before the listener hears about this
            // one.
            doDownLoad(nextServer, nextLocal);
        }

        if (success){
            Log.d("downLoadManager", serverPathName);
            if (serverPathName.contains("DuckConfigAndroid.plist")){
                refreshedConfigFile = true;
                ConfigHelper.loadPlist();
                serverName = ConfigHelper.getConfigUrl();
            }else{
                if (listener != null){
                    listener.OnDownloadedFile(serverPathName);
                }
            }
        }else{
            Log.e("downLoadManager", serverPathName);
            if (listener != null){
                if (!serverPathName.contains("DuckConfigAndroid.plist")){
                    listener.OnDownLoadError(serverPathName);
                }
            }
        }
    }

    private void refreshCachedFile(String url, int hour) {
        String localPath = downLoadFolder + File.separator + url;
        File configFile = new File(localPath);
        if (configFile.exists()) {
            long cacheLastModified = configFile.lastModified();
            // age of the cached file
            long diff = new Date().getTime() - cacheLastModified;

            long hours = diff / (1000 * 60 * 60);
            // Hours are truncated: with hour 24, a 30-hour-old file is refetched, while a
            // 23.9-hour-old one counts as 23 and is kept.
            if (hour > hours){
                return;
            }
        }
        // The relative local name places the file directly in the download folder.
        DownLoadFile(url, url);
    }

    class DownloadTask extends Thread{
        /**
         * A 100 KB read buffer, allocated once per task.
         */
        byte[] buffer = new byte[1024*100];
        String serverPathName;
        String localPathName;

        public DownloadTask(final String serverPathName, final String localPathName){
            this.serverPathName = serverPathName;
            this.localPathName = localPathName;
        }

        @Override
        public void run(){
            String urlStr = serverPathName;
            // Names without "http" are treated as relative to serverName, read when the task runs.
            if (!urlStr.contains("http")){
                urlStr = serverName + "/" + urlStr;
            }

            String local = localPathName;
            // Relative local names are placed under the download folder.
            if (!local.startsWith("/")){
                local = downLoadFolder + "/" + local;
            }
            String temp = local+"_tmp";
            boolean success = false;
            FileOutputStream fos = null;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                InputStream in = urlConnection.getInputStream();
                int count = in.read(buffer);
                fos = new FileOutputStream(temp);

                // read returns -1 at end of stream, which ends the loop.
                while (count > 0){
                    fos.write(buffer, 0, count);
                    count = in.read(buffer);
                }

                fos.flush();
                in.close();

                File fName = new File(local);
                if (fName.exists()){
                    // Delete is attempted up to 21 times with 100 ms sleeps between attempts,
                    // waiting about two seconds at most.
                    for(int i=0; !fName.delete() && i<20; ++i){
                        Thread.sleep(100);
                    }
                }
                if (fName.exists()){
                    Log.e("DownLoadManager failed to delete file", local);
                }else{
                    File tmpName = new File(temp);
                    // Only a file in place counts as downloaded.
                    success = tmpName.renameTo(fName);
                    if (!success){
                        Log.e("DownLoadManager failed to rename file", local);
                    }
                }

            } catch (Exception e) {
                Log.e("DownloadManager", "failed to download "+urlStr);
            } finally{
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
                if (fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reported on every outcome, exceptions included, so the queue moves on to the next
            // file.
            onDownLoadFinished(serverPathName, success);
        }
    }
}
