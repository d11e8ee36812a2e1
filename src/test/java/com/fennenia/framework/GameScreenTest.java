/*
 * Drives the launched game's screen from outside and checks both the calls that reach the engine
 * and the views the activity shows. Touches are built as MotionEvents and dispatched to the game
 * view. engine(...) collects the engine lines printed while a step runs, so most assertions
 * compare lists of native calls. Renderer methods act as the engine asking for videos, text boxes,
 * overlays and alerts, and idle() runs the posted UI work before views are inspected.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The game screen's jobs: touches, back key, text box, alert, rate prompt, pause and resume. */
public class GameScreenTest extends GameTestBase {

    private View gameView() {
        // Index 0 holds the game view, and overlays are added after it, as the text box's expected
        // index 1 shows.
        return activity.absLayout.getChildAt(0);
    }

    private static MotionEvent event(int action, int... idXY) {
        // Arguments come in (id, x, y) triples: 0, 10, 20 is one pointer with id 0 at (10, 20).
        // Integer division drops any leftover values.
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta state, button state, device, edge flags,
        // source and flags are all 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private List<String> touch(MotionEvent... events) throws Exception {
        // Dispatching inside engine(...) makes the result every engine line printed while these
        // events were handled, in order.
        return engine(() -> {
            for (MotionEvent e : events) {
                gameView().dispatchTouchEvent(e);
            }
        });
    }

    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void touchReachesTheEngine() throws Exception {
        launchGame();
        assertEquals(Arrays.asList("nativeTouchBegin(0, 10, 20)", "nativeTouchMove(0, 15, 25)", "nativeTouchEnd(0, 16, 26)"),
                touch(event(MotionEvent.ACTION_DOWN, 0, 10, 20), event(MotionEvent.ACTION_MOVE, 0, 15, 25),
                        event(MotionEvent.ACTION_UP, 0, 16, 26)));
    }

