/*
 * Installs an uncaught-exception handler when the application starts. It logs the stack trace and,
 * when an EventManager instance exists, logs the trace as an event and ends the session. It then
 * passes the exception to the handler that was the default before, so the usual crash handling
 * still runs.
 */
package com.fennenia.framework;

import android.app.Application;
import android.util.Log;

public class DDMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The previous default handler is captured here so it can be chained to after logging.
        Thread.setDefaultUncaughtExceptionHandler(new DDMExceptionHandler(
                Thread.getDefaultUncaughtExceptionHandler()));
    }

    private class DDMExceptionHandler implements Thread.UncaughtExceptionHandler {

        Thread.UncaughtExceptionHandler mDefault;

        public DDMExceptionHandler(Thread.UncaughtExceptionHandler aDefault) {
            mDefault = aDefault;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String stacktrace = Log.getStackTraceString(e);
            Log.e("DDMExceptionHandler", stacktrace);
            if (EventManager.s_instance != null) {
                EventManager.s_instance.LogEvent("UncaughtException: " + stacktrace);
                EventManager.s_instance.EndSession();
            }
            mDefault.uncaughtException(t, e);
        }
    }
}
