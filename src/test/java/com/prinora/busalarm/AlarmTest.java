/*
 * Robolectric tests that drive AlarmService directly or through AlarmPlugin. They check the
 * full-screen screens it opens, its foreground notification, vibration pattern, server check log
 * and self-stop, plus AlarmManager scheduling and cancellation. Helpers build a started service,
 * build a dispatch alarm intent, wait for the next FullScreenAlarmActivity and read its body, and
 * list every scheduled request code sorted ascending so scheduling order does not matter.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The forced alarm, its server check, scheduling and the stored level. */
public class AlarmTest extends Env {

    /**
     * Creates the service and delivers the intent once with start id 1; later commands on the
     * returned controller use start id 2.
     */
    private ServiceController<AlarmService> alarm(Intent i) {
        return Robolectric.buildService(AlarmService.class, i).create().startCommand(0, 1);
    }

    private Intent dispatchAlarm(int id, String kind) {
        // The id extra is fixed at 5 for every dispatch, so tests vary only dispatchId and kind.
        return new Intent(app, AlarmService.class).putExtra("title", "로그인 알람").putExtra("body", "07:30 출발")
                .putExtra("id", 5).putExtra("dispatchId", id).putExtra("kind", kind);
    }

    private String nextScreenBody() throws Exception {
        // The screen is started asynchronously, so the helper waits before asserting on it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent full = nextActivity();
        assertEquals(FullScreenAlarmActivity.class.getName(), full.getComponent().getClassName());
        return full.getStringExtra("body");
    }

    private List<Integer> codes() {
        List<Integer> out = new ArrayList<>();
        // Each alarm's request code is read from its PendingIntent, matching the codes
        // AlarmPlugin.scheduleAlarm computes.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            out.add(shadowOf(a.operation).getRequestCode());
        out.sort(null);
        return out;
    }

