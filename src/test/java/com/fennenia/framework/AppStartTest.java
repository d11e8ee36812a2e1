/*
 * Runs the app's launch under Robolectric step by step and checks the screen, the native calls and
 * the app state after each step. It launches MainActivity, creates the GL surface and draws,
 * finishes the loading video, lets the main looper run the initialization, then draws again. show
 * measures and lays out the window at 1100x800 and prints its view tree, so each step's screen
 * appears in the test output.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The app's start, as Android runs it: also the README's start command, which prints what the
 * screen holds after each step.
 */
public class AppStartTest extends GameTestBase {

    private void show(String step) {
        View screen = activity.getWindow().getDecorView();
        // A fixed, exact 1100x800 layout gives the sizes that the layout assertions expect.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1100, 800);
        System.out.println("== " + step + " | Initialized() = " + activity.Initialized());
        System.out.print(viewTree(screen, "  "));
    }

    @Test
    public void startsTheGame() throws Exception {
        launch();
        idle();
        show("MainActivity launched");
        // 1100x800 fits type 2 (1024x768) at 800/768: the game is 1066x800, centred 17 px in.
        assertEquals(2, activity.GetDeviceType());
        AbsoluteLayout.LayoutParams game = (AbsoluteLayout.LayoutParams) activity.absLayout.getChildAt(0).getLayoutParams();
        assertEquals(1066, game.width);
        assertEquals(800, game.height);
        assertEquals(17, game.x);
        assertEquals(0, game.y);
        ShadowVideoView video = shadowOf(activity.videoViewManager.videoView);
        assertTrue(video.getVideoURIString().endsWith("/" + com.fennenia.trucks2.R.raw.loading__ipad));

        List<String> calls = engine(() -> {
            createSurface();
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
        });
        show("GL surface created and changed, two frames");
        assertEquals("nativeInit()", calls.get(0));
        // The last argument matches the game width over the base width: 1066 / 1024 = 1.04102.
        assertEquals("nativeResize(1024, 768, 1.04102)", calls.get(1));
        // Nothing is rendered while the loading video still plays.
        assertFalse(calls.contains("nativeRender()"));

        finishVideo();
        show("loading video completed before the game");
        // The video ending alone does not initialize the game; an ImageView sits on top while it
        // waits.
        assertFalse(activity.Initialized());
        View waiting = activity.absLayout.getChildAt(activity.absLayout.getChildCount() - 1);
        assertTrue(waiting instanceof ImageView);

        // Running the looper lets the initialization finish: the waiting image is gone, the use
        // count is 1 and a receiver for connectivity changes is registered.
        idle();
        show("game initialized");
        assertTrue(activity.Initialized());
        assertEquals(1, activity.absLayout.getChildCount());
        assertEquals(1, new PreferenceState(activity).getUseCount());
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(registered);

        calls = engine(() -> renderer.onDrawFrame(null));
        show("frame rendered");
        // Once initialized, the first call a frame makes is nativeRender.
        assertEquals("nativeRender()", calls.get(0));
    }
}
