package com.prinora.busalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

/**
 * 출근/퇴근 카운트다운 '트리거' 전용 서비스.
 * 포그라운드로 올린 뒤 풀스크린 알림과 CountdownActivity 를 띄우고, 잠시 후 스스로 내린다.
 * 실제 타이머 표시는 CountdownActivity 가 맡는다.
 */
public class CountdownService extends Service {
    /** 카운트다운 알림 채널 ID */
    static final String CH = "bus_countdown";
    /**
     * The foreground notification uses NID and the alert uses NID + 1, so neither replaces the
     * other.
     */
    static final int NID = 4500;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ the channel must exist before startForeground posts its notification.
        createChannel();
        // 포그라운드 서비스로 올림
        startForegroundCompat();

        // A null intent or missing extras fall back to a cd10 countdown that ends now, with empty
        // text.
        String kind = intent != null ? intent.getStringExtra("kind") : null;
        if (kind == null) kind = "cd10";
        long target = intent != null ? intent.getLongExtra("target",
            System.currentTimeMillis()) : System.currentTimeMillis();
        String route = intent != null ? intent.getStringExtra("route") : "";
        if (route == null) route = "";
        String hm = intent != null ? intent.getStringExtra("hm") : "";
        if (hm == null) hm = "";
        String shift = intent != null ? intent.getStringExtra("shift") : ""; // 출근/퇴근
        if (shift == null) shift = "";

        boolean cd10 = "cd10".equals(kind);
        int mins = 0;
        // Any kind other than "cd10" reads its minutes after the first two characters. "cd3" gives
        // 3, and an unreadable value gives 1. The activity later clamps this into 1..5.
        if (!cd10) {
            // "cd10" 이 아니면 앞 두 글자 뒤의 숫자가 분 수 (읽지 못하면 1분)
            try { mins = Integer.parseInt(kind.substring(2)); } catch (Exception e) { mins = 1; }
        }

        // 실제 카운트다운 창(풀스크린) 띄우기. 알림 + 직접 실행 둘 다.
        Intent act = new Intent(this, CountdownActivity.class);
        act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.putExtra("mode", cd10 ? "count10" : "minute");
        act.putExtra("mins", mins);
        act.putExtra("target", target);
        act.putExtra("route", route);
        act.putExtra("hm", hm);
        act.putExtra("shift", shift);
        // Request codes differ by mode and minute count. FLAG_UPDATE_CURRENT refreshes the extras
        // when the same code repeats.
        PendingIntent fsPi = PendingIntent.getActivity(this, cd10 ? NID + 10 : NID + mins, act,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        String title = cd10 ? "🚍 곧 출발 (10초 전)" : "🚍 출발 " + mins + "분 전";
        String body = (route.isEmpty() ? "" : route + " · ") + (hm.isEmpty() ? "" : hm + " 출발");

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fsPi, true) // 풀스크린 인텐트로 창 띄우기
            .setAutoCancel(true)
            .setOngoing(false)
            .setTimeoutAfter(15000); // 15초 후 알림 소거 (창은 스스로 닫힘)

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NID + 1, nb.build());

        // 액티비티도 직접 띄움. 실패하면 위 풀스크린 알림에 맡긴다.
        try { startActivity(act); } catch (Exception ignore) {}

        // 잠시 후 포그라운드 서비스를 내림 (카운트다운은 Activity 가 끝까지 책임)
        handler.postDelayed(this::done, cd10 ? 12000 : 4000);
        // The service is not restarted if killed. It ends through done, posted above, after 12 s
        // for cd10 and 4 s otherwise.
        return START_NOT_STICKY;
    }

    private void done() {
        // This removes the low-priority foreground notification. The alert posted under NID + 1
        // stays until it times out or is tapped.
        try { stopForeground(true); } catch (Exception ignore) {}
        stopSelf();
    }

    /** 낮은 우선순위 알림으로 포그라운드 서비스 시작. */
    private void startForegroundCompat() {
        Notification n = new NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("출발 카운트다운")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the type passed must be one the manifest declares for this service.
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NID, n);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // High importance is needed for heads-up display and full-screen intents. Creating an
            // existing channel again does not reset its importance.
            NotificationChannel ch = new NotificationChannel(CH, "출발 카운트다운",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("출발 5~1분 전 틱 · 10초 전 카운트다운");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }
}
