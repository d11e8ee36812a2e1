/*
 * Base for Robolectric tests that launch the app's main activity on a 1100x800 landscape screen
 * and play the host's part. It delivers the surface callbacks for a 1066x800 game view and
 * finishes the loading video, so that launchGame leaves the game initialized. Subclasses read
 * controller, activity and renderer after each launch. The helpers prepare what the game reads: a
 * config plist, files, the network state and a local HTTP server that records requests.
 * engine(...) captures the process's stderr at file-descriptor level during a step and returns the
 * lines marked as the engine's.
 */
package com.fennenia.framework;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fennenia.trucks2.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.invoke.MethodHandle;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Launches MainActivity in Robolectric and does the host's part: the GL thread's callbacks and
 * the end of the loading video. A landscape tablet screen of 1100x800 px is device type 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1100dp-h800dp-land-mdpi")
public abstract class GameTestBase {
    /**
     * Set by launch and replaced on every launch. Tests pause and stop it to end one launch before
     * starting the next.
     */
    protected ActivityController<MainActivity> controller;
    protected DDMActivity activity;
    protected DDMRenderer renderer;

    protected DDMActivity launch() {
        // A new process starts without the config loaded.
        if (DDMActivity.sInstance != null) {
            ConfigHelper.sRootConfig = null;
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        renderer = activity.Render();
        return activity;
    }

    /** The GL thread's surface callbacks, as a 1066x800 game view gets them. */
    protected void createSurface() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1066, 800);
    }

    /** The loading video's end, as the media player reports it. */
    protected void finishVideo() {
        VideoView video = activity.videoViewManager.videoView;
        // Calls the completion listener the activity set on the video view, passing a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** Writes a file into the app's files folder. */
    protected File writeFile(String name, byte[] data) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The host's network: connected with the given type, or none for a negative type. */
    protected static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The type is a ConnectivityManager network type. A negative type leaves no active network
        // at all.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including work the renderer posts, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game and brings it to Initialized(). */
    protected DDMActivity launchGame() {
        launch();
        createSurface();
        // Lets the work posted by the surface callbacks run before the video is finished.
        idle();
        finishVideo();
        idle();
        return activity;
    }

    /**
     * Writes DuckConfigAndroid.plist into the download folder with the given hosts (on this
     * machine) and one cross-promotion section, before the game is launched.
     */
    protected void writeConfig(String configUrl, String analyticsUrl) throws Exception {
        writeConfig(configUrl, analyticsUrl, "<dict><key>sectionTitle</key><string>Local</string>"
                + "<key>showOnIPhone</key><true/><key>icons</key><array>"
                + "<dict><key>ico</key><string>dl</string><key>title</key><string>Downloaded</string>"
                + "<key>detail</key><string>Age 3</string><key>package</key><string>org.example.dl</string></dict>"
                + "</array></dict>");
    }

    protected void writeConfig(String configUrl, String analyticsUrl, String sections) throws Exception {
        // updateFrequencyInHours 2 and analyticsRefresh 3 are fixed. Both URLs and the sections
        // are inserted verbatim, without XML escaping.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>configUrl</key><string>" + configUrl + "</string>"
                + "<key>updateFrequencyInHours</key><integer>2</integer>"
                + "<key>analyticsUrl</key><string>" + analyticsUrl + "</string>"
                + "<key>analyticsRefresh</key><integer>3</integer>"
                + "<key>crossPromoSections</key><array>" + sections + "</array></dict></plist>";
        // Uses the application's files folder, so this works before launch, when no activity
        // exists yet.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads");
        folder.mkdirs();
        Files.write(new File(folder, "DuckConfigAndroid.plist").toPath(), plist.getBytes("UTF-8"));
    }

    /** A server on 127.0.0.1 that answers each path with its page, else 404, and keeps the requests. */
    protected static class LocalServer {
        final HttpServer server;
        final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * The status used for pathless requests that carry a body. It is volatile because the
         * handler runs on the server's thread while tests change it.
         */
        volatile int status = 200;

        LocalServer() throws Exception {
            // Port 0 takes any free port, and url() reads the port that was chosen.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                requests.add(exchange.getRequestURI().getPath() + (body.isEmpty() ? "" : " " + URLDecoder.decode(body, "UTF-8")));
                byte[] page = pages.get(exchange.getRequestURI().getPath());
                // A known path answers 200. An unknown path answers status if the request had a
                // body, else 404. For example, a post to /analytics with status left at 200
                // succeeds with an empty reply.
                int code = page == null && !body.isEmpty() ? status : page == null ? 404 : 200;
                // Length -1 tells HttpServer that no response body follows, which holds whenever
                // page is null.
                exchange.sendResponseHeaders(code, page == null ? -1 : page.length);
                if (page != null) {
                    exchange.getResponseBody().write(page);
                }
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        void stop() {
            server.stop(0);
        }
    }

    /** Waits up to five seconds for the condition. */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // The loop makes 500 tries 10 ms apart, and this last check decides the result even if the
        // condition turned true after the final try.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with the process's stderr in a file and answers the engine stand-in's lines
     * that it printed; everything is echoed to stderr afterwards.
     */
    protected static List<String> engine(Step step) throws Exception {
        File file = File.createTempFile("engine", ".txt");
        Linker linker = Linker.nativeLinker();
        // These are C library functions reached through the foreign-function linker. get() throws
        // if a symbol is not found.
        MethodHandle dup = linker.downcallHandle(linker.defaultLookup().find("dup").get(),
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));
        MethodHandle dup2 = linker.downcallHandle(linker.defaultLookup().find("dup2").get(),
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT));
        MethodHandle close = linker.downcallHandle(linker.defaultLookup().find("close").get(),
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));
        MethodHandle creat = linker.downcallHandle(linker.defaultLookup().find("creat").get(),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
        // Flushes Java's buffered stderr first, so earlier output is not written into the file.
        System.err.flush();
        int saved;
        try (Arena arena = Arena.ofConfined()) {
            // Keeps a duplicate of descriptor 2 so that stderr can be restored afterwards.
            saved = (int) dup.invokeExact(2);
            // creat opens the file for writing and truncates it, with octal mode 0644 (owner
            // read-write, others read). dup2 then points descriptor 2 at it, which also captures
            // writes from native code.
            int fd = (int) creat.invokeExact(arena.allocateFrom(file.getPath()), 0644);
            int unused = (int) dup2.invokeExact(fd, 2);
            unused = (int) close.invokeExact(fd);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        try {
            step.run();
        } finally {
            // Flushes again so the step's Java stderr output reaches the file before descriptor 2
            // is restored, even if the step threw.
            System.err.flush();
            try {
                int unused = (int) dup2.invokeExact(saved, 2);
                unused = (int) close.invokeExact(saved);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        }
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            System.err.println(line);
            if (line.startsWith("engine: ")) {
                // 8 is the length of "engine: ", so only the call text is kept.
                lines.add(line.substring(8));
            }
        }
        file.delete();
        return lines;
    }

    /** A picture whose left half is red and right half blue, with a green bottom row. */
    protected static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2, height, paint);
        paint.setColor(Color.BLUE);
        // With integer halves an odd width gives blue the extra column, and the green row is drawn
        // last over both halves.
        canvas.drawRect(width / 2, 0, width, height, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, height - 1, width, height, paint);
        return bitmap;
    }

    /** The view tree with each view's position and size. */
    protected static String viewTree(View view, String indent) {
        StringBuilder sb = new StringBuilder(indent + view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // An id with no resource entry is shown by its number instead.
                sb.append(" #").append(view.getId());
            }
        }
        int[] at = new int[2];
        // Window coordinates give each view its absolute position, not its position relative to
        // the parent.
        view.getLocationInWindow(at);
        sb.append(" at (").append(at[0]).append(",").append(at[1]).append(") ")
                .append(view.getWidth()).append("x").append(view.getHeight())
                .append(view.getVisibility() == View.VISIBLE ? "" : " hidden").append("\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(viewTree(group.getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }
}
