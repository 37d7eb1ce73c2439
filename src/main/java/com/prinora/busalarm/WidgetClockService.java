/*
 * Keeps a home-screen widget live from a foreground service and polls two server endpoints for it.
 * A one-second tick on the main thread refreshes the clock, blinks the badge, rolls the list when
 * the minute changes and asks for a feed fetch at most once a minute. The tick stops itself when
 * the screen goes off, and the screen receiver restarts it. A separate 20-second beat polls for
 * SOS requests on worker threads and starts AlarmService once per new id. Feed fetches first flush
 * pending offline uploads, then cache the reply in the "commuter_widget" preferences, raise admin
 * notices and post a widget redraw back to the main thread; both loops begin only once
 * onStartCommand has put the service in the foreground.
 */
package com.prinora.busalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 위젯 시계 틱 FGS. 화면이 켜져 있을 때만 1초마다:
 *  - 시각 갱신 ({@link CommuterWidget#tickClock})
 *  - 활성 배지가 있으면 {@link CommuterWidget#toggleBlink}
 *  - 분이 바뀔 때마다 {@link CommuterWidget#rollList} (목록 자동 롤링)
 *  - 60s 주기로 widget_feed.php 폴링 → {@link CommuterWidget#updateAll}
 * 화면이 꺼지면 틱을 멈추고, 동적 등록한 SCREEN_ON/USER_PRESENT 브로드캐스트가 다시 깨워줌.
 * 알림 채널은 IMPORTANCE_MIN으로 시끄럽지 않게.
 */
public class WidgetClockService extends Service {

  /**
   * Id of the ongoing foreground notification; reusing it keeps a single clock notification.
   */
  static final int NID = 4401;
  static final String CH = "commuter_clock";
  static final String NOTICE_CH = "bus_notice";
  static final String FEED_URL = "https://feed.example/app/widget_feed.php";
  static final String SOS_URL = "https://feed.example/app/widget_sos.php";
  static final long POLL_MS = 60_000;
  static final long SOS_POLL_MS = 20_000; // 긴급지원요청(SOS) — 60초 목록 폴링보다 짧은 주기로 조용히 감지
  static final int ROLL_TICKS = 2;
  static final int CYCLE_TICKS = 4;

  /**
   * Bound to the main looper, so the tick, sosBeat, the SOS alarm launch and every widget redraw
   * run on the main thread, and the fields below are only touched from there.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * True while a tick chain is scheduled; startTicking checks it so that repeated screen-on events
   * never start a second one-second loop.
   */
  private boolean running = false;
  private boolean screenOn = true;
  private int tickN = 0;
  private int cycleStep = 0;
  /**
   * Shared by the tick's regular fetch and the receiver's forced fetch to throttle both; 0 lets
   * the first check pass.
   */
  private long lastFetchMs = 0;
  /**
   * Starts at -1 so the very first tick always counts as a new minute and rolls the list once.
   */
  private long lastMin = -1;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // 매초 시각 갱신
      CommuterWidget.tickClock(WidgetClockService.this);

      tickN++;

      // 화면이 켜져 있고 활성 badge가 있을 때만 점멸 토글
      if (screenOn && CommuterWidget.hasActiveBadge(WidgetClockService.this)) {
        CommuterWidget.toggleBlink(WidgetClockService.this);
      }

      // 분 경계 감지: 분이 바뀔 때마다 목록 롤
      long nowMin = System.currentTimeMillis() / 60_000L;
      // Integer division gives minutes since the epoch, so this fires once per wall-clock minute,
      // e.g. at 10:04:00 after 10:03:59, whatever the tick drift.
      if (nowMin != lastMin) {
        lastMin = nowMin;
        CommuterWidget.rollList(WidgetClockService.this);
      }

      // 60s 주기 피드 폴링 — 비차단
      maybeFetch(false);

      // When the screen is off the chain is not rescheduled, and clearing running lets the next
      // SCREEN_ON or USER_PRESENT call startTicking again.
      if (screenOn) h.postDelayed(this, 1000);
      else running = false;
    }
  };

  // 화면/사용자 상태 추적
  private final android.content.BroadcastReceiver screenRx = new android.content.BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent it) {
      String action = it.getAction();
      if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        screenOn = false;
      } else { // ON + USER_PRESENT
        // Unlocking can deliver both SCREEN_ON and USER_PRESENT; startTicking ignores the second
        // one and the forced fetch's 5-second debounce drops the duplicate fetch.
        screenOn = true;
        startTicking();
        maybeFetch(true); // 화면 켜지면 즉시 한번 갱신
        pollSosAsync();   // + 긴급지원요청(SOS) 즉시 확인
      }
    }
  };

  // 긴급지원요청(SOS) 조용한 폴링 — 화면 상태와 무관하게 SOS_POLL_MS 주기로 계속.
  // 새 발동분(sos_alarm_id 초과)만 AlarmService로 강제 기상을 띄운다.
  private void pollSosAsync() {
    android.content.SharedPreferences sp = getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
    final int crew = sp.getInt("crewId", 0);
    final String token = sp.getString("token", "");
    // Without a stored positive crew id and a non-empty token no request is made; the prefs are
    // read on the calling thread and only the network work moves to a new thread.
    if (crew <= 0 || token.isEmpty()) return;
    new Thread(new Runnable() { public void run() { pollSos(sp, crew, token); } }).start();
  }

  /**
   * Runs on a worker thread. A non-200 reply, ok=false, or a missing or zero sos id ends the poll
   * without any effect. Synchronized so that polls started together cannot both fire one SOS.
   */
  private synchronized void pollSos(android.content.SharedPreferences sp, int crew, String token) {
    java.net.HttpURLConnection c = null;
    try {
      String urlStr = SOS_URL + "?crew=" + crew + "&token=" + Uri.encode(token);
      c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Accept", "application/json");
      if (c.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return;
      StringBuilder sb = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      String line; while ((line = br.readLine()) != null) sb.append(line);
      br.close();

      final JSONObject o = new JSONObject(sb.toString());
      if (!o.optBoolean("ok", false)) return;
      final JSONObject sos = o.optJSONObject("sos");

      // 새 긴급지원요청 = id 가 마지막으로 띄운 값보다 클 때만 강제 기상
      int sosId = sos != null ? sos.optInt("id", 0) : 0;
      // The last fired id lives in the preferences, so a later poll returning the same SOS does
      // nothing; apply updates the in-memory value at once, and a concurrent poll entering the
      // lock next sees it.
      if (sosId > 0 && sosId > sp.getInt("sos_alarm_id", 0)) {
        sp.edit().putInt("sos_alarm_id", sosId).apply();
        // The alarm start is posted to the main handler, so the worker thread only does network
        // and parsing.
        h.post(new Runnable() { public void run() { fireSosAlarm(sos); } });
      }
    } catch (Exception e) {
      // 네트워크/파싱 오류는 조용히
    } finally {
      if (c != null) c.disconnect();
    }
  }

  // SOS 새 발동 강제 기상 — AlarmService를 sos=true로 기동. 본문 = 종류 · 기사명 차량번호 · 노선 · 위치 · 메모
  private void fireSosAlarm(JSONObject sos) {
    String kind = sos.optString("kind", "고장");
    String crew = sos.optString("crew_name", "");
    String vehicle = sos.optString("vehicle_no", "");
    String route = sos.optString("route_name", "");
    String loc = sos.optString("loc_text", "");
    String memo = sos.optString("memo", "");
    // Empty fields are skipped with their separator, e.g. kind "고장", no crew, route "R1" and memo
    // "M" give "고장 · R1 · M", while the vehicle number joins the crew name with a plain space.
    StringBuilder body = new StringBuilder(kind);
    if (!crew.isEmpty()) body.append(" · ").append(crew);
    if (!vehicle.isEmpty()) body.append(" ").append(vehicle);
    if (!route.isEmpty()) body.append(" · ").append(route);
    if (!loc.isEmpty()) body.append(" · ").append(loc);
    if (!memo.isEmpty()) body.append(" · ").append(memo);

    Intent i = new Intent(this, AlarmService.class);
    i.putExtra("title", "🆘 긴급 지원요청");
    i.putExtra("body", body.toString());
    i.putExtra("kind", "test");
    i.putExtra("level", "초강력");
    i.putExtra("id", 990000);
    i.putExtra("dispatchId", 0);
    i.putExtra("sos", true);
    i.putExtra("lat", sos.optString("lat", ""));
    i.putExtra("lng", sos.optString("lng", ""));
    i.putExtra("goalName", "긴급지원 " + crew);
    try {
      // From Android O on, a foreground-service start is used; AlarmService is then expected to
      // enter the foreground itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
      else startService(i);
    } catch (Exception e) { /* 백그라운드 기동 거부 시 강제기상만 누락 */ }
  }

  private void maybeFetch(boolean force) {
    long now = System.currentTimeMillis();
    // Regular ticks pass only after a full minute: with the last fetch 30 s ago this returns,
    // after 61 s it fetches.
    if (!force && (now - lastFetchMs) < POLL_MS) return;
    // A forced fetch skips only the minute throttle: 3 s after the last fetch it is dropped, 10 s
    // after it goes ahead.
    if (force && (now - lastFetchMs) < 5000) return; // 화면켜기 직후 디바운스
    // The time is recorded before the login check, so a missing login also waits out the full
    // interval instead of rechecking every second.
    lastFetchMs = now;

    android.content.SharedPreferences sp = getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
    final int crew = sp.getInt("crewId", 0);
    final String token = sp.getString("token", "");
    if (crew <= 0 || token.isEmpty()) return;

    new Thread(new Runnable() {
      public void run() { fetchFeed(sp, crew, token); }
    }).start();
  }

  /** 서비스 인스턴스 없이 최신 feed를 가져와 위젯 갱신. 로그인 정보가 없으면 바로 위젯만 갱신. */
  static void forceFetch(final Context ctx) {
    android.content.SharedPreferences sp = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
    final int crew = sp.getInt("crewId", 0);
    final String token = sp.getString("token", "");
    final Handler main = new Handler(Looper.getMainLooper());
    // With no login nothing is fetched and the widget is redrawn from whatever is cached.
    if (crew <= 0 || token.isEmpty()) { CommuterWidget.updateAll(ctx); return; }
    new Thread(new Runnable() {
      public void run() {
        // 오프라인 pending 먼저 업로드 — 실패하면 서버 feed로 덮어쓰지 않고 위젯만 갱신
        if (!WidgetSync.flush(ctx)) {
          main.post(new Runnable() { public void run() { CommuterWidget.updateAll(ctx); } });
          return;
        }
        java.net.HttpURLConnection c = null;
        try {
          String urlStr = FEED_URL + "?crew=" + crew + "&token=" + Uri.encode(token);
          c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
          c.setConnectTimeout(8000);
          c.setReadTimeout(8000);
          c.setRequestProperty("Accept", "application/json");
          if (c.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return;
          StringBuilder sb = new StringBuilder();
          BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
          String line; while ((line = br.readLine()) != null) sb.append(line);
          br.close();
          JSONObject o = new JSONObject(sb.toString());
          // Unlike fetchFeed, the failure flag is stored and the widget is still redrawn by the
          // post below, and no notice is handled here.
          if (!o.optBoolean("ok", false)) { sp.edit().putBoolean("auth_fail", true).apply(); }
          else {
            android.content.SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("auth_fail", false);
            ed.putString("list", o.optJSONArray("list") != null ? o.getJSONArray("list").toString() : "[]");
            ed.putString("yList", o.optJSONArray("yList") != null ? o.getJSONArray("yList").toString() : "[]");
            ed.putString("adminPhone", o.optString("adminPhone", ""));
            ed.putString("officePhone", o.optString("officePhone", ""));
            ed.putString("contacts", o.optJSONArray("contacts") != null ? o.getJSONArray("contacts").toString() : "[]");
            ed.apply();
          }
          main.post(new Runnable() { public void run() { CommuterWidget.updateAll(ctx); } });
        } catch (Exception e) {
          // 네트워크 실패 시 위젯은 캐시 유지
        } finally {
          if (c != null) c.disconnect();
        }
      }
    }).start();
  }

  /**
   * Runs on a worker thread started by maybeFetch; a non-200 reply or an exception leaves the
   * cached widget data untouched and skips the redraw.
   */
  private void fetchFeed(android.content.SharedPreferences sp, int crew, String token) {
    // 오프라인 pending 먼저 업로드 — 실패하면 서버 feed로 덮어쓰지 않도록 이 주기엔 건너뛴다
    if (!WidgetSync.flush(getApplicationContext())) {
      h.post(new Runnable() { public void run() { CommuterWidget.updateAll(getApplicationContext()); } });
      return;
    }
    java.net.HttpURLConnection c = null;
    try {
      String urlStr = FEED_URL + "?crew=" + crew + "&token=" + Uri.encode(token);
      c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Accept", "application/json");
      if (c.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return;
      StringBuilder sb = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      String line; while ((line = br.readLine()) != null) sb.append(line);
      br.close();

      JSONObject o = new JSONObject(sb.toString());
      if (!o.optBoolean("ok", false)) {
        sp.edit().putBoolean("auth_fail", true).apply();
        // 인증이 끊긴 상태도 위젯에 바로 반영
        h.post(new Runnable() { public void run() { CommuterWidget.updateAll(getApplicationContext()); } });
        return;
      }
      android.content.SharedPreferences.Editor ed = sp.edit();
      ed.putBoolean("auth_fail", false);
      // Missing arrays are stored as "[]" so the widget always reads a parseable JSON array.
      ed.putString("list", o.optJSONArray("list") != null ? o.getJSONArray("list").toString() : "[]");
      ed.putString("yList", o.optJSONArray("yList") != null ? o.getJSONArray("yList").toString() : "[]");
      ed.putString("adminPhone", o.optString("adminPhone", ""));
      ed.putString("officePhone", o.optString("officePhone", ""));
      ed.putString("contacts", o.optJSONArray("contacts") != null ? o.getJSONArray("contacts").toString() : "[]");
      ed.apply();

      // 관리자 공지/긴급 — ok 응답이 운반. 새 건일 때만 팝업/알림
      handleNotice(sp, o.optJSONObject("notice"));

      h.post(new Runnable() { public void run() { CommuterWidget.updateAll(getApplicationContext()); } });
    } catch (Exception e) {
      // 네트워크 실패 시 위젯은 캐시 유지
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /**
   * A notice without an id or with id 0 or below is ignored; level "긴급" takes the urgent path and
   * any other value, including a missing one, becomes an ordinary notice.
   */
  private void handleNotice(android.content.SharedPreferences sp, JSONObject n) {
    if (n == null) return;
    int id = n.optInt("id", 0);
    if (id <= 0) return;
    String level = n.optString("level", "공지");
    String title = n.optString("title", "");
    String body = n.optString("body", "");
    ensureNoticeChannel();
    if ("긴급".equals(level)) {
      // Urgent and ordinary notices remember their last shown id under separate keys, so each id
      // pops up at most once per path even though every poll returns it again.
      if (sp.getInt("notice_pop_id", 0) == id) return; // 이미 한 번 띄운 긴급
      sp.edit().putInt("notice_pop_id", id).apply();
      // 긴급 = 풀스크린 알림 + 팝업 액티비티 직접 기동
      Intent popup = new Intent(this, NoticePopupActivity.class);
      popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      popup.putExtra("noticeId", id); popup.putExtra("title", title); popup.putExtra("body", body);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      // The request code follows the id, e.g. id 1234 gives 4834; the notification id stays 4600,
      // so a newer urgent notice replaces the previous one in the shade.
      PendingIntent full = PendingIntent.getActivity(this, 4600 + (id % 1000), popup, flags);
      Notification note = new NotificationCompat.Builder(this, NOTICE_CH)
          .setSmallIcon(R.drawable.ic_launcher_foreground)
          .setContentTitle("🚨 긴급: " + title)
          .setContentText(body)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setCategory(NotificationCompat.CATEGORY_ALARM)
          .setFullScreenIntent(full, true)
          .setAutoCancel(true)
          .build();
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4600, note);
      // If the system refuses an activity start from the background, the full-screen notification
      // posted just above still reaches the user.
      try { startActivity(popup); } catch (Exception e) { /* 백그라운드 기동 거부 시 풀스크린 알림으로 대체 */ }
    } else {
      if (sp.getInt("notice_notif_id", 0) == id) return; // 이미 띄운 공지
      sp.edit().putInt("notice_notif_id", id).apply();
      Intent mi = new Intent(this, MainActivity.class);
      mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      // Request codes start at 4601 here, e.g. id 1234 gives 4835, and notification id 4602 keeps
      // only the latest ordinary notice visible.
      PendingIntent contentPi = PendingIntent.getActivity(this, 4601 + (id % 1000), mi, flags);
      Notification note = new NotificationCompat.Builder(this, NOTICE_CH)
          .setSmallIcon(R.drawable.ic_launcher_foreground)
          .setContentTitle("📢 공지: " + title)
          .setContentText(body)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setContentIntent(contentPi)
          .setAutoCancel(true)
          .build();
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4602, note);
    }
  }

  private void ensureNoticeChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Created only when absent, so the high importance set here is applied once and later calls
    // leave the existing channel untouched.
    if (nm.getNotificationChannel(NOTICE_CH) == null) {
      NotificationChannel ch = new NotificationChannel(NOTICE_CH, "관리자 공지/긴급", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("회사 관리자 공지·긴급 팝업");
      nm.createNotificationChannel(ch);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createChannel();
    android.content.IntentFilter f = new android.content.IntentFilter();
    f.addAction(Intent.ACTION_SCREEN_ON);
    f.addAction(Intent.ACTION_SCREEN_OFF);
    f.addAction(Intent.ACTION_USER_PRESENT);
    // Screen on/off broadcasts reach only receivers registered at runtime, which is why this is
    // done here; from TIRAMISU on the receiver is marked not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenRx, f, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(screenRx, f);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification note = new NotificationCompat.Builder(this, CH)
        .setSmallIcon(android.R.drawable.ic_menu_recent_history)
        .setContentTitle("통근알림 시계 실행 중")
        .setContentText("위젯 초 단위 표시 (화면 켜짐 시)")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .build();
    // Android 14+: specialUse 타입 FGS
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // From UPSIDE_DOWN_CAKE on, the foreground type has to be passed explicitly; this call must
      // come soon after the service is started as a foreground service.
      startForeground(NID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(NID, note);
    }
    // The service assumes the screen is on when started, so ticking begins at once without waiting
    // for a broadcast.
    screenOn = true;
    startTicking();
    // Removing any pending beat first keeps repeated start commands from stacking parallel SOS
    // loops; the first poll comes 3 s later, then every 20 s.
    h.removeCallbacks(sosBeat);
    h.postDelayed(sosBeat, 3000);
    // Sticky so the system recreates the service after killing it, which runs onStartCommand again
    // and restarts both loops.
    return START_STICKY;
  }

  /**
   * Reschedules itself regardless of screen state, so SOS polling continues while the clock tick
   * is paused.
   */
  private final Runnable sosBeat = new Runnable() { @Override public void run() { pollSosAsync(); h.postDelayed(this, SOS_POLL_MS); } };

  private void startTicking() {
    if (running) return;
    running = true;
    // The first tick is posted rather than run directly, so it always executes on the main looper.
    h.post(tick);
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm.getNotificationChannel(CH) == null) {
        NotificationChannel c = new NotificationChannel(CH, "통근알림 시계", NotificationManager.IMPORTANCE_MIN);
        c.setShowBadge(false);
        nm.createNotificationChannel(c);
      }
    }
  }

  @Override
  public void onDestroy() {
    h.removeCallbacks(tick);
    h.removeCallbacks(sosBeat);
    // unregisterReceiver throws if the receiver is not registered, so the failure is swallowed to
    // let teardown finish.
    try { unregisterReceiver(screenRx); } catch (Exception e) {}
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
