/*
 * Runs one game-exit scenario inside a child JVM that GameExitTest starts, since each scenario is
 * expected to end the whole process. The parent passes the scenario's method name as the first
 * argument and its local server's address as the analytics.url property. Each scenario launches
 * the game with that server as its config and analytics host, then triggers one way of ending.
 */
package com.fennenia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

/**
 * Ways the game ends. ExitGame ends the JVM, so GameExitTest runs each of these in a child JVM:
 * main runs one scenario, which should never come back.
 */
public class ExitScenarios extends GameTestBase {

    public static void main(String[] args) {
        // Request.method runs only the named method, so args[0] must match a scenario name
        // exactly.
        boolean passed = new JUnitCore().run(Request.method(ExitScenarios.class, args[0])).wasSuccessful();
        System.out.println("scenario came back, passed: " + passed);
        // This line is reached only if the scenario returned, and the parent's check for exit code
        // 0 then fails on 3.
        System.exit(3);
    }

    private void launchWithLocalAnalytics() throws Exception {
        String server = System.getProperty("analytics.url");
        writeConfig(server, server + "/analytics");
        launchGame();
    }

    @Test
    public void requestExit() throws Exception {
        launchWithLocalAnalytics();
        activity.MsgHandler().obtainMessage(DDMActivity.MSG_EXIT_GAME).sendToTarget();
        idle();
    }

    @Test
    public void surfaceLost() throws Exception {
        launchWithLocalAnalytics();
        // launchGame already delivered one surface creation, so this second call is the
        // surface-lost case.
        renderer.onSurfaceCreated(null, null);
        idle();
    }

    @Test
    public void stopInTheBackground() throws Exception {
        launchWithLocalAnalytics();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        activity.browsingUrl = true;
        // This first stop happens while browsingUrl is set, and the parent expects the process to
        // keep running past it and print the next line.
        controller.pause().stop();
        System.out.println("still running while the browser covers the game");
        controller.restart().resume();
        controller.pause().stop();
    }
}
