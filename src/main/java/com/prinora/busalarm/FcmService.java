/*
 * Turns incoming push data messages into local alarms by sending each one to a handler chosen by
 * its "type" key, and drops any message with another type. Alert and dispatch messages are checked
 * for staleness against the highest "maxid" stored in the "commuter_widget" preferences. SOS
 * messages are checked against their own "id" and against the stored crew id. Alert and SOS
 * messages become AlarmService intents, started as foreground services on Android 8.0+, while
 * dispatch messages post a full-screen notification and also try to open DispatchPopupActivity
 * directly.
 */
package com.prinora.busalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM 수신 서비스.
 *  - 긴급 호출(sos) : AlarmService로 긴급 지원요청 알람 + 좌표(T맵용) 전달.
 *  - 배차(dispatch) : 풀스크린 인텐트 알림 + DispatchPopupActivity 직접 호출.
 *  - 강력알림(alert) : AlarmService로 배차실 안내 알람.
 */
public class FcmService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // 갱신된 토큰을 prefs에 저장하고 등록.
    PushReg.saveToken(this, token);
    PushReg.register(this);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // Only the data payload is read, so a message with no data is ignored.
    if (d == null || d.isEmpty()) return;
    String type = d.get("type");
    // The constant is compared first, so a missing "type" gives null and falls through every
    // branch without an exception.
    if ("sos".equals(type)) {
      handleSos(d);
    } else if ("dispatch".equals(type)) {
      handleDispatch(d);
    } else if ("alert".equals(type)) {
      handleAlert(d);
    }
  }

  /** 강력알림. data: title, body, phone(optional), maxid(dedup)
   *  → AlarmService(test 패턴)로 알람을 띄움. */
  private void handleAlert(Map<String, String> d) {
    // A missing or non-numeric maxid parses to 0, which skips both the staleness check and the
    // store, so that alert always fires. For example, with 12 stored, maxid 10 or 12 is dropped,
    // and 13 is stored and fires.
    int maxid = parseInt(d.get("maxid"));
    SharedPreferences sp = getSharedPreferences("commuter_widget", MODE_PRIVATE);
    // 늦게 도착한(이미지난) 알림이 현재값을 덮지 않도록 단조증가 검증
    if (maxid > 0 && maxid <= sp.getInt("alert_push_id", 0)) return;
    if (maxid > 0) sp.edit().putInt("alert_push_id", maxid).apply();

    String title = valueOr(d.get("title"), "🔔 배차실 안내");
    Intent svc = new Intent(this, AlarmService.class);
    svc.putExtra("title", title);
    svc.putExtra("body",  valueOr(d.get("body"), ""));
    svc.putExtra("kind",  "test");
    svc.putExtra("level", "초강력");
    svc.putExtra("id", 990002);             // SOS와 다른 알림 id
    svc.putExtra("dispatchId", 0);
    svc.putExtra("holdMs", 600000L);
    svc.putExtra("vibeLeadMs", 5000L);
    svc.putExtra("phone", valueOr(d.get("phone"), ""));   // 배차실 전화번호(선택)
    try {
      // Any start failure is swallowed, and the maxid stored above remains, so a redelivery of the
      // same message would be dropped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
    } catch (Exception ignored) {}
  }

  /** 새 배차 알림. data: maxid, lines, count, body */
  private void handleDispatch(Map<String, String> d) {
    int maxid = parseInt(d.get("maxid"));
    SharedPreferences sp = getSharedPreferences("commuter_widget", MODE_PRIVATE);
    // 늦게 도착한(이미지난) 알림이 현재값을 덮지 않도록 단조증가 검증
    if (maxid > 0 && maxid <= sp.getInt("disp_push_id", 0)) return;
    // This uses the same rule as alerts but its own key, so alert and dispatch ids never block
    // each other.
    if (maxid > 0) sp.edit().putInt("disp_push_id", maxid).apply();

    // On Android 8.0+ the channel must exist before notify, or the notification is not shown.
    ensureDispatchChannel();
    // 배차 데이터(lines/count)를 팝업에 그대로 전달
    Intent open = new Intent(this, DispatchPopupActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("lines", d.get("lines"))
      .putExtra("count", d.get("count"));
    // Request code 7100 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its lines
    // and count extras for each dispatch.
    PendingIntent pi = PendingIntent.getActivity(
      this, 7100, open,
      PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    // 탭 가능한 풀스크린 인텐트 알림
    String body = valueOr(d.get("body"), "새 배차가 등록되었습니다");
    // Posting under the fixed id 7100 replaces any earlier dispatch notification instead of
    // stacking them.
    Notification n = new NotificationCompat.Builder(this, "bus_dispatch")
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setContentTitle("🚌 배차 등록")
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)
      .setAutoCancel(true)
      .build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(7100, n);
    // 팝업 직접 실행 시도 (실패해도 알림은 남음)
    try { startActivity(open); } catch (Exception ignored) {}
  }

  private void ensureDispatchChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created only once, and later calls leave its settings untouched.
    if (nm.getNotificationChannel("bus_dispatch") == null) {
      NotificationChannel ch = new NotificationChannel("bus_dispatch", "배차 등록 알림",
        NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("새 배차 등록 시 전체화면 알림");
      nm.createNotificationChannel(ch);
    }
  }

  /** data: id, crew_id, kind, crew_name, vehicle_no, route_name, loc_text, memo, lat, lng */
  private void handleSos(Map<String, String> d) {
    int alarmId = parseInt(d.get("id"));
    // A missing, zero or unparsable id drops the SOS, because it could not be deduplicated.
    if (alarmId <= 0) return;

    SharedPreferences sp = getSharedPreferences("commuter_widget", MODE_PRIVATE);

    // 본인(crewId)이 보낸 호출은 재생하지 않음
    int crewId = parseInt(d.get("crew_id"));
    // A stored crewId of 0 never matches, since crewId must be positive here, so a device with no
    // saved crew receives every call.
    if (crewId > 0 && crewId == sp.getInt("crewId", 0)) return;

    // 같은 알람 id 중복 수신 방지 + 단조 증가(지난 알람은 무시)
    int lastId = sp.getInt("sos_alarm_id", 0);
    // Unlike alert and dispatch, this check always applies. For example, with 7 stored, ids up to
    // 7 are dropped, and 8 is stored before firing.
    if (alarmId <= lastId) return;
    sp.edit().putInt("sos_alarm_id", alarmId).apply();

    fireSosAlarm(d);
  }

  private void fireSosAlarm(Map<String, String> d) {
    // The body starts with kind, or "고장" if kind is empty, and each non-empty field is appended
    // after its separator. For example, crew_name "A" and vehicle_no "12" give "고장 · A 12".
    StringBuilder body = new StringBuilder();
    body.append(valueOr(d.get("kind"), "고장"));
    appendIf(body, d.get("crew_name"), " · ");
    appendIf(body, d.get("vehicle_no"), " ");
    appendIf(body, d.get("route_name"), " · ");
    appendIf(body, d.get("loc_text"), " · ");
    appendIf(body, d.get("memo"), " · ");

    Intent svc = new Intent(this, AlarmService.class);
    svc.putExtra("title", "🆘 긴급 지원요청");
    svc.putExtra("body", body.toString());
    svc.putExtra("kind", "test");
    svc.putExtra("level", "초강력");
    svc.putExtra("id", 990001);                   // 강력알림과 다른 알림 id
    svc.putExtra("dispatchId", 0);
    svc.putExtra("sos", true);
    // Missing coordinates are passed as empty strings, which FullScreenAlarmActivity treats as no
    // location, so it hides its map button.
    svc.putExtra("lat", valueOr(d.get("lat"), ""));
    svc.putExtra("lng", valueOr(d.get("lng"), ""));
    svc.putExtra("goalName", "긴급지원 " + valueOr(d.get("crew_name"), ""));
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
    } catch (Exception ignored) {}
  }

  private static void appendIf(StringBuilder sb, String v, String sep) {
    if (v != null && !v.isEmpty()) { sb.append(sep).append(v); }
  }
  private static String valueOr(String v, String def) {
    return (v == null || v.isEmpty()) ? def : v;
  }
  private static int parseInt(String s) {
    // Null, empty, non-numeric and out-of-range strings all become 0, which every caller treats as
    // having no id.
    try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
  }
}
