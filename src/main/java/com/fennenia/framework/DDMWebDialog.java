/*
 * Shows a web page in a rounded white panel over a translucent full-screen overlay, with a close
 * button on the panel's corner. The constructor adds three children in order: a rounded panel
 * inset by a tenth of the screen width, then the WebView inset further by the corner radius so the
 * page sits inside the rounded corners, and finally a 48dp close button centered on the panel's
 * top-right corner. The dialog is removed by the button, or when the page navigates to a URL
 * containing "closeddmdialog"; both paths go through closeDlg.
 */
package com.fennenia.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class DDMWebDialog extends RelativeLayout {

    WebView wv;

    public DDMWebDialog(final DDMActivity activity, String url) {
        super(activity);

        // Translucent black overlay that dims whatever lies beneath the dialog.
        setBackgroundColor(Color.parseColor("#aa000000"));
        // An empty click listener makes the overlay consume taps so views underneath do not
        // receive them.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        Point spt = new Point();
        activity.GetScreenSize(spt);
        // For example, a 1080-pixel-wide screen gives a 108-pixel margin on every side.
        int margin = spt.x / 10;
        int cornerRadius = dip2px(20);
        View clip = new View(activity);
        clip.setBackgroundDrawable(createRoundRect(Color.WHITE, 20, Color.TRANSPARENT,0));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin, margin, margin, margin);
        addView(clip, lp);

        wv = new WebView(activity);
        wv.setBackgroundDrawable(createRoundRect(Color.WHITE, 20, Color.TRANSPARENT,0));
        wv.setVerticalScrollBarEnabled(false);

        WebSettings set = wv.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        set.setAllowFileAccess(true);
        set.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            set.setMediaPlaybackRequiresUserGesture(false);
        }

        WebViewClient client = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Closing is posted to run after this callback returns, rather than destroying the
                // WebView inside its own callback; returning false still lets the WebView load the
                // URL.
                if (urlNewString.contains("closeddmdialog")){
                    post(new Runnable() {
                        @Override
                        public void run() {
                            closeDlg();
                        }
                    });
                }
                return false; // return true if this client wants to preempt loading of the resource.
            }
        };
        wv.setWebViewClient(client);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin + cornerRadius, margin + cornerRadius, margin + cornerRadius, margin + cornerRadius);
        addView(wv, lp);
        wv.loadUrl(url);

        View btn = new View(activity);
        btn.setBackgroundDrawable(new BitmapDrawable(loadAssets(activity, "web_dlg_btn_close-ipad.png")));
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDlg();
            }
        });
        int w = dip2px(48);
        lp = new RelativeLayout.LayoutParams(w, w);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams clipLp = (RelativeLayout.LayoutParams) clip.getLayoutParams();
        // The margins put the button's center on the panel's corner: margin 108 and a 144-pixel
        // button give 108 - 72 = 36.
        lp.rightMargin = clipLp.rightMargin - lp.width/2;
        lp.topMargin = clipLp.topMargin - lp.height/2;
        addView(btn, lp);
    }

    /**
     * Does nothing if the dialog is already detached; otherwise the page is stopped and destroyed.
     */
    public void closeDlg(){
        ViewParent parent = getParent();
        if (parent != null){
            // The cast assumes the parent is a ViewGroup.
            ViewGroup p = (ViewGroup)parent;
            p.removeView(this);
            wv.destroy();
        }
    }

    /**
     * cornerRadius and strokeWidth are in dp; a stroke is drawn only for a positive width.
     */
    public GradientDrawable createRoundRect(int color, float cornerRadius, int strokeColor, float strokeWidth){
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dip2px(cornerRadius));
        if (strokeWidth > 0){
            shape.setStroke(dip2px(strokeWidth), strokeColor);
        }
        return shape;
    }

    int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 20dp at density 2.625 is 52.5, plus 0.5 truncates to 53.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns null when the file cannot be opened.
     */
    public static Bitmap loadAssets(DDMActivity activity, String fileName){
        // load an image from the assets folder
        InputStream inputStream = null;
        try {
            inputStream = activity.getAssets().open(fileName);
        } catch (IOException e) {
            Log.w("loadAssets", fileName + " not exist in assets");
        }

        if (inputStream != null){
            // The stream is closed after decoding; decodeStream may still yield null for data it
            // cannot decode.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        return null;
    }

}