    @Test
    public void touchRules() throws Exception {
        launchGame();
        // Pointer-down with pointer index 1 in the action's index bits, meaning the second pointer
        // goes down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Multi-touch off: the second pointer is not reported, nor its moves; an end without a begin neither.
        assertEquals(Arrays.asList("nativeTouchBegin(0, 1, 2)", "nativeTouchMove(0, 3, 4)"),
                touch(event(MotionEvent.ACTION_UP, 0, 5, 5), event(MotionEvent.ACTION_DOWN, 0, 1, 2),
                        event(secondDown, 0, 1, 2, 1, 30, 40), event(MotionEvent.ACTION_MOVE, 0, 3, 4, 1, 31, 41)));
        // Multi-touch on: the second pointer begins, a move reports every pointer, and a cancel ends them all.
        renderer.SetMultiTouchEnabled(true);
        // With multi-touch on, the second down reports only id 1 at (30, 40), the move reports
        // both pointers in order, and the cancel ends both at the cancel's coordinates.
        assertEquals(Arrays.asList("nativeTouchBegin(1, 30, 40)", "nativeTouchMove(0, 3, 4)", "nativeTouchMove(1, 31, 41)",
                "nativeTouchEnd(0, 5, 6)", "nativeTouchEnd(1, 35, 46)"),
                touch(event(secondDown, 0, 1, 2, 1, 30, 40), event(MotionEvent.ACTION_MOVE, 0, 3, 4, 1, 31, 41),
                        event(MotionEvent.ACTION_CANCEL, 0, 5, 6, 1, 35, 46)));

        // While a video plays the game takes touches without passing them on.
        renderer.PlayVideo("Loading-ip5.mp4", 0);
        idle();
        // The view still consumes the touch, yet the next line shows the engine gets nothing.
        assertTrue(gameView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 1, 2)));
        assertEquals(0, touch(event(MotionEvent.ACTION_DOWN, 0, 1, 2)).size());
        activity.OnVideoFinished();
        assertEquals(1, touch(event(MotionEvent.ACTION_DOWN, 0, 1, 2)).size());

        // With the text box visible, begin and end copy its trimmed text to the renderer.
        renderer.ShowTextEdit(200, 40, 100, 50, "", "", 0, Gravity.LEFT, "", 0);
        idle();
        activity.inputBox.setText("  road  ");
        // A down begins a touch, and the renderer's value is then the box text with its
        // surrounding spaces trimmed.
        touch(event(MotionEvent.ACTION_DOWN, 0, 1, 2));
        assertEquals("road", renderer.GetTextEditValue());
        activity.inputBox.setText(" truck ");
        touch(event(MotionEvent.ACTION_UP, 0, 1, 2));
        assertEquals("truck", renderer.GetTextEditValue());
    }

    @Test
    public void backKeyClosesTheTopmostOverlayFirst() throws Exception {
        launchGame();
        renderer.ShowWebView("file:///android_asset/page.html", "Help");
        idle();
        WebView page = activity.findViewById(R.id.webView);
        // With history in the page, back goes back inside it instead of closing it.
        shadowOf(page).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        assertTrue(back());
        assertNull(activity.findViewById(R.id.webView));
        assertEquals(1, activity.absLayout.getChildCount());

        activity.mCrossPromoScene = new CrossPromoView(activity);
        activity.absLayout.addView(activity.mCrossPromoScene);
        assertTrue(back());
        assertNull(activity.mCrossPromoScene);
        assertEquals(1, activity.absLayout.getChildCount());

        renderer.PlayVideo("Loading-ip5.mp4", 9);
        idle();
        ShadowVideoView video = shadowOf(activity.videoViewManager.videoView);
        // Back on a playing video reports to the engine with the video's callback id 9 and true,
        // stops the video and clears the manager.
        assertEquals(Arrays.asList("nativeDoCallBack(9, true)"), engine(() -> assertTrue(back())));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertNull(activity.videoViewManager);

        DDMWebDialog dialog = new DDMWebDialog(activity, "file:///android_asset/page.html");
        activity.absLayout.addView(dialog);
        assertTrue(back());
        assertNull(dialog.getParent());

        // With no overlay left, the key is passed to the engine.
        assertEquals(Arrays.asList("nativeOnBackKey()"), engine(() -> assertTrue(back())));
    }

    @Test
    public void textBoxOverTheGame() throws Exception {
        launchGame();
        renderer.ShowTextEdit(200, 40, 100, 50, "Red truck", "name", 7, Gravity.CENTER, "", 10);
        idle();
        EditText box = activity.inputBox;
        // Game coordinates scaled by 800/768 and offset by the 17 px letterbox.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
        // Worked through: width 200×800/768 = 208.3 gives 208, height 40×800/768 = 41.7 gives 41,
        // x 100×800/768 = 104.2 plus 17 gives 121, and y 50×800/768 = 52.1 gives 52 with no
        // offset. The 17 px is half the gap between the 1100 px screen and the 1066 px game view.
        assertEquals(Arrays.asList(208, 41, 121, 52), Arrays.asList(lp.width, lp.height, lp.x, lp.y));
        assertEquals(1, activity.absLayout.indexOfChild(box));
        assertEquals("Red truck", box.getText().toString());
        assertEquals("name", box.getHint().toString());
        assertEquals(Gravity.CENTER, box.getGravity());
        // The last ShowTextEdit argument, 10, becomes the box's first input filter, a maximum
        // length.
        assertEquals(10, ((InputFilter.LengthFilter) box.getFilters()[0]).getMax());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        renderer.SetTextEditColor(0xff00ff00);
        renderer.SetTextEditFont(20, true);
        renderer.SetTextEditVisibile(false);
        renderer.ShowKeyboard(false);
        // These are checked without idle(), so the setters are expected to apply at once.
        assertEquals(0xff00ff00, box.getCurrentTextColor());
        assertEquals(20f, box.getTextSize(), 0f);
        assertTrue(box.getTypeface().isBold());
        assertEquals(View.GONE, box.getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        renderer.ShowKeyboard(true);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        box.setText(" Blue ");
        // Done on the keyboard calls back with the id 7 passed to ShowTextEdit and true, and
        // stores the trimmed text.
        assertEquals(Arrays.asList("nativeDoCallBack(7, true)"), engine(() -> box.onEditorAction(EditorInfo.IME_ACTION_DONE)));
        assertEquals("Blue", renderer.GetTextEditValue());

        renderer.DeleteTextEdit();
        idle();
        assertNull(activity.inputBox);
        assertEquals(-1, activity.absLayout.indexOfChild(box));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void alertFromTheEngine() {
        launchGame();
        renderer.Alert("Garage", "Truck is ready");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Garage", shadowOf(dialog).getTitle().toString());
        assertEquals("Truck is ready", shadowOf(dialog).getMessage().toString());
        assertEquals("Okay", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private void launchWithRateCount(int uses, int rateIt) {
        // Preferences are seeded through the application before the activity exists, so the launch
        // reads these values.
        PreferenceState preference = new PreferenceState(org.robolectric.RuntimeEnvironment.getApplication());
        preference.saveUseCount(uses);
        preference.saveRateIt(rateIt);
        launchGame();
    }

    private int savedRateIt() {
        return new PreferenceState(activity).getRateIt();
    }

    @Test
    public void ratePromptYesOpensTheStorePage() {
        launchWithRateCount(2, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying More Trucks?", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("Yes, rate it!", "Don't ask again", "Remind me later"),
                Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        // Yes stores -2, the same value as "Don't ask again", so no later prompt appears.
        assertEquals(-2, savedRateIt());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.fennenia.trucks2", store.getDataString());
    }

    @Test
    public void ratePromptRules() {
        // The first two uses are not counted.
        launchWithRateCount(1, 5);
        // No dialog and the counter still at 5: a launch with one use is not counted.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, savedRateIt());
        // Ends this launch before the next launch replaces controller, activity and renderer.
        controller.pause().stop();

        // "Don't ask again" stops later prompts.
        launchWithRateCount(2, 10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(-2, savedRateIt());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop();

        // "Remind me later" only closes; the count is not a multiple of 5 on the next use.
        ShadowDialog.reset();
        launchWithRateCount(3, 15);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // This launch moved the counter from 15 to 16, and "Remind me later" keeps that value.
        assertEquals(16, savedRateIt());
        controller.pause().stop();
        ShadowDialog.reset();
        launchWithRateCount(4, 16);
        assertNull(ShadowDialog.getLatestDialog());
        // 16 is not a multiple of 5, so there is no prompt, yet the counter still moves on to 17.
        assertEquals(17, savedRateIt());
    }

    @Test
    public void noRatePromptWithoutNetworkButTheCountMovesOn() {
        network(-1);
        launchWithRateCount(2, 5);
        assertNull(ShadowDialog.getLatestDialog());
        // 5 would be a prompt count, but with no network only the advance to 6 happens.
        assertEquals(6, savedRateIt());
    }

    @Test
    public void openRateMeOpensTheStorePageAtOnce() {
        launchGame();
        renderer.OpenRateMe();
        assertEquals("market://details?id=com.fennenia.trucks2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pauseAndResume() {
        launchGame();
        activity.browsingUrl = true;
        activity.waitingSelectPictureFromAlbum = true;
        controller.pause();
        // startPaused is positive while paused and goes back to 0 on resume.
        assertTrue(renderer.eventManager.startPaused > 0);
        assertTrue(renderer.mSoundManager instanceof MediaplayerManager);
        controller.resume();
        assertEquals(0, renderer.eventManager.startPaused);
        // Resume clears both flags that were set before the pause.
        assertFalse(activity.browsingUrl);
        assertFalse(activity.waitingSelectPictureFromAlbum);
    }
}
