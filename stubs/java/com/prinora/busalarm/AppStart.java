/*
 * Start runner: does the host's part of a phone under Robolectric (the app's host here) and no
 * more. It starts the server stand-in with a data file (-Dstub.data, default stubs/data.json),
 * opens MainActivity as the launcher does, hands the sign-in over through AlarmPlugin.setLogin as
 * the page would, places the home-screen widget, waits for its feed and prints what the widget and
 * MainActivity show. Run: see README.md.
 */
package com.prinora.busalarm;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.prinora.busalarm.stub.ServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        ServerStub.start(System.getProperty("stub.data", "stubs/data.json"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView web = webOf(main);
        ((AlarmPlugin) shadowOf(web).getJavascriptInterface("AlarmPlugin")).setLogin(7, "tok7");

        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int widget = shadowOf(awm).createWidget(CommuterWidget.class, R.layout.widget_commuter);
        waitFor(() -> !app.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).getString("list", "[]").equals("[]"));
        View w = shadowOf(awm).getViewFor(widget);
        System.out.println("widget date:  " + text(w, R.id.w_dc_date));
        System.out.println("widget cards: " + text(w, R.id.w_dc_done) + " | " + text(w, R.id.w_dc_plan));
        for (String row : rows(app)) System.out.println("widget row:   " + row);
        System.out.println("app page:     " + shadowOf(web).getLastLoadedUrl());
    }

    static WebView webOf(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The widget list's rows as the launcher would draw them: the visible texts of each row. */
    static List<String> rows(Context ctx) {
        RemoteViewsService.RemoteViewsFactory f =
                Robolectric.setupService(WidgetListService.class).onGetViewFactory(new Intent());
        f.onDataSetChanged();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) out.add(texts(f.getViewAt(i).apply(ctx, new FrameLayout(ctx))));
        return out;
    }

    /** Visible texts of a view tree, joined by " | ". */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        return sb.toString();
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Runs the main looper until the condition holds (worker threads answer in between); 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
