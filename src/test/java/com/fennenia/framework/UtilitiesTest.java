/*
 * Tests cover the engine's utility calls: plist parsing into native engine calls, file copy and
 * move, saving to the media album, video metadata, expansion file lookup, device and app facts,
 * the permission pass and the email intent. Native calls are captured as text by running code
 * inside engine(...), which returns them in order, so plist tests compare the exact call sequence.
 * The metadata, content-resolver, environment and activity shadows stand in for the device, and
 * each test sets up only the state its call reads before asserting on what was written or started.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The engine's utilities: plist parsing, files, album, video facts, expansion files, device facts, permissions, email. */
public class UtilitiesTest extends GameTestBase {

    @Before
    public void game() {
        launchGame();
    }

    @Test
    public void plistReachesTheEngine() throws Exception {
        // One plist with every value kind: string, true, false, integer, real, a nested dict and
        // an array holding a string and an empty dict.
        File plist = writeFile("level.plist", ("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>name</key><string>Hill</string><key>open</key><true/><key>best</key><false/>"
                + "<key>stars</key><integer>3</integer><key>speed</key><real>1.5</real>"
                + "<key>truck</key><dict><key>wheels</key><integer>6</integer></dict>"
                + "<key>route</key><array><string>a</string><dict/></array></dict></plist>").getBytes("UTF-8"));
        List<String> calls = engine(() -> assertTrue(PlistParser.Parse(plist.getPath(), 77)));
        // The last argument gives the value kind: 3 for strings, 0 for booleans sent as "1" or
        // "0", 2 for integers and 1 for reals.
        assertEquals(Arrays.asList("setKeyValue(77, \"name\", \"Hill\", 3)", "setKeyValue(77, \"open\", \"1\", 0)",
                "setKeyValue(77, \"best\", \"0\", 0)", "setKeyValue(77, \"stars\", \"3\", 2)",
                "setKeyValue(77, \"speed\", \"1.5\", 1)"), calls.subList(0, 5));
        // The handle of each new dict or array is cut from its createDict or createArray record,
        // so the later checks do not rely on its number.
        String truck = calls.get(5).replaceAll("createDict\\(\\) = ", "");
        assertEquals("setKeyObject(77, \"truck\", " + truck + ")", calls.get(6));
        // A nested dict is created, attached to its parent key, and only then filled, so its
        // values follow setKeyObject.
        assertEquals("setKeyValue(" + truck + ", \"wheels\", \"6\", 2)", calls.get(7));
        String route = calls.get(8).replaceAll("createArray\\(\\) = ", "");
        assertEquals("setKeyObject(77, \"route\", " + route + ")", calls.get(9));
        assertEquals("addValue(" + route + ", \"a\", 3)", calls.get(10));
        String inner = calls.get(11).replaceAll("createDict\\(\\) = ", "");
        // The empty inner dict still gets its own createDict and is added to the array with
        // addValueObj.
        assertEquals("addValueObj(" + route + ", " + inner + ")", calls.get(12));
        // Thirteen calls in all: five plain values, three for the truck dict, and five for the
        // route array and its contents.
        assertEquals(13, calls.size());
    }

    @Test
    public void plistRules() throws Exception {
        // A bare name without a folder still parses, and one of its values reaches the engine
        // under handle 5.
        assertTrue(engine(() -> assertTrue(PlistParser.Parse("DuckConfigAndroid.plist", 5)))
                .contains("setKeyValue(5, \"updateFrequencyInHours\", \"24\", 2)"));
        assertFalse(PlistParser.Parse("/no/such.plist", 5));
        // An unfinished document and a mismatched closing tag both make Parse return false.
        assertFalse(PlistParser.Parse(writeFile("bad.plist", "<plist><dict><key>a</key>".getBytes("UTF-8")).getPath(), 5));
        assertFalse(PlistParser.Parse(writeFile("cut.plist", "<plist><dict><key>a</key><string>b</string></plist>".getBytes("UTF-8")).getPath(), 5));
    }

