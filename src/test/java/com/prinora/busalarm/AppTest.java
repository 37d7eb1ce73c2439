/*
 * Robolectric tests of the app's screens. They cover MainActivity's first and later page loads and
 * its routing of row taps to ConfirmActivity, sign-in through the JavaScript bridge with push
 * registration, the widget menu dialog, the add-dispatch popup and its bridge, and
 * FullScreenAlarmActivity's buttons. Most tests start an activity from an intent, act on a view or
 * bridge, then assert on the next started activity or service, the preferences, or records kept by
 * the test server.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app page, sign-in, menu, popups, row taps, the alarm screen. */
public class AppTest extends Env {

    /**
     * Explicit intent for MainActivity that each test decorates with its own extras.
     */
    private Intent main() { return new Intent(app, MainActivity.class); }

    /**
     * A launcher start loads the default commute page. A later intent with openUrl reloads the
     * same WebView through onNewIntent, and a fresh activity given openUrl opens that page
     * instead.
     */
    @Test public void startShowsCommutePageOrGivenPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                main().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        WebView web = AppStart.webOf(c.get());
        assertEquals("https://tourbell.example/tb/commute.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // SINGLE_TOP-style redelivery: onNewIntent loads the new URL into the existing WebView.
        c.newIntent(main().putExtra("openUrl", "https://busapp.example/tb/commute.php?focus=101"));
        assertEquals("https://busapp.example/tb/commute.php?focus=101", shadowOf(web).getLastLoadedUrl());
        WebView other = AppStart.webOf(Robolectric.buildActivity(MainActivity.class,
                main().putExtra("openUrl", "https://commute.example/x")).setup().get());
        assertEquals("https://commute.example/x", shadowOf(other).getLastLoadedUrl());
    }

    /**
     * setLogin stores crew id and token, then push registration and the widget fetch run in the
     * background. The wait covers both the push record and the auth_fail preference, which must
     * end up false for a valid sign-in.
     */
    @Test public void signInIsStoredPushRegisteredAndWidgetFetched() throws Exception {
        PushReg.saveToken(app, "ptok");
        plugin().setLogin(7, "tok7");
        assertEquals(7, prefs().getInt("crewId", 0));
        assertEquals("tok7", prefs().getString("token", ""));
        waitFor(() -> server.records.contains("push:7:ptok") && prefs().contains("auth_fail"));
        assertFalse(prefs().getBoolean("auth_fail", true));
    }

    /**
     * With no sign-in stored, register returns before starting a thread, so after a short wait the
     * server has recorded nothing.
     */
    @Test public void pushTokenWaitsForSignIn() throws Exception {
        PushReg.saveToken(app, "ptok");
        PushReg.register(app);
        Thread.sleep(300);
        assertTrue(server.records.isEmpty());
    }

