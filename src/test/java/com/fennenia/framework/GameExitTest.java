/*
 * Starts each exit scenario in a fresh JVM and checks how it ended. The checks are a zero exit
 * code, the engine's exit line in its output, and exactly one analytics post to a local server
 * that this JVM runs around each test. The child uses this JVM's own java binary, JVM arguments
 * and class path, plus the server's address as analytics.url.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's exits: each ends the process through ExitGame, so each runs in a child JVM
 * (ExitScenarios) while this JVM serves the analytics host on 127.0.0.1.
 */
public class GameExitTest {
    private GameTestBase.LocalServer server;

    @Before
    public void serveAnalytics() throws Exception {
        // A new server on a free port for each test, so each scenario's request list starts empty.
        server = new GameTestBase.LocalServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String runScenario(String name) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Danalytics.url=" + server.url());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ExitScenarios.class.getName());
        command.add(name);
        // stderr is merged into stdout so the lines the engine writes land in the same captured
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so a child that fills the pipe is not left
        // blocked waiting for a reader.
        process.getInputStream().transferTo(output);
        String text = output.toString("UTF-8");
        // The child's full output is the failure message, which shows what happened when a
        // scenario exits with 3 or fails.
        assertEquals(text, 0, process.waitFor());
        assertTrue(text, text.contains("engine: nativeExit()"));
        assertEquals(1, server.requests.size());
        // A single post is expected, and it is recorded as its path plus the URL-decoded body,
        // which must start with a session event.
        assertTrue(server.requests.get(0).startsWith("/analytics events=Session\t1\tmtru-a\t"));
        return text;
    }

    @Test
    public void requestExitEndsTheGameAndPostsTheSession() throws Exception {
        runScenario("requestExit");
    }

    @Test
    public void lostSurfaceEndsTheGame() throws Exception {
        runScenario("surfaceLost");
    }

    @Test
    public void stopEndsTheGameOnlyInTheBackground() throws Exception {
        assertTrue(runScenario("stopInTheBackground").contains("still running while the browser covers the game"));
    }
}