    @Test
    public void files() throws Exception {
        File source = writeFile("a.txt", "cargo".getBytes("UTF-8"));
        File copy = new File(activity.getFilesDir(), "b.txt");
        assertTrue(DDMCommon.CopyFile(source.getPath(), copy.getPath()));
        // Copying leaves the source in place, while the move below removes its source.
        assertTrue(source.exists());
        File moved = new File(activity.getFilesDir(), "c.txt");
        assertTrue(DDMCommon.MoveFile(copy.getPath(), moved.getPath()));
        assertFalse(copy.exists());
        assertEquals("cargo", new String(Files.readAllBytes(moved.toPath())));
        // The source was already moved away, so a second move fails with false.
        assertFalse(DDMCommon.MoveFile(copy.getPath(), moved.getPath()));
        DDMCommon.SetFullAccess(moved.getPath());
        assertTrue(moved.canWrite());
        String folder = DDMCommon.CreateExternalAppFolder("Trucks");
        // The folder is created under external storage, inside a fixed folder, with the given name
        // last.
        assertEquals(Environment.getExternalStorageDirectory() + "/fennenia/Trucks", folder);
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void saveFileToAlbum() throws Exception {
        File photo = writeFile("photo.jpg", "jpeg bytes".getBytes("UTF-8"));
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The first image row inserted gets id 1, so its output stream is the registered buffer
        // and receives the copied bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
        assertTrue(DDMCommon.SaveFileToAlbum(photo.getPath(), true, "Trucks", "truck.jpg"));
        assertEquals("jpeg bytes", album.toString());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // With the first flag true the file is placed under DCIM with the given album and display
        // names.
        assertEquals("DCIM/Trucks", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("truck.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A source that does not exist returns false.
        assertFalse(DDMCommon.SaveFileToAlbum(activity.getFilesDir() + "/none.mp4", false, "", "clip.mp4"));
    }

    @Test
    public void videoFacts() {
        String clip = activity.getFilesDir() + "/clip.mp4";
        // Duration metadata is in milliseconds, so 2500 is returned as 2.5 seconds.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // A path starting with "/" is read from the files folder, since the metadata was
        // registered under the full files path.
        assertEquals(2.5f, DDMCommon.GetVideoDuration("/clip.mp4"), 0f);
        assertEquals(90, DDMCommon.GetVideoDegree(clip));
        String flat = activity.getFilesDir() + "/flat.mp4";
        ShadowMediaMetadataRetriever.addMetadata(flat, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Without rotation metadata the degree is 0.
        assertEquals(0, DDMCommon.GetVideoDegree("/flat.mp4"));
        String external = Environment.getExternalStorageDirectory() + "/DCIM/clip.mp4";
        ShadowMediaMetadataRetriever.addMetadata(external, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // A full external path is used as given: 4000 ms gives 4 seconds.
        assertEquals(4f, DDMCommon.GetVideoDuration(external), 0f);
    }

    @Test
    public void expansionFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = activity.getPackageName();
        // Before the folder exists there is no expansion file, so the result is null.
        assertNull(DDMCommon.GetLatestApkExpansionPathName(activity));
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        obb.mkdirs();
        for (String name : new String[] {"main.2." + pkg + ".obb", "main.12." + pkg + ".obb", "patch.13." + pkg + ".obb"}) {
            new File(obb, name).createNewFile();
        }
        // Version 2 matches main.2 and is returned as a full path; version 3 has no file and gives
        // null.
        assertEquals(obb + "/main.2." + pkg + ".obb", DDMCommon.GetMainApkExpansionPathName(activity, 2));
        assertNull(DDMCommon.GetMainApkExpansionPathName(activity, 3));
        // Main files are compared by version as numbers: 12 beats 2, the patch file is ignored
        // despite its 13, and only the name is returned.
        assertEquals("main.12." + pkg + ".obb", DDMCommon.GetLatestApkExpansionPathName(activity));
    }

    @Test
    public void deviceAndAppFacts() {
        // Without an ANDROID_ID the fixed fallback string comes back; once set, the stored id is
        // returned.
        assertEquals("UnkonwnDevice", renderer.GetDeviceID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", renderer.GetDeviceID());
        assertEquals("mtru", renderer.GetAppID());
        assertEquals("com.fennenia.trucks2", renderer.GetPackageName());
        assertEquals(activity.getFilesDir().getPath(), renderer.GetPrivateFileDir());
        assertEquals(2, renderer.GetDeviceType());
        assertTrue(renderer.NetworkExists());
        assertSame(activity.getAssets(), renderer.GetAssetManager());
    }

    @Test
    public void permissionCheckEndsAtOnceWithNoneRequired() {
        renderer.RequestAllPermissions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No permission is asked for, and the external folder is never set.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(activity.mExternalAppFolder);
    }

    @Test
    public void emailOpensAChooser() {
        // The body holds HTML, and the attachment is given as a plain file path.
        activity.SendEmail("Score", "<b>9</b> trucks", "a@b.example", "/sdcard/shot.png", 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML tags are stripped, so the text reaches the mail intent as "9 trucks".
        assertEquals("9 trucks", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The attachment is sent as a file Uri built from the given path.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
