/*
 * Feeds FcmService RemoteMessages built from key/value pairs and checks what each message type
 * starts. A new token is stored and registered. A sos type starts AlarmService with the sos extra.
 * A dispatch type posts notification 7100 and opens DispatchPopupActivity, whose confirm button
 * acknowledges to the server. An alert type starts a ringing service with vibration lead and hold
 * times. Ids seen before are remembered, so a repeated or lower id starts nothing.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Push token, SOS, dispatch and strong-alert pushes through FcmService. */
public class PushTest extends Env {

    private FcmService fcm() { return Robolectric.setupService(FcmService.class); }

    private static RemoteMessage msg(String... kv) {
        // Keys sit at even indexes with their values next. An odd number of arguments would index
        // past the end.
        RemoteMessage.Builder b = new RemoteMessage.Builder("crew@fcm.example");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    @Test public void newTokenIsSavedAndRegistered() throws Exception {
        login();
        fcm().onNewToken("ptok-2");
        assertEquals("ptok-2", prefs().getString("push_token", ""));
        // The server records the registration as push, crew id, then token.
        waitFor(() -> server.records.contains("push:7:ptok-2"));
    }

    @Test public void sosPushRingsOnceForOtherCrewsOnly() {
        login();
        FcmService f = fcm();
        f.onMessageReceived(msg("type", "sos", "id", "16", "crew_id", "8", "kind", "사고", "crew_name", "박기사",
                "vehicle_no", "70가1234", "loc_text", "시청앞", "lat", "37.5", "lng", "127.0"));
        Intent svc = nextService();
        assertTrue(svc.getBooleanExtra("sos", false));
        assertEquals("사고 · 박기사 70가1234 · 시청앞", svc.getStringExtra("body"));
        assertEquals("37.5", svc.getStringExtra("lat"));
        // The same id 16, a lower id 12, the signed-in crew's own id 7, a non-numeric id and an
        // unknown type all start nothing, and sos_alarm_id stays at 16.
        f.onMessageReceived(msg("type", "sos", "id", "16", "crew_id", "8"));
        f.onMessageReceived(msg("type", "sos", "id", "12", "crew_id", "8"));
        f.onMessageReceived(msg("type", "sos", "id", "17", "crew_id", "7"));
        f.onMessageReceived(msg("type", "sos", "id", "x"));
        f.onMessageReceived(msg("type", "unknown"));
        assertNull(nextService());
        assertEquals(16, prefs().getInt("sos_alarm_id", 0));
    }

    @Test public void dispatchPushNotifiesPopsUpAndAcks() throws Exception {
        login();
        fcm().onMessageReceived(msg("type", "dispatch", "maxid", "40", "count", "2", "lines", "12/18 06:10 셔틀 A", "body", "배차 2건"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7100));
        Intent popup = nextActivity();
        Activity a = Robolectric.buildActivity(DispatchPopupActivity.class, popup).setup().get();
        assertNotNull(find(a.getWindow().getDecorView(), "2건의 배차가 등록되었습니다"));
        assertNotNull(find(a.getWindow().getDecorView(), "12/18 06:10 셔틀 A"));
        a.findViewById(R.id.disp_confirm).performClick();
        waitFor(a::isFinishing);
        assertTrue(server.records.contains("dispatch:7"));
        assertEquals("✅ 배차 확인 완료", ShadowToast.getTextOfLatestToast());
        // The same maxid 40 again opens no second popup.
        fcm().onMessageReceived(msg("type", "dispatch", "maxid", "40"));
        assertNull(nextActivity());
    }

    @Test public void dispatchAckRetriesOnFailureAndOpensAppWithoutSignIn() throws Exception {
        Intent popup = new Intent(app, DispatchPopupActivity.class).putExtra("lines", "L");
        Activity a = Robolectric.buildActivity(DispatchPopupActivity.class, popup).setup().get();
        // Without sign-in the button opens the app on the commute page through the openUrl extra
        // and finishes.
        a.findViewById(R.id.disp_confirm).performClick();
        assertEquals("https://dispatch.example/app/commute.php", nextActivity().getStringExtra("openUrl"));
        assertTrue(a.isFinishing());
        login();
        server.outageAfter(0);
        Activity b = Robolectric.buildActivity(DispatchPopupActivity.class, popup).setup().get();
        Button ok = b.findViewById(R.id.disp_confirm);
        ok.performClick();
        // With sign-in and a failing server, the button is enabled again with the retry label and
        // the popup stays open.
        waitFor(ok::isEnabled);
        assertEquals("✅ 배차 확인 (재시도)", ok.getText().toString());
        assertFalse(b.isFinishing());
    }

    @Test public void alertPushRingsWithVibrationLeadHoldAndPhone() throws Exception {
        fcm().onMessageReceived(msg("type", "alert", "maxid", "3", "title", "배차실", "body", "연락 바랍니다", "phone", "0212345678"));
        Intent svc = nextService();
        // The hold is 600000 ms, ten minutes, and the vibration lead is 5000 ms. maxid 2 is below
        // the 3 just seen, so it is ignored.
        assertEquals(600000L, svc.getLongExtra("holdMs", 0));
        assertEquals(5000L, svc.getLongExtra("vibeLeadMs", 0));
        fcm().onMessageReceived(msg("type", "alert", "maxid", "2"));
        assertNull(nextService());
        // Points the intent at AlarmService, so the alarm runs with the pushed extras.
        svc.setClass(app, AlarmService.class);
        AlarmService s = Robolectric.buildService(AlarmService.class, svc).create().startCommand(0, 1).get();
        Intent full = nextActivity();
        assertTrue(full.getStringExtra("body").startsWith("🔇 진동 알림"));
        Activity screen = Robolectric.buildActivity(FullScreenAlarmActivity.class, full).setup().get();
        // The phone extra relabels the screen's second button as a call button.
        assertEquals("📞 배차실에 전화", ((Button) screen.findViewById(R.id.alarm_tmap)).getText().toString());
        // 5000 + 10000 + 600000 - 1000 = 614000 ms leaves the service running, and one more
        // second, 615000 ms in all, stops it.
        idleFor(5000 + 10000 + 600000 - 1000);
        assertFalse(shadowOf(s).isStoppedBySelf());
        idleFor(1000);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