    /**
     * At the strongest level, a due login stage first shows a 10-second warning, then after 10 s a
     * quiet intro, then after another 10 s the plain body. STOP for that dispatch and kind must
     * stop the service and clear the scheduled alarm.
     */
    @Test public void dueStageRingsInPhasesAndStopCancelsSeries() throws Exception {
        login();
        plugin().setAlarmLevel("초강력");
        // Schedules code 10100 + 40 + 1 = 10141 so the later STOP can be seen removing it.
        plugin().scheduleAlarm(101, "login", 1, System.currentTimeMillis() + 600000, "로그인", "");
        ServiceController<AlarmService> c = alarm(dispatchAlarm(101, "login"));
        assertTrue(nextScreenBody().startsWith("⏰ 10초 후 알람이 울립니다"));
        assertTrue(logged("alarm_check.php  login 101"));
        idleFor(10_000);
        assertTrue(nextScreenBody().startsWith("🔔 조용한 도입부"));
        idleFor(10_000);
        assertEquals("07:30 출발", nextScreenBody());
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("로그인 알람", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.fullScreenIntent);
        // Pattern is no delay, 1200 ms vibration, 150 ms pause.
        assertArrayEquals(new long[]{0, 1200, 150}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        c.withIntent(new Intent(app, AlarmService.class).setAction("STOP").putExtra("dispatchId", 101).putExtra("kind", "login"))
                .startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(codes().isEmpty());
    }

    /**
     * A command for dispatch 104 arriving while 101 rings must not stop the service.
     */
    @Test public void skippedPushLeavesAnotherDispatchRinging() throws Exception {
        login();
        ServiceController<AlarmService> c = alarm(dispatchAlarm(101, "login"));
        assertTrue(nextScreenBody().startsWith("⏰"));
        c.withIntent(dispatchAlarm(104, "login").putExtra("title", "확인된 배차")).startCommand(0, 2);
        // The wait ends on either outcome; the assertion below decides which one happened.
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf() || "로그인 알람".equals(shadowOf(c.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    /**
     * Dispatch 104's login stage is expected to be done already, so the service stops without a
     * screen. Once the server fails, the same alarm must ring instead.
     */
    @Test public void stageAlreadyDoneStaysSilent() throws Exception {
        login();
        ServiceController<AlarmService> c = alarm(dispatchAlarm(104, "login"));
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        assertNull(nextActivity());
        // the same check rings when the server can't answer
        server.outageAfter(0);
        alarm(dispatchAlarm(104, "login"));
        assertTrue(nextScreenBody().startsWith("⏰"));
    }

    /**
     * Holding the server's monitor withholds its answer. After VERIFY_FALLBACK_MS the alarm must
     * ring anyway, and the answer arriving later must not stop it.
     */
    @Test public void silentServerFallsBackToRingingAndLateAnswerChangesNothing() throws Exception {
        login();
        ServiceController<AlarmService> c;
        synchronized (server) { // the server holds its answer
            c = alarm(dispatchAlarm(104, "login"));
            idleFor(AlarmService.VERIFY_FALLBACK_MS);
            assertTrue(nextScreenBody().startsWith("⏰"));
        }
        waitFor(() -> logged("alarm_check.php"));
        // Gives the late answer's thread time to finish before the main looper is drained.
        Thread.sleep(200);
        idle();
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    /**
     * With the stored quiet level, a test alarm opens no screen and posts a notification without a
     * full-screen intent, whose first action is the ready confirm. A level extra on the intent
     * overrides the stored level and makes it ring.
     */
    @Test public void quietLevelSkipsPhasesAndOverrideWins() throws Exception {
        prefs().edit().putString("alarm_level", "조용").apply();
        Intent test = new Intent(app, AlarmService.class).putExtra("title", "T").putExtra("kind", "test");
        ServiceController<AlarmService> c = alarm(test);
        assertNull(nextActivity());
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertNull(n.fullScreenIntent);
        assertEquals("✅ 운행준비 확인", n.actions[0].title.toString());
        alarm(new Intent(test).putExtra("level", "보통"));
        assertTrue(nextScreenBody().startsWith("⏰"));
    }

    /**
     * Firing the scheduled alarm goes through AlarmReceiver, which must start AlarmService with
     * the same extras; id is 10100 + 20 + 2 = 10122.
     */
    @Test public void scheduledAlarmStartsAlarmServiceWithItsExtras() throws Exception {
        plugin().scheduleAlarm(101, "wake", 2, System.currentTimeMillis() + 60000, "기상 알람", "05:40");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        shadowOf(am).fireAlarm(next);
        idle();
        Intent svc = nextService();
        assertEquals(AlarmService.class.getName(), svc.getComponent().getClassName());
        assertEquals(101, svc.getIntExtra("dispatchId", 0));
        assertEquals("wake", svc.getStringExtra("kind"));
        assertEquals("기상 알람", svc.getStringExtra("title"));
        assertEquals(10122, svc.getIntExtra("id", 0));
    }

    /**
     * Example codes: 10131 is 10100 + 20 + 11, and 10192 is 10100 + 80 + 12. cancelSeries with
     * move removes 10180 and 10192, and with wake removes 10120 and 10131. With an empty kind it
     * removes the rest of dispatch 101, while dispatch 102's 10220 stays.
     */
    @Test public void requestCodesAreTheOnesCancelSeriesCancels() {
        AlarmPlugin page = plugin();
        long at = System.currentTimeMillis() + 60000;
        page.scheduleAlarm(101, "wake", 0, at, "", "");
        page.scheduleAlarm(101, "wake", 11, at, "", "");
        page.scheduleAlarm(101, "login", 5, at, "", "");
        page.scheduleAlarm(101, "move", 0, at, "", "");
        page.scheduleAlarm(101, "move", 12, at, "", "");
        page.scheduleAlarm(102, "wake", 0, at, "", "");
        assertEquals(List.of(10120, 10131, 10145, 10180, 10192, 10220), codes());
        ConfirmActivity.cancelSeries(app, 101, "move");
        assertEquals(List.of(10120, 10131, 10145, 10220), codes());
        ConfirmActivity.cancelSeries(app, 101, "wake");
        assertEquals(List.of(10145, 10220), codes());
        ConfirmActivity.cancelSeries(app, 101, "");
        assertEquals(List.of(10220), codes());
    }
}
