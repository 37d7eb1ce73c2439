/*
 * Drives WidgetClockService under Robolectric and checks three jobs it repeats: flipping the
 * "blink" pref each second while the screen is on, polling widget_feed.php for admin notices, and
 * polling widget_sos.php for SOS entries. Each test seeds prefs or the server data, starts the
 * service through clock(), then advances the main looper with idleFor or blocks with waitFor until
 * background requests land. It then inspects prefs, posted notifications and started intents. The
 * once-only checks start or poll a second time and expect no new notification or alarm.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** WidgetClockService's tick, feed poll with admin notices, and SOS poll. */
public class ClockServiceTest extends Env {

    /**
     * Runs create() and then startCommand, so the test holds a started service. Calling it again
     * builds a second instance, and the once-only test relies on that to cause another feed poll.
     */
    private ServiceController<WidgetClockService> clock() {
        return Robolectric.buildService(WidgetClockService.class).create().startCommand(0, 1);
    }

    private void loadData(String from, String to) throws Exception {
        // Swaps one literal fragment of the data file before the server loads it, so the fragment
        // must match the file's text exactly, spacing included, or the replace changes nothing.
        server.load(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8").replace(from, to));
    }

    /** Next started intent of that class, skipping others (the widget's clock start, ...). */
    private Intent started(Class<?> c, boolean activity) {
        // Drains the queue of started intents until a component class matches. Non-matching
        // intents are consumed and lost, and null means the queue ran out.
        for (Intent i; (i = activity ? nextActivity() : nextService()) != null; )
            if (c.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private NotificationManager nm() { return app.getSystemService(NotificationManager.class); }

    @Test public void ticksBlinkWhileScreenOnStopsOnScreenOffResumesOnScreenOn() throws Exception {
        prefs().edit().putString("list", "[{\"id\":1,\"status\":\"예정\"}]").apply();
        placeWidget();
        clock();
        // Blink is false right after start, and one second of looper time flips it to true.
        assertFalse(prefs().getBoolean("blink", true));
        idleFor(1000);
        assertTrue(prefs().getBoolean("blink", false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Five more seconds with the screen off leave blink unchanged, which shows the tick no
        // longer runs.
        idleFor(5000);
        assertTrue(prefs().getBoolean("blink", false));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // USER_PRESENT restarts the tick with blink reset to false.
        assertFalse(prefs().getBoolean("blink", true));
        idleFor(1000);
        assertTrue(prefs().getBoolean("blink", false));
    }

    @Test public void plainNoticeNotifiesOnce() throws Exception {
        login();
        clock();
        waitFor(() -> shadowOf(nm()).getNotification(4602) != null);
        assertEquals("📢 공지: 배차실 안내", shadowOf(nm()).getNotification(4602).extras.getString(Notification.EXTRA_TITLE));
        // The stored notice id, 3 in the data file, is what lets the second run skip the same
        // notice.
        assertEquals(3, prefs().getInt("notice_notif_id", 0));
        assertTrue(prefs().getString("contacts", "").contains("02-300-4000"));
        nm().cancelAll();
        clock();
        // Waiting for a second widget_feed.php request proves the second service really polled
        // before the missing notification 4602 is taken as suppression.
        waitFor(() -> server.log.stream().filter(l -> l.startsWith("widget_feed.php")).count() == 2);
        idleFor(500);
        assertNull(shadowOf(nm()).getNotification(4602));
    }

    @Test public void urgentNoticePopsUpBeepsAndAcks() throws Exception {
        // Turns notice 3 of level 공지 into notice 9 of level 긴급, which takes the urgent path:
        // notification 4600 with a full-screen intent plus a popup activity.
        loadData("\"id\": 3, \"level\": \"공지\"", "\"id\": 9, \"level\": \"긴급\"");
        login();
        clock();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(nm()).getNotification(4600).fullScreenIntent);
        Intent popup = started(NoticePopupActivity.class, true);
        assertEquals(9, popup.getIntExtra("noticeId", 0));
        Activity a = Robolectric.buildActivity(NoticePopupActivity.class, popup).setup().get();
        assertNotNull(find(a.getWindow().getDecorView(), "배차실 안내"));
        find(a.getWindow().getDecorView(), "확인").performClick();
        assertTrue(a.isFinishing());
        // The acknowledgement is recorded as notice:9:7, the notice id followed by the crew id set
        // by login().
        waitFor(() -> server.records.contains("notice:9:7"));
    }

    @Test public void sosPollRaisesNewSosOnce() throws Exception {
        loadData("\"sos\": []", "\"sos\": [{\"id\": 5, \"crew_id\": 8, \"kind\": \"고장\", \"crew_name\": \"박기사\", "
                + "\"vehicle_no\": \"70가1234\", \"route_name\": \"12번\", \"lat\": \"37.5\", \"lng\": \"127.0\"}]");
        login();
        clock();
        idleFor(3000);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The SOS id 5 is remembered in sos_alarm_id before AlarmService starts, and the body
        // joins kind, crew name with vehicle, and route with " · ".
        assertEquals(5, prefs().getInt("sos_alarm_id", 0));
        Intent sos = started(AlarmService.class, false);
        assertTrue(sos.getBooleanExtra("sos", false));
        assertEquals("고장 · 박기사 70가1234 · 12번", sos.getStringExtra("body"));
        assertEquals("긴급지원 박기사", sos.getStringExtra("goalName"));
        idleFor(20000);
        // Twenty seconds on, a second widget_sos.php poll returns the same id 5. The short real
        // sleep and idle let its answer be handled, and no further AlarmService start may follow.
        waitFor(() -> server.log.stream().filter(l -> l.startsWith("widget_sos.php")).count() == 2);
        Thread.sleep(200);
        idle();
        assertNull(started(AlarmService.class, false));
    }
}
