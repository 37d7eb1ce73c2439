/*
 * Tests the services started through AlarmPlugin, the JavaScript bridge of MainActivity:
 * CountdownService with CountdownActivity, GuardService passing GPS fixes back to the page,
 * MoveWatchService reporting movement to move_report.php, and MusicService. Each test calls a
 * plugin method, takes the started intent from the queue, and builds the service with it. It then
 * feeds location fixes, commands or looper time, and checks the page's evaluated JavaScript,
 * stopSelf, notifications and server state.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Countdown, driving guard, move watch, music and the page's settings. */
public class ServicesTest extends Env {

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setSpeed(12.5f); l.setTime(time);
        // Speed is always 12.5 and the elapsed time is derived from the millisecond time. Bearing
        // and accuracy are left unset, which the page receives as -1.0.
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    private LocationManager gps() {
        // Grants fine location and enables GPS. Without the grant GuardService stops at once, as a
        // later test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private Activity countdownScreen(String kind, long target) {
        Intent svc = nextService();
        assertEquals(CountdownService.class.getName(), svc.getComponent().getClassName());
        assertEquals(kind, svc.getStringExtra("kind"));
        assertEquals(target, svc.getLongExtra("target", 0));
        // Runs the service with the queued intent and builds CountdownActivity from the activity
        // it starts.
        Robolectric.buildService(CountdownService.class, svc).create().startCommand(0, 1);
        return Robolectric.buildActivity(CountdownActivity.class, nextActivity()).setup().get();
    }