    /**
     * An act extra forwards all extras unchanged to ConfirmActivity, both at creation and through
     * onNewIntent. An intent carrying only openUrl starts nothing.
     */
    @Test public void rowTapsReachConfirmOrPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                main().putExtra("act", "notice").putExtra("dispatchId", 101).putExtra("question", "Q")).setup();
        Intent ci = nextActivity();
        assertEquals(ConfirmActivity.class.getName(), ci.getComponent().getClassName());
        assertEquals("notice", ci.getStringExtra("act"));
        assertEquals(101, ci.getIntExtra("dispatchId", 0));
        assertEquals("Q", ci.getStringExtra("question"));
        // Even an empty url extra is forwarded; only the act extra decides the route.
        c.newIntent(main().putExtra("act", "navi").putExtra("wpName", "시청").putExtra("url", ""));
        assertEquals("시청", nextActivity().getStringExtra("wpName"));
        c.newIntent(main().putExtra("openUrl", "https://busapp.example/tb/commute.php?focus=5"));
        assertNull(nextActivity());
    }

    /**
     * Every CTA label must appear in the dialog. Tapping the second button opens MainActivity with
     * its URL and finishes the menu, while the close button finishes a second menu without
     * starting anything.
     */
    @Test public void menuOpensEachButtonsPageInApp() {
        Activity menu = Robolectric.buildActivity(WidgetMenuActivity.class).setup().get();
        View root = dialog().getWindow().getDecorView();
        for (String label : CommuterWidget.CTA_LABEL) assertNotNull(find(root, label));
        find(root, CommuterWidget.CTA_LABEL[1]).performClick();
        Intent open = nextActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CommuterWidget.CTA_URL[1], open.getStringExtra("openUrl"));
        assertTrue(menu.isFinishing());
        Activity other = Robolectric.buildActivity(WidgetMenuActivity.class).setup().get();
        dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog delivers button clicks through a handler message, so the looper must run
        // before finishing is checked.
        idle();
        assertTrue(other.isFinishing());
        assertNull(nextActivity());
    }

    /**
     * Tapping the menu bar's dispatch item starts the popup with its page URL and title, and the
     * popup shows that title and stays open.
     */
    @Test public void menuBarOpensPagePopup() throws Exception {
        View w = widgetView(placeWidget());
        w.findViewById(R.id.w_m_disp).performClick();
        Intent popup = nextActivity();
        assertEquals("https://tourbell.example/tb/add_dispatch.php?popup=1", popup.getStringExtra("url"));
        assertEquals("배차등록", popup.getStringExtra("title"));
        Activity a = Robolectric.buildActivity(AddPopupActivity.class, popup).setup().get();
        assertFalse(a.isFinishing());
        assertNotNull(find(a.getWindow().getDecorView(), "배차등록"));
    }

    /**
     * The AndroidAdd bridge's saved call finishes the popup and leads to a feed fetch. openApp
     * finishes it and opens the app on the commute page. A URL from another origin makes the popup
     * finish at once.
     */
    @Test public void addPopupBridgeSavesOpensAppAndRefusesOtherOrigins() throws Exception {
        login();
        Intent in = new Intent(app, AddPopupActivity.class).putExtra("url", "https://tourbell.example/tb/add_dispatch.php?popup=1");
        Activity a = Robolectric.buildActivity(AddPopupActivity.class, in).setup().get();
        WebView web = (WebView) find(a.getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidAdd");
        bridge.getClass().getMethod("saved").invoke(bridge);
        idle();
        assertTrue(a.isFinishing());
        // The auth_fail preference appearing is taken as the sign that the feed fetch has
        // finished.
        waitFor(() -> prefs().contains("auth_fail"));
        assertTrue(logged("widget_feed.php"));
        Activity b = Robolectric.buildActivity(AddPopupActivity.class, in).setup().get();
        Object bridge2 = shadowOf((WebView) find(b.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("AndroidAdd");
        bridge2.getClass().getMethod("openApp").invoke(bridge2);
        idle();
        assertTrue(b.isFinishing());
        assertEquals("https://tourbell.example/tb/commute.php", nextActivity().getStringExtra("openUrl"));
        Activity bad = Robolectric.buildActivity(AddPopupActivity.class,
                new Intent(app, AddPopupActivity.class).putExtra("url", "https://app.example/tb/add_dispatch.php")).setup().get();
        assertTrue(bad.isFinishing());
    }

    /**
     * Dismissing a wake alarm for dispatch 101 sends STOP to the service and opens MainActivity
     * with confirmDispatchId. MainActivity routes that into a confirm ConfirmActivity for the wake
     * stage, whose positive button must mark wakeConfirmed on the server.
     */
    @Test public void dismissingDispatchAlarmConfirmsThatStage() throws Exception {
        login();
        Intent alarm = new Intent(app, FullScreenAlarmActivity.class).putExtra("id", 3).putExtra("dispatchId", 101)
                .putExtra("kind", "wake").putExtra("title", "기상").putExtra("phone", "02-300-4000");
        Activity a = Robolectric.buildActivity(FullScreenAlarmActivity.class, alarm).setup().get();
        Button tmap = a.findViewById(R.id.alarm_tmap);
        // With a phone extra the navigation button becomes a call button.
        assertEquals("📞 배차실에 전화", tmap.getText().toString());
        a.findViewById(R.id.alarm_confirm).performClick();
        Intent stop = nextService();
        assertEquals("STOP", stop.getAction());
        assertEquals(101, stop.getIntExtra("dispatchId", 0));
        Intent toMain = nextActivity();
        assertEquals(101, toMain.getIntExtra("confirmDispatchId", 0));
        assertTrue(a.isFinishing());
        // Feeding the captured intent back into MainActivity exercises its confirmDispatchId
        // route.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent confirm = nextActivity();
        assertEquals("confirm", confirm.getStringExtra("act"));
        assertEquals("wake", confirm.getStringExtra("kind"));
        Robolectric.buildActivity(ConfirmActivity.class, confirm).setup();
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.dispatch(7, 101).optBoolean("wakeConfirmed"));
    }

    /**
     * An SOS alarm shows the SOS brand. Its navigation button stops the alarm and opens a route
     * link, but keeps the screen open with the confirm button relabelled; a tap on that button
     * then closes the screen.
     */
    @Test public void sosAlarmSilencesThenClosesAndNavigates() {
        Intent alarm = new Intent(app, FullScreenAlarmActivity.class).putExtra("sos", true).putExtra("kind", "test")
                .putExtra("lat", "37.5").putExtra("lng", "127.0").putExtra("goalName", "긴급지원 박기사");
        Activity a = Robolectric.buildActivity(FullScreenAlarmActivity.class, alarm).setup().get();
        assertEquals("버스알람 · SOS 긴급알람", ((TextView) a.findViewById(R.id.alarm_brand)).getText().toString());
        a.findViewById(R.id.alarm_tmap).performClick();
        assertEquals("STOP", nextService().getAction());
        assertTrue(nextActivity().getData().toString().startsWith("tmap://route?goalname="));
        Button confirm = a.findViewById(R.id.alarm_confirm);
        assertEquals("✅ 알람 해제됨 · 눌러서 닫기", confirm.getText().toString());
        assertFalse(a.isFinishing());
        confirm.performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * With only a phone number, the same button stops the alarm, opens the dialer with a tel: URI
     * and closes the screen.
     */
    @Test public void phoneButtonStopsAndDials() {
        Intent alarm = new Intent(app, FullScreenAlarmActivity.class).putExtra("kind", "test").putExtra("phone", "0212345678");
        Activity a = Robolectric.buildActivity(FullScreenAlarmActivity.class, alarm).setup().get();
        a.findViewById(R.id.alarm_tmap).performClick();
        assertEquals("STOP", nextService().getAction());
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getData().toString());
        assertTrue(a.isFinishing());
    }
}
