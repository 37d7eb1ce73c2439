/*
 * Runs as a foreground location watcher that reports a single "moved" event to a server.
 * onStartCommand reads the crew id and token from the commuter_widget preferences, posts a minimal
 * notification, and registers this service as listener for whichever of the GPS and network
 * providers are enabled. onLocationChanged keeps the first fix as the anchor; once a later fix
 * lies at least THRESHOLD_M metres from it, it sets reported, fires report on a background thread
 * and stops the service. A main-looper Runnable stops the service after MAX_MS if no move is seen,
 * and onDestroy unregisters the listener and cancels that timer.
 */
package com.prinora.busalarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 이동 감지 서비스(자동 확인).
 *  - 첫 위치 fix를 기준(anchor)으로 삼고, 그 지점에서 100m 이상 이동하면 서버에 한 번 보고한 뒤 종료.
 *  - 이동이 없어도 최대 45분 후 자동 종료.
 */
public class MoveWatchService extends Service implements LocationListener {

  static final String CH = "movewatch";
  static final int NOTI_ID = 4801;

  static final String BASE = "https://api.example/move_report.php";
  /**
   * Compared against Location.distanceTo, which returns metres: with a later fix 80 m from the
   * anchor nothing happens, while at 120 m the report fires.
   */
  static final int THRESHOLD_M = 100;        // 기준점에서 이 거리(m) 이상 이동하면 보고
  /**
   * Minimum time between updates in milliseconds; the minimum distance passed alongside it is 0,
   * so updates are not filtered by distance.
   */
  static final long MIN_INTERVAL = 30_000L;  // 위치 갱신 최소 간격
  /**
   * 45 × 60 × 1000 = 2,700,000 ms, used as the delay of the stopper Runnable.
   */
  static final long MAX_MS = 45L * 60L * 1000L; // 최대 실행 시간 45분

  private LocationManager lm;
  private Handler handler;
  private Runnable stopper;
  /**
   * Both providers feed this same listener, so the anchor is whichever fix arrives first, GPS or
   * network; a later onStartCommand on the same instance does not reset it.
   */
  private Location anchor = null;            // 첫 위치 fix = 이동 판정 기준
  /**
   * Also makes fixes that arrive after the report, but before the listener is removed, return at
   * once.
   */
  private boolean reported = false;          // 보고는 한 번만

  private String crew = "0";
  private String token = "";
  /**
   * 0 means no dispatch; report then leaves dispatch_id out of the request.
   */
  private int dispatchId = 0;

  @Override
  public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A STOP action ends the service without reading preferences or touching location.
    if (intent != null && "STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }

    SharedPreferences prefs = getSharedPreferences("commuter_widget", MODE_PRIVATE);
    crew = String.valueOf(prefs.getInt("crewId", 0));
    token = prefs.getString("token", "");
    // A sticky restart delivers a null intent, which yields dispatchId 0.
    dispatchId = (intent != null) ? intent.getIntExtra("dispatchId", 0) : 0;

    // Posted before any check, so the service is already in the foreground on every path,
    // including those that stop right after.
    startFg();

    try {
      lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (!hasPerm() || lm == null) {
        stopSelf();
        return START_NOT_STICKY;
      }
      // Records whether at least one provider was registered; with both disabled there is nothing
      // to wait for.
      boolean any = false;
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL, 0, this);
        any = true;
      }
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_INTERVAL, 0, this);
        any = true;
      }
      if (!any) {
        stopSelf();
        return START_NOT_STICKY;
      }
      // Runs after the providers are registered; stopping here still unregisters them because
      // onDestroy calls removeUpdates.
      if (crew.equals("0") || token.isEmpty()) {
        // 로그인 정보가 없으면 보고할 수 없으므로 종료
        stopSelf();
        return START_NOT_STICKY;
      }

    } catch (SecurityException e) {
      // 위치 권한 거절 → 종료
      stopSelf();
      return START_NOT_STICKY;
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // 최대 실행 시간이 지나면 자동 종료
    if (handler != null) handler.removeCallbacks(stopper); // 다시 시작되면 이전 종료 예약은 취소
    handler = new Handler(Looper.getMainLooper());
    stopper = new Runnable() { public void run() { stopSelf(); } };
    // Armed only when every check above has passed.
    handler.postDelayed(stopper, MAX_MS);

    return START_STICKY;
  }

  private boolean hasPerm() {
    // Either fine or coarse location permission is enough to proceed.
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onLocationChanged(Location loc) {
    if (reported || loc == null) return;
    if (anchor == null) {
      anchor = loc;
      return;
    }
    if (anchor.distanceTo(loc) >= THRESHOLD_M) {
      reported = true;
      report();
      // stopSelf does not wait for the request thread started by report.
      stopSelf();
    }
  }

  /** 서버에 이동 보고 (별도 스레드) */
  private void report() {
    // Copies the fields into final locals so the thread sends the values current at report time.
    final String c = crew;
    final String t = token;
    final int did = dispatchId;
    new Thread(new Runnable() {
      public void run() {
        HttpURLConnection conn = null;
        try {
          // Crew and token are percent-encoded; dispatch_id is appended only when did > 0, so did
          // = 0 sends just crew, token and moved=1.
          String url = BASE + "?crew=" + Uri.encode(c)
              + "&token=" + Uri.encode(t)
              + "&moved=1"
              + (did > 0 ? "&dispatch_id=" + did : "");
          conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setConnectTimeout(8000);
          conn.setReadTimeout(8000);
          // Opening the input stream sends the GET and waits for the reply; the body is not read,
          // and any failure, including an 8 s timeout, is dropped without retry.
          conn.getInputStream().close();
        } catch (Exception ignored) {
        } finally {
          if (conn != null) conn.disconnect();
        }
      }
    }).start();
  }

  private void startFg() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; on older releases the builder's PRIORITY_MIN
    // applies instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
      NotificationChannel ch = new NotificationChannel(CH, "이동 감지", NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Notification n = new NotificationCompat.Builder(this, CH)
        .setContentTitle("🅿 이동 확인 중")
        .setContentText("주차장 이동을 감지하면 자동으로 확인됩니다")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
    // The location foreground type is passed from API 29 on; if that call throws, the untyped
    // overload is tried.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTI_ID, n);
      }
    } catch (Exception e) { startForeground(NOTI_ID, n); }
  }

  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onDestroy() {
    // Any failure while unregistering is ignored so the timer is still cancelled below.
    try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
    if (handler != null && stopper != null) handler.removeCallbacks(stopper);
    super.onDestroy();
  }
}
