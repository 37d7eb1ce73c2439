/*
 * Runs a location-type foreground service that streams fixes from the platform LocationManager
 * into AlarmPlugin.emitLocation while the app is in the background. Each start first posts the
 * foreground notification, then checks location permission and provider availability, and stops
 * itself if either check fails. On success it registers GPS and/or network updates, holds a
 * partial wake lock and sets the static running flag. onDestroy, reached through a "STOP" intent
 * or stopSelf, clears the flag, removes the updates and releases the lock.
 */
package com.prinora.busalarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * GuardService — 운전 지키미용 백그라운드 GPS 포그라운드 서비스.
 *
 * 앱이 백그라운드/잠금 상태일 때도 위치 스트림을 받아 AlarmPlugin.emitLocation()으로 전달.
 *
 * GPS 소스: LocationManager(네이티브).
 *
 * 수명:
 *   - START_STICKY로 재시작.
 *   - onStartCommand에서 startForeground() 후 권한/프로바이더를 검사,
 *     사용 불가(권한거부/위치OFF)면 stopSelf().
 *   - "STOP" 액션으로 종료.
 */
public class GuardService extends Service implements LocationListener {

    /**
     * This channel id is shared by the channel created in startFg and by the notification builder.
     */
    static final String CH = "guardgps";
    static final int NOTI_ID = 4901;

    /** 현재 실행 중 여부 */
    static boolean running = false;

    /**
     * The manager is kept so that onDestroy can unregister this listener from it.
     */
    private LocationManager lm;
    private PowerManager.WakeLock wl;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after an explicit stop.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 1) foreground 보장 (권한 없어도 startForeground는 완료 필요)
        startFg();
        // startForeground has already run, because a service launched with startForegroundService
        // must call it promptly even if it then stops.
        try {
            // 2) LocationManager — 권한 없으면 SecurityException → 아래서 처리
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!hasPerm()) { stopSelf(); return START_NOT_STICKY; }
            if (lm == null) { stopSelf(); return START_NOT_STICKY; }
            // 3) 프로바이더 가용성 확인 후 등록 (GPS, Network)
            boolean ok = false;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS at 1000 ms and network at 2000 ms, both with a 0 m minimum distance, feed
                // this same listener, so fixes from both providers arrive interleaved.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this);
                ok = true;
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0f, this);
                ok = true;
            }
            // If neither provider is enabled, for example with location switched off, the service
            // stops rather than idling in the foreground.
            if (!ok) { stopSelf(); return START_NOT_STICKY; }
        } catch (SecurityException e) {
            // 권한이 뒤늦게 거부된 경우 등 — 서비스 유지 의미 없음
            stopSelf(); return START_NOT_STICKY;
        } catch (Exception e) {
            stopSelf(); return START_NOT_STICKY;
        }
        // 4) WakeLock — 화면 꺼진 뒤에도 CPU/위치 수신 유지
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // Reference counting is off, so repeated acquire calls do not stack and the single
                // release in onDestroy frees the lock.
                if (wl == null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "busalarm:guard"); // 재시작 시 같은 락 연장
                wl.setReferenceCounted(false);
                // The timeout is 3 × 60 × 60 × 1000 = 10,800,000 ms, and each start calls acquire
                // again with the full timeout.
                wl.acquire(3 * 60 * 60 * 1000L); // 최대 3시간 (onDestroy에서도 해제)
            }
        } catch (Exception ignored) {}
        // running becomes true only here, after updates are registered, so no failure path sets
        // it.
        running = true;
        return START_STICKY;
    }

    private boolean hasPerm() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        // Missing speed, bearing or accuracy are sent as -1, so the receiver can tell an absent
        // value from a real 0.
        AlarmPlugin.emitLocation(
            loc.getLatitude(),
            loc.getLongitude(),
            loc.hasSpeed()    ? loc.getSpeed()    : -1,
            loc.hasBearing()  ? loc.getBearing()  : -1,
            loc.hasAccuracy() ? loc.getAccuracy() : -1,
            loc.getTime()
        );
    }

    // 프로바이더 상태 변화 — 별도 처리 없음 (등록/해제는 onStartCommand에서 일원화).
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int i, Bundle b) {}

    private void startFg() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android 8.0+, and creating an existing channel again on each
        // start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                CH, "운전 지키미", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH)
            .setContentTitle("🚌 운전 지키미 작동 중")
            .setContentText("백그라운드에서도 속도·단속·보호구역을 안내합니다")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the location service type is passed, and if that call throws,
                // the catch retries without a type.
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTI_ID, n);
            }
        } catch (Exception e) {
            // 예외 시 타입 없이 재시도
            startForeground(NOTI_ID, n);
        }
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // The flag is cleared first, and each cleanup step has its own try, so a failure in
        // removing updates still lets the wake lock be released.
        running = false;
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
