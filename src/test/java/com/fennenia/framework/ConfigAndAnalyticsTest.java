/*
 * Runs the game against a LocalServer whose URL is written into the config as configUrl and as the
 * analytics URL. It then checks how the config is read and refreshed, how downloads queue and how
 * analytics sessions are posted or saved. Network changes are simulated by broadcasting
 * CONNECTIVITY_ACTION and running the looper, while network(...) sets what the device reports.
 * Tests poll with await for background work, or sleep a fixed time when they check that nothing
 * happened. A default uncaught-exception handler is installed before the app starts, and the last
 * test checks that errors reach it.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The config, its refresh, downloads, the analytics session and the network status. */
public class ConfigAndAnalyticsTest extends GameTestBase {
    /**
     * Collects the errors that reach the handler installed below; synchronized, since the handler
     * may run on any thread.
     */
    private static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
    private LocalServer server;

    @BeforeClass
    public static void handlerBeforeTheApp() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
    }

    @Before
    public void gameWithLocalHosts() throws Exception {
        // Each test gets a fresh server and config: configUrl points at the server, analytics at
        // its /analytics path.
        server = new LocalServer();
        writeConfig(server.url(), server.url() + "/analytics");
        launchGame();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File configFile() {
        return new File(activity.GetDownloadFolder(), "DuckConfigAndroid.plist");
    }

    private void networkChanged() {
        // Running the looper after the broadcast lets the receiver react before the test checks
        // anything.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private File events() {
        return new File(activity.getFilesDir(), "events.txt");
    }

    @Test
    public void configComesFromTheDownloadFolderWhenItHasSections() throws Exception {
        assertEquals(server.url(), ConfigHelper.getConfigUrl());
        assertEquals(2, ConfigHelper.getUpdateFrequencyInHours());
        assertEquals(server.url() + "/analytics", ConfigHelper.getAnalyticsUrl());
        assertEquals(3, ConfigHelper.getAnalyticsRefresh());

        // Without crossPromoSections the shipped copy is read.
        Files.write(configFile().toPath(), ("<plist version=\"1.0\"><dict><key>configUrl</key><string>"
                + server.url() + "</string></dict></plist>").getBytes());
        ConfigHelper.loadPlist();
        // These are the shipped copy's values, not the server URL just written.
        assertEquals("http://www.pondstudio.example/apps_data", ConfigHelper.getConfigUrl());
        assertEquals("https://analytics.pondstudio.example/latest/", ConfigHelper.getAnalyticsUrl());

        // Missing or non-positive values give the defaults.
        Files.write(configFile().toPath(), ("<plist version=\"1.0\"><dict><key>updateFrequencyInHours</key><integer>0</integer>"
                + "<key>analyticsRefresh</key><integer>-3</integer><key>crossPromoSections</key><array/></dict></plist>").getBytes());
        ConfigHelper.loadPlist();
        // 0 and -3 fall back to 24 hours and 1; the missing analytics URL falls back to the
        // shipped one.
        assertEquals(24, ConfigHelper.getUpdateFrequencyInHours());
        assertEquals(1, ConfigHelper.getAnalyticsRefresh());
        assertEquals("https://analytics.pondstudio.example/latest/", ConfigHelper.getAnalyticsUrl());
    }

    @Test
    public void networkUpRefreshesAnOldConfigOnce() throws Exception {
        // The server offers a newer config whose configUrl ends in /v2.
        String newer = new String(Files.readAllBytes(configFile().toPath())).replace(
                "<string>" + server.url() + "</string>", "<string>" + server.url() + "/v2</string>");
        server.pages.put("/DuckConfigAndroid.plist", newer.getBytes());
        // A copy younger than updateFrequencyInHours (2) is kept.
        networkChanged();
        // The fixed wait gives a refresh time to start; no config request may appear.
        Thread.sleep(200);
        assertFalse(server.requests.contains("/DuckConfigAndroid.plist"));

        // Ageing the file by 3 hours makes it older than the 2-hour limit, so a refresh is
        // fetched.
        configFile().setLastModified(System.currentTimeMillis() - 3 * 3600_000L);
        networkChanged();
        await(() -> activity.downloadManager.refreshedConfigFile);
        assertEquals(server.url() + "/v2", ConfigHelper.getConfigUrl());
        assertEquals(server.url() + "/v2", activity.downloadManager.serverName);
        // The download goes through a _tmp file that is gone once the new config is in place.
        assertFalse(new File(configFile() + "_tmp").exists());

        configFile().setLastModified(System.currentTimeMillis() - 3 * 3600_000L);
        networkChanged();
        Thread.sleep(200);
        // The copy was aged again, yet the server still saw just one config request.
        assertEquals(1, Collections.frequency(server.requests, "/DuckConfigAndroid.plist"));
    }

    @Test
    public void failedConfigTransferKeepsTheOldCopy() throws Exception {
        byte[] old = Files.readAllBytes(configFile().toPath());
        configFile().setLastModified(System.currentTimeMillis() - 3 * 3600_000L);
        networkChanged();
        // The request reaches the server, but once the queue empties the old copy is unchanged and
        // no refresh is recorded.
        await(() -> server.requests.contains("/DuckConfigAndroid.plist"));
        await(() -> !activity.downloadManager.HasPendings());
        assertEquals(new String(old), new String(Files.readAllBytes(configFile().toPath())));
        assertFalse(activity.downloadManager.refreshedConfigFile);
    }

    @Test
    public void downloadsQueueOneAtATime() throws Exception {
        List<String> done = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        File folder = new File(activity.getFilesDir(), "icons");
        DownloadManager manager = new DownloadManager(server.url(), folder.getPath(), new DownloadManager.DownloadListener() {
            public void OnDownloadedFile(String name) {
                done.add(name);
            }

            public void OnDownLoadError(String name) {
                failed.add(name);
            }
        });
        server.pages.put("/a.png", new byte[] {1, 2});
        server.pages.put("/b.png", new byte[] {3});
        File absolute = new File(activity.getFilesDir(), "b.png");
        // Holding the pendings lock keeps the worker from taking items, so the queue can be
        // counted: the repeated a.png is not queued again.
        synchronized (manager.pendings) {
            manager.DownLoadFile("a.png", "a.png");
            manager.DownLoadFile("a.png", "a.png");
            // A full URL and an absolute path are used as given; plain names resolve against the
            // server and the icons folder.
            manager.DownLoadFile(server.url() + "/b.png", absolute.getPath());
            manager.DownLoadFile("missing.png", "missing.png");
            assertEquals(3, manager.pendings.size());
        }
        await(() -> done.size() + failed.size() == 3);
        assertEquals(3, server.requests.size());
        assertEquals(2, new File(folder, "a.png").length());
        assertEquals(1, absolute.length());
        // Only the missing page reports an error; the other two arrive with their sizes.
        assertEquals(Collections.singletonList("missing.png"), failed);
    }

    @Test
    public void sessionIsPostedOnceWithTheEngineEvents() throws Exception {
        renderer.LogEvent("level");
        // A timed event started twice keeps two entries, and EndTimedEvent ends only the first.
        renderer.StartTimedEvent("race");
        renderer.StartTimedEvent("race");
        renderer.EndTimedEvent("race");
        List<EventManager.DDMEvent> races = renderer.eventManager.events.get("race");
        assertTrue(races.get(0).Ended());
        assertFalse(races.get(1).Ended());
        assertEquals(1, renderer.eventManager.events.get("level").size());

        // A session of 5.5 s with 4 s in the background lasted 1 s.
        renderer.eventManager.start = System.currentTimeMillis() - 5500;
        renderer.eventManager.startPaused = System.currentTimeMillis() - 4000;
        renderer.eventManager.EndSession();
        // A second EndSession posts nothing: one request in all.
        renderer.eventManager.EndSession();
        assertEquals(1, server.requests.size());
        String[] lines = server.requests.get(0).split("\n");
        // The first line holds Session, 1, the app id mtru-a, a device id, the duration and the
        // start time in seconds with a fraction.
        assertTrue(lines[0], lines[0].matches("/analytics events=Session\t1\tmtru-a\t[^\t]+\t1\t\\d+\\.\\d+"));
        String start = lines[0].substring(lines[0].lastIndexOf('\t') + 1);
        // The start field is the backdated start in milliseconds divided by 1000.
        assertEquals(renderer.eventManager.start / 1000d, Double.parseDouble(start), 0.001);
        assertTrue(lines[1].startsWith("App\tmtru-a\t"));
        assertTrue(lines[2].startsWith("Device\t"));
        // A successful post leaves no saved events file.
        assertFalse(events().exists());
    }

    @Test
    public void sessionIsSavedWithoutNetworkOrA200() throws Exception {
        // With no network the session goes to events.txt instead of the server.
        network(-1);
        renderer.eventManager.EndSession();
        assertEquals(0, server.requests.size());
        String saved = new String(Files.readAllBytes(events().toPath()));
        assertTrue(saved.startsWith("Session\t1\tmtru-a\t"));
        assertTrue(saved.contains("\nApp\t"));

        // The next session of the same device has no App and Device lines; a 500 saves it too.
        EventManager next = new EventManager(activity);
        next.StartSession();
        // The second session finds the server answering 500, so after one request it is appended
        // to the file.
        server.status = 500;
        network(ConnectivityManager.TYPE_WIFI);
        next.EndSession();
        assertEquals(1, server.requests.size());
        String both = new String(Files.readAllBytes(events().toPath()));
        assertTrue(both.startsWith(saved));
        // Exactly one line is appended.
        assertEquals(1, both.substring(saved.length()).split("\n").length);
    }

    @Test
    public void savedSessionsAreSentWhenTheNetworkComesUp() throws Exception {
        // A session saved in an earlier run; a 500 reply leaves the file in place and
        // postedHistorySessions false.
        Files.write(events().toPath(), "Session\t1\tmtru-a\tdev\t5\t1.0\n".getBytes());
        server.status = 500;
        networkChanged();
        await(() -> server.requests.size() == 1);
        Thread.sleep(100);
        assertTrue(events().exists());
        assertFalse(renderer.eventManager.postedHistorySessions);

        server.status = 200;
        networkChanged();
        // With a 200 the file is posted as is and then deleted, and the history counts as sent.
        await(() -> !events().exists());
        assertEquals("/analytics events=Session\t1\tmtru-a\tdev\t5\t1.0\n", server.requests.get(1));
        await(() -> renderer.eventManager.postedHistorySessions);
        Files.write(events().toPath(), "Session\t1\tmtru-a\tdev\t6\t2.0\n".getBytes());
        networkChanged();
        Thread.sleep(200);
        // A new saved file is not posted after the history was sent: still two requests.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void noSavedSessionsCountAsSentAndDisconnectsDoNothing() throws Exception {
        // A change while disconnected sends nothing and leaves the flag false; once connected, an
        // absent file counts as sent with no request.
        network(-1);
        networkChanged();
        Thread.sleep(100);
        assertFalse(renderer.eventManager.postedHistorySessions);
        assertEquals(0, server.requests.size());

        network(ConnectivityManager.TYPE_MOBILE);
        networkChanged();
        await(() -> renderer.eventManager.postedHistorySessions);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void uncaughtErrorEndsTheSessionAndIsHandedOn() throws Exception {
        RuntimeException boom = new RuntimeException("boom");
        // Calls the default handler directly: the error becomes an event named after it, the
        // session is posted and the error reaches handedOn.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertTrue(renderer.eventManager.events.keySet().iterator().next().startsWith("UncaughtException: java.lang.RuntimeException: boom"));
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("/analytics events=Session\t1\tmtru-a\t"));
        assertTrue(handedOn.contains(boom));
    }
}
