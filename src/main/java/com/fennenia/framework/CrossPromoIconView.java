/*
 * Shows an app icon as this layout's background, loaded off the UI thread by an AsyncTask. The
 * icon name becomes the file name "icn_med_<name>@2x.png", which is looked up first in the app's
 * assets, then in the download folder, and finally fetched from ConfigHelper's config URL and
 * saved in the download folder before decoding. onPostExecute runs on the UI thread and hands the
 * result, possibly null, to onBitmapReady, which subclasses can override to change how the bitmap
 * is applied.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CrossPromoIconView extends LinearLayout{
    public CrossPromoIconView(Context context, String iconName) {
        super(context);
        SetIcon(iconName);
    }

    public void SetIcon(String icon)
    {
        // A null or empty name starts no task and leaves the view without a background.
        if (null == icon || icon.length() <= 0)
            return;
        // The thread pool executor lets several icons load in parallel instead of queueing on
        // AsyncTask's serial default.
        new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{icon});
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        // Looks in the assets first, then in the download folder, and finally downloads the icon
        @Override
        protected Bitmap doInBackground(String... strings) {
            String imageName = "icn_med_" + strings[0] + "@2x.png";
            // The name is joined to the download folder path and later written to, so a name
            // containing a directory part is rejected before any file access.
            if (!isPlainFileName(imageName)) {
                Log.w("CrossPromoIconView", "Invalid icon name: " + strings[0]);
                return null;
            }
            InputStream inModif = null;
            try {
                inModif=getContext().getAssets().open(imageName);
            } catch (IOException e) {
                Log.w("CrossPromoIconView", imageName + " not exist in assets");
            }
            Bitmap bmp = null;
            if (null != inModif) {
                bmp = BitmapFactory.decodeStream(inModif);
                try {
                    inModif.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bmp;
            }
            String fileName = DDMActivity.sInstance.GetDownloadFolder() + File.separator + imageName;
            if (new File(fileName).exists()) {
                bmp = BitmapFactory.decodeFile(fileName);
            }

            // A cached file that exists but fails to decode falls through to a fresh download,
            // which overwrites it.
            if (null != bmp)
                return bmp;

            String url = ConfigHelper.getConfigUrl() + File.separator + imageName;

            if (null == bmp) {
                // The bytes are written to the same path checked above, so the next load finds the
                // icon in the download folder.
                try (InputStream input = new URL(url).openStream();
                     FileOutputStream fos = new FileOutputStream(fileName)) {
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    // read returns -1 at end of stream, and the > 0 test ends the loop there.
                    while ((size = input.read(buffer)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                    input.close();
                    bmp = BitmapFactory.decodeFile(fileName);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapReady(bitmap);
        }
    }

    private static boolean isPlainFileName(String name) {
        // Checks both slash characters and the platform separator, and that File.getName returns
        // the whole string, so the name has no directory part.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && new File(name).getName().equals(name);
    }

    protected void onBitmapReady(Bitmap bitmap) {
        setBackground(new BitmapDrawable(bitmap));
    }
}
