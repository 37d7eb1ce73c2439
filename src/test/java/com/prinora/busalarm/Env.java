/*
 * Base class for every test here. Before each test it starts a ServerStub loaded from
 * stubs/data.json and locks the keyguard. It offers helpers for the "commuter_widget" prefs,
 * signing in as crew 7, the MainActivity page bridge, widget placement, Robolectric's queues of
 * started intents, the latest dialog, looper control and view search. idle and idleFor only
 * advance the main looper, while waitFor, through AppStart.waitFor, polls a condition that other
 * threads make true.
 */
package com.prinora.busalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinora.busalarm.stub.ServerStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared setup: the server stand-in loaded afresh from stubs/data.json, the app, its prefs. */
@RunWith(RobolectricTestRunner.class)
public abstract class Env {
    protected ServerStub server;
    protected Application app;

    @Before public void loadServer() throws Exception {
        // A fresh server for each test keeps records and edits from one test out of the next.
        server = ServerStub.start("stubs/data.json");
        app = RuntimeEnvironment.getApplication();
        // the phone is locked, as when an alarm or popup arrives
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
    }

    protected SharedPreferences prefs() { return app.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE); }

    /**
     * Crew id 7 is the id that appears in server records such as notice:9:7 and in
     * server.dispatch(7, ...).
     */
    protected void login() { prefs().edit().putInt("crewId", 7).putString("token", "tok7").apply(); }

    /** forceFetch as the app calls it, until the feed answer is stored. */
    protected void fetch() throws InterruptedException {
        WidgetClockService.forceFetch(app);
        // Only the presence of auth_fail counts, not its value.
        waitFor(() -> prefs().contains("auth_fail"));
    }

    protected boolean logged(String line) {
        // Holds the log's monitor while streaming it, and matches any line that starts with the
        // given text, such as a script name.
        synchronized (server.log) { return server.log.stream().anyMatch(l -> l.startsWith(line)); }
    }

    /** The page bridge of MainActivity opened by the launcher. */
    protected AlarmPlugin plugin() {
        // Each call builds a new MainActivity and returns the object registered under
        // "AlarmPlugin" on its WebView.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        return (AlarmPlugin) shadowOf(AppStart.webOf(main)).getJavascriptInterface("AlarmPlugin");
    }

    protected int placeWidget() {
        // Returns the new widget's id, which widgetView takes.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(CommuterWidget.class, R.layout.widget_commuter);
    }

    protected View widgetView(int id) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id); }

    /**
     * Both getters consume the intent they return, so a second call yields the next one, or null.
     */
    protected Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }
    protected Intent nextService() { return shadowOf(app).getNextStartedService(); }
    protected AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    protected static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    protected static void waitFor(BooleanSupplier done) throws InterruptedException { AppStart.waitFor(done); }

    /** First view under root of the given class. */
    protected static View find(View root, Class<?> type) { return find(root, type::isInstance); }

    /** First view under root whose text starts with the given text. */
    protected static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    /**
     * Depth-first, with the root tested before its children. It returns the first match in child
     * order, or null.
     */
    private static View find(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }
}
