/*
 * Tests drive the renderer's web panel, web dialog, browser and video calls and check the views
 * and intents the activity ends up with. Most calls post their work to the UI, so each is followed
 * by idle() before the layout or shadows are read; ShowWebDialog adds its view at once. The
 * absolute layout starts with one child, and a count back at 1 means the added view was removed. A
 * missing network is simulated with network(-1), and the common alert check confirms the dialog
 * title and that no view was added.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The web panel, the web dialog, the browser and the video. */
public class WebAndVideoTest extends GameTestBase {

    private void assertNoInternetAlert() {
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The layout still has only its first child, so the failed call added no view.
        assertEquals(1, activity.absLayout.getChildCount());
    }

    @Test
    public void webPanelShowsThePageOverTheGame() {
        launchGame();
        renderer.ShowWebView("http://127.0.0.1:9/help.html", "Help");
        idle();
        // The panel is added as the last child of the layout, above the game.
        View panel = activity.absLayout.getChildAt(activity.absLayout.getChildCount() - 1);
        TextView title = panel.findViewById(R.id.webViewTitle);
        assertEquals("Help", title.getText().toString());
        assertEquals(Color.rgb(51, 51, 51), title.getCurrentTextColor());
        assertEquals(16f, title.getTextSize(), 0f);
        WebView page = panel.findViewById(R.id.webView);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:9/help.html", shadowOf(page).getLastLoadedUrl());
        // Returning true means the panel's client loads the new page into the same view itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/next.html"));
        assertEquals("http://127.0.0.1:9/next.html", shadowOf(page).getLastLoadedUrl());

        // The kill button removes the panel, leaving the layout with its first child only.
        panel.findViewById(R.id.webViewKill).performClick();
        assertEquals(1, activity.absLayout.getChildCount());
    }

    @Test
    public void webPanelWithoutNetworkAlerts() {
        launchGame();
        network(-1);
        renderer.ShowWebView("http://127.0.0.1:9/help.html", "Help");
        idle();
        assertNoInternetAlert();
    }

    @Test
    public void webDialogFromTheEngineClosesOnItsButtonAndOnThePage() {
        launchGame();
        renderer.ShowWebDialog("http://127.0.0.1:9/news.html");
        // The dialog is child 1 right after the call, without idling, and holds the page at index
        // 1 and the close button at index 2.
        DDMWebDialog dialog = (DDMWebDialog) activity.absLayout.getChildAt(1);
        WebView page = (WebView) dialog.getChildAt(1);
        assertEquals("http://127.0.0.1:9/news.html", shadowOf(page).getLastLoadedUrl());
        View close = dialog.getChildAt(2);
        // The close button's background must be a bitmap that has been loaded.
        assertNotNull(((BitmapDrawable) close.getBackground()).getBitmap());
        close.performClick();
        assertNull(dialog.getParent());
        // Closing both detaches the dialog and destroys its WebView.
        assertTrue(shadowOf(page).wasDestroyCalled());

        renderer.ShowWebDialog("http://127.0.0.1:9/news.html");
        dialog = (DDMWebDialog) activity.absLayout.getChildAt(1);
        page = (WebView) dialog.getChildAt(1);
        // An ordinary link returns false, so the page loads it and the dialog stays after idling.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/more.html"));
        idle();
        assertEquals(dialog, activity.absLayout.getChildAt(1));
        // A link ending in this name closes the dialog once the UI work runs.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/closeddmdialog");
        idle();
        assertNull(dialog.getParent());
    }

    @Test
    public void browserOpensTheUrlAndItsResultClearsTheFlag() {
        launchGame();
        renderer.BrowseUrl("http://127.0.0.1:9/shop");
        idle();
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:9/shop", browse.getDataString());
        // The flag is set while the browser is open and is cleared by any result, a cancel
        // included.
        assertTrue(activity.browsingUrl);
        shadowOf(activity).receiveResult(browse, Activity.RESULT_CANCELED, null);
        assertFalse(activity.browsingUrl);
    }

    @Test
    public void videoPlaysOverTheGameAndCallsBackOnce() throws Exception {
        launchGame();
        renderer.PlayVideo("Loading-ipad.mp4", 12);
        idle();
        ShadowVideoView video = shadowOf(activity.videoViewManager.videoView);
        // The asset name is mapped to a raw resource: "Loading-ipad" becomes loading__ipad, and
        // the URI ends with its resource id.
        assertTrue(video.getVideoURIString().endsWith("/" + com.fennenia.trucks2.R.raw.loading__ipad));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertNotNull(activity.videoViewManager.mController);
        // Completion sends exactly one callback with the cmd passed in, 12.
        assertEquals(Arrays.asList("nativeDoCallBack(12, true)"),
                engine(() -> video.getOnCompletionListener().onCompletion(null)));
        // After completion the video view is gone, leaving only the layout's first child.
        assertEquals(1, activity.absLayout.getChildCount());
    }

    @Test
    public void videoRules() throws Exception {
        launchGame();
        // A clip that fails calls back once, and a later completion calls nothing more.
        renderer.PlayVideo("http://127.0.0.1:9/clip.mp4", 4);
        idle();
        ShadowVideoView video = shadowOf(activity.videoViewManager.videoView);
        assertEquals("http://127.0.0.1:9/clip.mp4", video.getVideoURIString());
        // An error followed by a completion still gives one callback, so the second event is
        // ignored.
        assertEquals(Arrays.asList("nativeDoCallBack(4, true)"), engine(() -> {
            video.getOnErrorListener().onError(null, 1, 0);
            video.getOnCompletionListener().onCompletion(null);
        }));
        assertEquals(1, activity.absLayout.getChildCount());

        // A cmd of 0 calls nothing.
        renderer.PlayVideo("Loading-ip5.mp4", 0);
        idle();
        ShadowVideoView second = shadowOf(activity.videoViewManager.videoView);
        // With cmd 0 completion makes no native call at all.
        assertEquals(Collections.emptyList(), engine(() -> second.getOnCompletionListener().onCompletion(null)));

        // An https clip plays from its address.
        renderer.PlayVideo("https://127.0.0.1:9/clip.mp4", 0);
        idle();
        ShadowVideoView secure = shadowOf(activity.videoViewManager.videoView);
        assertEquals("https://127.0.0.1:9/clip.mp4", secure.getVideoURIString());
        // The https clip is completed so its view is removed before the next call.
        secure.getOnCompletionListener().onCompletion(null);

        // An http clip without a network alerts instead.
        network(-1);
        renderer.PlayVideo("http://127.0.0.1:9/clip.mp4", 4);
        idle();
        assertNoInternetAlert();
        // Besides the alert, no video view manager is left behind.
        assertNull(activity.videoViewManager);
    }
}