    @Test public void minuteCountdownWithVibrationAlert() {
        AlarmPlugin page = plugin();
        page.setCountdownAlert("v2");
        // The alert mode "v2" is stored as cd_alert. With it, a ● appears after 260 ms of looper
        // time and the vibrator runs for 220 ms.
        assertEquals("v2", prefs().getString("cd_alert", ""));
        // 180000 ms is three minutes ahead, so cd3 shows 3 and a subtitle ending in 3분 전.
        long target = System.currentTimeMillis() + 180000;
        page.countdown("cd3", target, "12번", "07:30", "출근");
        Activity a = countdownScreen("cd3", target);
        assertNotNull(find(a.getWindow().getDecorView(), "12번 · 07:30 출발3분 전"));
        assertNotNull(find(a.getWindow().getDecorView(), "3"));
        idleFor(260);
        assertNotNull(find(a.getWindow().getDecorView(), "●"));
        assertEquals(220, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // After three more seconds the screen finishes.
        idleFor(3000);
        assertTrue(a.isFinishing());
    }

    @Test public void tenSecondCountdownEndsInDeparture() throws Exception {
        // The target is only 2.5 s away. The digit shown is 3 or 2, depending on how much real
        // time passed before the check.
        plugin().countdown("cd10", System.currentTimeMillis() + 2500, "", "", "퇴근");
        Activity a = countdownScreen("cd10", shadowOf(app).peekNextStartedService().getLongExtra("target", 0));
        assertNotNull(find(a.getWindow().getDecorView(), "🚍 퇴근 출발"));
        assertTrue(find(a.getWindow().getDecorView(), "3") != null || find(a.getWindow().getDecorView(), "2") != null);
        assertNull(find(a.getWindow().getDecorView(), "출발!"));
        // A real sleep is used because the countdown is measured against wall-clock time. 2.6 s
        // passes the target, and the next looper pass shows 출발!.
        Thread.sleep(2600);
        idleFor(100);
        assertNotNull(find(a.getWindow().getDecorView(), "출발!"));
    }

    @Test public void guardHandsEachFixToThePageUntilStopped() {
        gps();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = AppStart.webOf(main.get());
        AlarmPlugin page = (AlarmPlugin) shadowOf(web).getJavascriptInterface("AlarmPlugin");
        page.startGuard();
        ServiceController<GuardService> g = Robolectric.buildService(GuardService.class, nextService()).create().startCommand(0, 1);
        assertTrue(GuardService.running);
        android.os.PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start command while the service is running. The first wake lock must still be
        // released by destroy.
        g.startCommand(0, 2);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(37.5665, 126.978, 1000));
        idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The fix reaches the page as a guardLocation CustomEvent with lat, lng and speed first,
        // then bearing, accuracy and time.
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('guardLocation',{detail:{lat:37.5665,lng:126.978,speed:12.5,"));
        assertTrue(js.contains("bearing:-1.0,accuracy:-1.0,time:1000"));
        page.stopGuard();
        Intent stop = nextService();
        assertEquals("STOP", stop.getAction());
        // The STOP action makes the service stop itself, and destroy clears the running flag.
        g.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(g.get()).isStoppedBySelf());
        g.destroy();
        assertFalse(GuardService.running);
        assertFalse(first.isHeld());
        main.destroy();
        // Called after the page's activity is destroyed, and the test passes as long as this call
        // returns without throwing.
        AlarmPlugin.emitLocation(1, 2, 3, 4, 5, 6);
    }

    @Test public void guardWithoutLocationPermissionStops() {
        ServiceController<GuardService> g = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(g.get()).isStoppedBySelf());
    }

    @Test public void moveWatchReportsOnceAfterHundredMetres() throws Exception {
        login();
        gps();
        plugin().watchMove(101);
        Intent start = nextService();
        assertEquals(101, start.getIntExtra("dispatchId", 0));
        ServiceController<MoveWatchService> m = Robolectric.buildService(MoveWatchService.class, start).create().startCommand(0, 1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix(37.5, 127.0, 0));
        // 0.0005 degrees north of the start is about 56 m, under the 100 m threshold, so nothing
        // is reported.
        shadowOf(lm).simulateLocation(fix(37.5005, 127.0, 31000));
        idle();
        assertFalse(shadowOf(m.get()).isStoppedBySelf());
        // 0.001 degrees north is about 111 m, which passes 100 m, so one move report is sent and
        // the service stops.
        shadowOf(lm).simulateLocation(fix(37.501, 127.0, 62000));
        idle();
        assertTrue(shadowOf(m.get()).isStoppedBySelf());
        waitFor(() -> server.dispatch(7, 101).optBoolean("commuteNotified"));
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("move_report.php")).count());
    }

    @Test public void moveWatchEndsWithoutSignInOnStopOrAfterCap() {
        gps();
        // Without sign-in the service stops at once.
        assertTrue(shadowOf(Robolectric.buildService(MoveWatchService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        login();
        ServiceController<MoveWatchService> m = Robolectric.buildService(MoveWatchService.class).create().startCommand(0, 1);
        // One second short of 45 minutes the service is still running. At 45 minutes it stops on
        // its own.
        idleFor(45 * 60 * 1000L - 1000);
        assertFalse(shadowOf(m.get()).isStoppedBySelf());
        idleFor(1000);
        assertTrue(shadowOf(m.get()).isStoppedBySelf());
        plugin().stopMoveWatch();
        Intent stop = nextService();
        assertEquals("STOP", stop.getAction());
        // A fresh instance started with the STOP intent stops at once.
        ServiceController<MoveWatchService> s = Robolectric.buildService(MoveWatchService.class, stop).create().startCommand(0, 1);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    private Notification musicNote() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(MusicService.NOTI_ID);
    }

    @Test public void musicPlaysListAndFollowsCommands() {
        for (String u : new String[]{"content://media/1", "content://media/2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(u)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AlarmPlugin page = plugin();
        // Index 1 starts the second song, 둘째 곡.
        page.playMusic("[\"content://media/1\",\"content://media/2\"]", "[\"첫 곡\",\"둘째 곡\"]", 1);
        Intent play = nextService();
        assertEquals("PLAY", play.getAction());
        ServiceController<MusicService> c = Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        idle();
        assertEquals("🎵 둘째 곡", musicNote().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest());
        // Each command becomes its own queued intent, fed in order. PAUSE shows the ▶ action, NEXT
        // from the last song wraps to the first, PREV goes back to the second, then RESUME, and
        // STOP makes the service stop itself.
        for (String cmd : new String[]{"PAUSE", "NEXT", "PREV", "RESUME", "STOP"}) page.musicCommand(cmd);
        c.withIntent(nextService()).startCommand(0, 2);
        assertEquals("▶ 재생", musicNote().actions[0].title.toString());
        c.withIntent(nextService()).startCommand(0, 3);
        idle();
        assertEquals("🎵 첫 곡", musicNote().extras.getString(Notification.EXTRA_TITLE));
        c.withIntent(nextService()).startCommand(0, 4);
        idle();
        assertEquals("🎵 둘째 곡", musicNote().extras.getString(Notification.EXTRA_TITLE));
        c.withIntent(nextService()).startCommand(0, 5);
        c.withIntent(nextService()).startCommand(0, 6);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // The running flag stays true after stopSelf until onDestroy clears it.
        assertTrue(MusicService.running);
        c.destroy();
        assertFalse(MusicService.running);
        // a list none of whose songs open ends the service
        page.playMusic("[\"content://media/8\",\"content://media/9\"]", "[]", 0);
        assertTrue(shadowOf(Robolectric.buildService(MusicService.class, nextService()).create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
