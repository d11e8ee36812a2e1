/*
 * Builds a self-contained web page panel: it inflates the web_view layout into a new LinearLayout,
 * sets the title text, configures the WebView and starts loading the given URL, and wires the
 * close button back to the activity. All setup happens in the constructor, so the getters return
 * ready views, and the caller must add GetRootContainer() to a visible hierarchy.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebViewManager {
    View rootContainer;
    WebView webView;

    public WebViewManager(String url, String titleString, final DDMActivity activity){
        LinearLayout divWebView = new LinearLayout(activity);
        LayoutInflater inflter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views to divWebView, which is why the findViewById
        // calls below can search it.
        inflter.inflate(R.layout.web_view, divWebView, true);
        TextView webViewTitle = divWebView.findViewById(R.id.webViewTitle);
        webViewTitle.setTextColor(Color.rgb(51, 51, 51));
        webViewTitle.setText(titleString);
        webViewTitle.setTextSize(16f);

        webView = divWebView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Returning true after loadUrl keeps every followed link inside this same WebView instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }});
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        // The gesture setting only exists from API 17, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webView.loadUrl(url);

        View btnClose = divWebView.findViewById(R.id.webViewKill);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This class never removes its own view; the activity decides how to close it.
                activity.OnWebViewClose();
            }
        });

        rootContainer = divWebView;
    }

    public View GetRootContainer(){
        return rootContainer;
    }

    public WebView GetWebView(){
        return webView;
    }

}
