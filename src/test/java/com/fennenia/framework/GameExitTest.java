package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
    private HttpServer server;
    private final List<String> posts = new ArrayList<>();

    @Before
    public void serveAnalytics() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics", exchange -> {
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String runScenario(String name) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Danalytics.port=" + server.getAddress().getPort());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ExitScenarios.class.getName());
        command.add(name);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        String text = output.toString("UTF-8");
        assertEquals(text, 0, process.waitFor());
        assertTrue(text, text.contains("engine: nativeExit()"));
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("events=Session\t1\tmtru-a\t"));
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
