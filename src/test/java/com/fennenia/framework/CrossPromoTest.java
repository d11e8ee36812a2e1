/*
 * Runs the game with a config whose cross-promotion section points at a LocalServer, opens
 * CrossPromoActivity from the renderer and checks the views it builds, how its icons load and what
 * tapping and launching start. openScreen follows the intent the renderer starts and builds that
 * activity with it, returning the CrossPromoView it shows. install registers a package with a
 * launcher activity named package + ".Main", so started can match launches by class name.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cross-promotion screen, its icons, launching other apps and the store page. */
public class CrossPromoTest extends GameTestBase {
    private LocalServer server;

    private static String icon(String ico, String pkg) {
        // Builds one icon entry of the plist: the icon name, a title and a detail made from it,
        // and the package to launch.
        return "<dict><key>ico</key><string>" + ico + "</string><key>title</key><string>T-" + ico
                + "</string><key>detail</key><string>D-" + ico + "</string><key>package</key><string>" + pkg + "</string></dict>";
    }

    @Before
    public void gameWithLocalConfig() throws Exception {
        server = new LocalServer();
        // The server serves a real icon image under the dl entry's file name.
        server.pages.put("/icn_med_dl@2x.png", Files.readAllBytes(new File("src/main/assets/icn_med_mtru@2x.png").toPath()));
        // Five icons in a section shown on phones, then a Hidden section with no showOnIPhone and
        // no icons; the last icon uses the app's own package.
        writeConfig(server.url(), server.url() + "/analytics",
                "<dict><key>sectionTitle</key><string>Games</string><key>showOnIPhone</key><true/><key>icons</key><array>"
                + icon("kkids", "org.example.kids") + icon("local", "org.example.local") + icon("dl", "org.example.dl")
                + icon("../x", "org.example.x") + icon("own", "com.fennenia.trucks2") + "</array></dict>"
                + "<dict><key>sectionTitle</key><string>Hidden</string><key>icons</key><array/></dict>");
        launchGame();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CrossPromoView openScreen() {
        renderer.GotoCrossPromoScene();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        CrossPromoActivity screen = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
        // The content view's first child is the CrossPromoView.
        return (CrossPromoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View iconOf(LinearLayout row, int index) {
        // Each item is a group whose first child is the icon.
        return ((ViewGroup) row.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void screenShowsTheSectionsAndCloses() throws Exception {
        File local = new File(activity.GetDownloadFolder(), "icn_med_local@2x.png");
        Files.copy(new File("src/main/assets/icn_med_kkids@2x.png").toPath(), local.toPath());
        CrossPromoView view = openScreen();
        assertEquals("Our Apps", view.tvTitle.getText().toString());
        // Banner, featured item, then the shown section: its line, title and rows of four.
        LinearLayout sections = view.sections;
        // Six children: banner, featured item, line, title and two rows; the Hidden section adds
        // nothing.
        assertEquals(6, sections.getChildCount());
        LinearLayout featured = (LinearLayout) sections.getChildAt(1);
        assertEquals("Bright Tots",
                ((TextView) ((ViewGroup) featured.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("Games", ((TextView) sections.getChildAt(3)).getText().toString());
        LinearLayout first = (LinearLayout) sections.getChildAt(4);
        LinearLayout second = (LinearLayout) sections.getChildAt(5);
        // Five icons make a full row of four and a row of one.
        assertEquals(4, first.getChildCount());
        assertEquals(1, second.getChildCount());
        ViewGroup item = (ViewGroup) first.getChildAt(2);
        assertEquals("T-dl", ((TextView) item.getChildAt(1)).getText().toString());
        assertEquals("D-dl", ((TextView) item.getChildAt(2)).getText().toString());

        // Icons: assets, the download folder, else downloaded from configUrl; a path loads nothing.
        await(() -> {
            idle();
            return iconOf(first, 2).getBackground() != null && iconOf(first, 3).getBackground() != null;
        });
        // kkids from the assets, local from the download folder and dl from the server get
        // bitmaps; the ../x icon gets a drawable with no bitmap.
        for (int i = 0; i < 3; i++) {
            assertTrue(((BitmapDrawable) iconOf(first, i).getBackground()).getBitmap() != null);
        }
        assertNull(((BitmapDrawable) iconOf(first, 3).getBackground()).getBitmap());
        // Icons found nowhere locally are requested: dl and the own package's icon.
        await(() -> server.requests.size() == 2);
        assertTrue(server.requests.containsAll(java.util.Arrays.asList("/icn_med_dl@2x.png", "/icn_med_own@2x.png")));
        // The downloaded icon is kept in the download folder.
        assertTrue(new File(activity.GetDownloadFolder(), "icn_med_dl@2x.png").exists());

        view.closeButton.performClick();
        assertTrue(((CrossPromoActivity) view.getContext()).isFinishing());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolve);
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void launchingAnApp() {
        install("org.example.game");
        install("org.example.puzzlefree");
        renderer.LaunchApp("org.example.game");
        // An installed package launches its main activity; org.example.puzzle, not installed,
        // launches org.example.puzzlefree, whose name begins with it.
        assertEquals("org.example.game.Main", started());
        renderer.LaunchApp("org.example.puzzle");
        assertEquals("org.example.puzzlefree.Main", started());
        renderer.LaunchApp("org.example.kids");
        // A package that is not installed opens its store page through a market URI, or through
        // the Amazon URI when isAmazon is set.
        assertEquals("market://details?id=org.example.kids", started());
        DDMActivity.isAmazon = true;
        renderer.LaunchApp("org.example.kids");
        // isAmazon is static, so it is reset before the assertion can fail and leak into other
        // tests.
        DDMActivity.isAmazon = false;
        assertEquals("amzn://apps/android?p=org.example.kids", started());
    }

    @Test
    public void tappingIcons() {
        install("org.example.local");
        CrossPromoView view = openScreen();
        LinearLayout first = (LinearLayout) view.sections.getChildAt(4);
        // The second icon, local, is installed, so tapping it starts its main activity from the
        // screen.
        iconOf(first, 1).performClick();
        CrossPromoActivity screen = (CrossPromoActivity) view.getContext();
        assertEquals("org.example.local.Main", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Tapping the second row's icon, the app's own package, finishes the screen instead.
        iconOf((LinearLayout) view.sections.getChildAt(5), 0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storeFallsBackToTheWebPageThenToAMessage() {
        // With activity checking on, a start fails unless something resolves the intent; only a
        // browser for the web store URL is registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=org.example.kids")), browser);
        activity.OpenAppInStore("org.example.kids");
        assertEquals("http://play.google.com/store/apps/details?id=org.example.kids", started());

        // Nothing resolves either store page here, so a toast is shown and no activity starts.
        activity.OpenAppInStore("org.example.none");
        assertEquals("Please go to App Store and search the app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        CrossPromoView view = openScreen();
        // From the cross-promo screen the same failure shows an alert dialog and leaves the screen
        // open.
        view.LaunchApp("org.example.none");
        assertEquals("Please make sure you have play store installed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(((CrossPromoActivity) view.getContext()).isFinishing());
    }
}
