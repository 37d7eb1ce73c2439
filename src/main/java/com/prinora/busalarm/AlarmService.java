package com.prinora.busalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// 강제 알람 포그라운드 서비스.
// 푸시 도착 → 풀스크린 Activity(전체 화면) + 벨소리 + 진동 (방해금지 우회 채널)
// 즉시 알람이 아니라 단계적으로 진행:
//   1) 예고음 10초(안내) → 2) 조용한 진동+소리 도입부 10초 → 3) 본알람(기존 세기)
//
// level: 기본은 저장된 사용자 설정(alarm_level). 푸시 data.level 로 덮어쓸 수 있음(예: FCM 테스트용 '초강력').
public class AlarmService extends Service {
    static final String CH = "bus_alarm";
    static final int NOTIF_ID = 4400;
    static final long AUTO_STOP_MS = 120_000; // 본알람 기본 홀드(holdMs 없을 때)
    static final String CHECK_URL = "https://busalarm.example/alarm_check.php";
    static final long VERIFY_FALLBACK_MS = 6_000; // 서버 확인 응답 대기 한도, 넘으면 그냥 울림

    // ── 단계 타이밍 ──
    // 푸시 도착 → 10초(예고·작은 차임+진동) → 10초(도입부·조용한 소리+진동) → 본알람
    // 도입부(조용한 알림)에서 10초 내 응답 없으면 본알람으로 이행(강제화)
    static final long PRENOTICE_MS = 10_000; // 예고(작은 차임 + 작은 진동 1회)
    static final long INTRO_MS = 10_000; // 도입부(조용한 차임+진동 2회)

    private MediaPlayer player;
    private Vibrator vibrator;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoStop = this::stopAlarm;
    private final Runnable toIntro = this::startIntroPhase; // 예고 10초가 지나 도입부로
    private final Runnable escalate = this::escalateToMain; // 도입부 10초 응답 없으면 본알람으로
    private final Runnable introReplay = this::playIntroChime; // 도입부 차임 재생(2회)

    private boolean introPhase = false; // 도입부(조용한 알림) 진행 중 — 응답 시 즉시 해제용
    private boolean loudPhase = false; // 본알람(세게) 진행 중 — 응답 시 진동/벨 차단용
    private boolean ringing = false; // fireAlarm 부터 stopAlarm 까지 — 다른 건 무발송 때 유지용

    private int introChimes = 0; // 도입부에서 차임 재생 횟수

    private String curTitle = "", curBody = "", curKind = "login";
    private int curId = 0, curDispatchId = 0;
    private String pnTitle = ""; // 본알람 풀스크린에 실어 보낼 푸시 문구(안정화용)
    private long holdMs = 0; // 본알람 홀드(푸시 holdMs, 0이면 AUTO_STOP_MS)
    // ── 진동 예인 ──
    private long vibeLeadMs = 0; // 소리 없이 진동만 먼저 울리는 선행시간(푸시 vibeLeadMs, >0이면 적용)
    private String levelOverride = null; // 푸시 data.level 가 있으면 그걸로, 없으면 null → 사용자 설정
    private String curLat, curLng, curGoal, curPhone; // 당겨오기 버튼용(풀스크린 Activity로 전달) — curPhone: 밀어오기 전화번호
    private boolean curSos; // 강제알림 SOS 여부

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP comes from the notification action and never reaches the server check.
        if (intent != null && "STOP".equals(intent.getAction())) {
            // 알람 끔 → 그 신청건(dispatch)의 재알람 시리즈도 취소
            int stopDid = intent.getIntExtra("dispatchId", 0);
            String stopKind = intent.getStringExtra("kind");
            if (stopDid > 0) {
                try {
                    ConfirmActivity.cancelSeries(getApplicationContext(), stopDid, stopKind != null ? stopKind : "login");
                } catch (Exception ignored) {
                }
            }
            stopAlarm();
            return START_NOT_STICKY;
        }
        // With START_STICKY the system may restart the service with a null intent; every field
        // then falls back to its default, dispatchId is 0, and the alarm fires at once without a
        // server check.
        String title = (intent != null && intent.getStringExtra("title") != null) ? intent.getStringExtra("title") : "배차 알림";
        String body = (intent != null && intent.getStringExtra("body") != null) ? intent.getStringExtra("body") : "";
        final int id = (intent != null) ? intent.getIntExtra("id", 0) : 0;
        final int dispatchId = (intent != null) ? intent.getIntExtra("dispatchId", 0) : 0;
        final String kind = (intent != null && intent.getStringExtra("kind") != null) ? intent.getStringExtra("kind") : "login";
        // 푸시가 level 을 실어 보내면(예: FCM 테스트) 그 값 우선, 없으면 사용자 저장 설정(alarmLevel)
        levelOverride = (intent != null) ? intent.getStringExtra("level") : null;
        // 당겨오기 버튼용 위치/목표 (풀스크린 Activity로 전달)
        curLat = (intent != null) ? intent.getStringExtra("lat") : null;
        curLng = (intent != null) ? intent.getStringExtra("lng") : null;
        curGoal = (intent != null) ? intent.getStringExtra("goalName") : null;
        curSos = (intent != null) && intent.getBooleanExtra("sos", false);
        holdMs = (intent != null) ? intent.getLongExtra("holdMs", 0) : 0;
        curPhone = (intent != null) ? intent.getStringExtra("phone") : null;
        // 진동 예인(소리 0, 진동만 먼저 울림) 선행시간
        vibeLeadMs = (intent != null) ? intent.getLongExtra("vibeLeadMs", 0) : 0;
        createChannel();
        // ★ 즉시 울리지 말고 서버에서 '지금 알람 내야 하나' 먼저 확인.
        //   응답 보류 대비 6초 안전폴백 → 그 안에 답 없으면 그냥 울림(알람 묵살 방지).
        startForegroundCompat(buildCheckingNotification());
        // Test pushes and pushes without a dispatch id skip the check and ring at once.
        if (dispatchId > 0 && !"test".equals(kind)) {
            final AtomicBoolean decided = new AtomicBoolean(false);
            // Both the fallback timer and the server answer run this pair, so the compareAndSet
            // lets only the first of them act; a late answer after the fallback has fired changes
            // nothing.
            final Runnable fire = new Runnable() { public void run() { if (decided.compareAndSet(false, true)) fireAlarm(title, body, id, dispatchId, kind); } };
            final Runnable skip = new Runnable() { public void run() {
                if (decided.compareAndSet(false, true)) {
                    try { ConfirmActivity.cancelSeries(getApplicationContext(), dispatchId, kind); } catch (Exception ignored) {}
                    // 다른 신청건 알람이 울리는 중이면 그 알람과 상태바를 그대로 되돌림
                    if (ringing && (dispatchId != curDispatchId || !kind.equals(curKind)))
                        startForegroundCompat(buildNotification(curTitle, curBody, curId, curDispatchId, curKind));
                    else stopAlarm();
                }
            } };
            // Connect and read timeouts are 4000 ms each, so a slow server can take up to 8000 ms
            // and this 6000 ms fallback may fire before the answer arrives.
            handler.postDelayed(fire, VERIFY_FALLBACK_MS); // 네트워크 보류 대비 안전폴백(울림)
            new Thread(new Runnable() { public void run() {
                final boolean should = serverSaysFire(getApplicationContext(), dispatchId, kind); // true=울림, false=무발송
                handler.post(new Runnable() { public void run() {
                    handler.removeCallbacks(fire); // 답이 왔으니 폴백 취소
                    (should ? fire : skip).run();
                } });
            } }).start();
            return START_STICKY;
        }
        fireAlarm(title, body, id, dispatchId, kind); // test 발송이나 dispatch 없는 경우는 즉시
        return START_STICKY;
    }

    // 알람 시작(화면 띄움 + 도입부/본알람 예약). 서버 확인 후 또는 안전폴백에서 호출.
    private void fireAlarm(String title, String body, int id, int dispatchId, String kind) {
        // 이 신청건이 본알람(loudPhase) 단계 중이면 도입부를 건너뛰고 곧장 본알람(세게).
        // intent 의 dispatchId 가 현재 본알람 중인 건과 같을 때만 — 다른 신청건 도착은 도입부부터.
        boolean fastEscalate = loudPhase && dispatchId > 0 && dispatchId == curDispatchId
                && kind != null && kind.equals(curKind);
        long hold = holdMs > 0 ? holdMs : AUTO_STOP_MS; // 푸시가 정한 홀드, 없으면 기본 2분
        ringing = true;
        curTitle = title != null ? title : "";
        curBody = body != null ? body : "";
        curId = id;
        curDispatchId = dispatchId;
        curKind = kind != null ? kind : "login";
        pnTitle = curTitle; // 본알람 문구를 푸시 title 그대로(카카오 등 위치알림 문구 보존)
        startForegroundCompat(buildNotification(title, body, id, dispatchId, kind));
        // 이전 예약 모두 취소
        handler.removeCallbacks(toIntro);
        handler.removeCallbacks(escalate);
        handler.removeCallbacks(introReplay);
        // loudPhase stays true, and autoStop is rescheduled for a full hold from this moment.
        if (fastEscalate) { // 같은 신청건이 본알람 중 다시 도착 → 즉시 본알람(세게)
            releaseSoundVibrate();
            startSound();
            startVibrate();
            handler.removeCallbacks(autoStop);
            handler.postDelayed(autoStop, hold);
            return;
        }
        // startSound and the chime methods create a new MediaPlayer, so any previous player and
        // vibration must be released first or they would keep playing.
        releaseSoundVibrate();
        introPhase = false;
        loudPhase = false;
        // 알람방식 '조용' → 예고/도입부 모두 건너뛰고 바로 조용한 소리 + 짧은 진동
        if ("조용".equals(alarmLevel())) {
            startSound();
            startVibrate();
            handler.removeCallbacks(autoStop);
            handler.postDelayed(autoStop, hold);
            return;
        }
        // ★ 진동 예인: 소리 없이 진동만 먼저 울린 뒤 → 도입부/본알람으로 넘어감.
        //   벨소리는 예인 동안 안 울림(무음). 사용자가 진동을 느끼고 미리 일어나도록 하는 단계.
        if (vibeLeadMs > 0) {
            showFullScreen(pnTitle, "🔇 진동 알림 · 곧 소리로 알려드립니다 · [해제]로 끄기");
            startVibrateLeadNoSound(); // waveform [0,700,500] 반복, 소리 없음
            handler.postDelayed(toIntro, vibeLeadMs); // 예인 끝나면 도입부로
            handler.removeCallbacks(autoStop);
            // For example, vibeLeadMs 5000 with the default hold gives 5000 + 10000 + 120000 =
            // 135000 ms before autoStop.
            handler.postDelayed(autoStop, vibeLeadMs + INTRO_MS + hold); // 예인+도입부+홀드
            return;
        }
        startPrenotice(); // 예고(작은 차임, 작은 진동)
        handler.postDelayed(toIntro, PRENOTICE_MS); // 10초 후 도입부(조용한 진동+소리)
        handler.removeCallbacks(autoStop);
        // autoStop covers every phase; with the defaults it is 10000 + 10000 + 120000 = 140000 ms
        // after the push.
        handler.postDelayed(autoStop, PRENOTICE_MS + INTRO_MS + hold); // 예고+도입부+홀드
    }

    // ── 예고(10초): 아주 작은 차임 1회 + 작은 진동 1회 ──
    private void startPrenotice() {
        showFullScreen(pnTitle, "⏰ 10초 후 알람이 울립니다 · 지금 [해제]를 누르면 바로 끕니다");
        playChime(0.12f); // 아주 낮은 그 소리 1회(주의 끌기 한 번)
        vibrateShort(new long[] { 0, 200 }); // 작은 진동 한 번
    }

    // ── 도입부(10초): 조용한 진동 + 그 소리 차임 ──
    private void startIntroPhase() {
        introPhase = true;
        introChimes = 0;
        showFullScreen(pnTitle, "🔔 조용한 도입부 · 곧 큰 소리가 납니다 · [해제]로 끄기");
        playIntroChime(); // 그 소리 2회 재생 시작
        vibrateShort(new long[] { 0, 220, 280, 220 }); // 조용한 진동 두 번
        handler.postDelayed(escalate, INTRO_MS);
    }

    // 짧은 진동 1회/2회(파형 1회 재생). 진동기 없으면 생략.
    private void vibrateShort(long[] pat) {
        // Kept in the field so that releaseSoundVibrate can cancel this vibration at the next
        // phase change.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createWaveform(pat, -1));
        else
            vibrator.vibrate(pat, -1);
    }

    // 진동 예인용 진동 — waveform [0,700,500] 을 계속 반복(예인 중엔 소리 없음).
    private void startVibrateLeadNoSound() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        // Values are in milliseconds: start at once, vibrate 700, pause 500; repeat index 0 loops
        // the whole pattern until it is cancelled.
        long[] pat = new long[] { 0, 700, 500 }; // 700 진동, 500 쉼. 0 = 반복 시작 인덱스
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createWaveform(pat, 0));
        else
            vibrator.vibrate(pat, 0);
    }

    // WAV(alarm_soft) 1회 재생. volume 0~1.
    private void playChime(float volume) {
        try {
            if (player != null) {
                try {
                    player.release();
                } catch (Exception ignored) {
                }
                player = null;
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            android.content.res.AssetFileDescriptor afd = getResources()
                    .openRawResourceFd(R.raw.alarm_soft);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player keeps its own reference, so the descriptor can be closed once
            // setDataSource returns.
            afd.close();
            // This volume is relative to the alarm stream level, so 0.12 is 12% of whatever that
            // stream is set to.
            player.setVolume(volume, volume);
            player.setLooping(false);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    // 풀스크린 Activity 재표시(텍스트만 갱신)
    private void showFullScreen(String title, String body) {
        try {
            startActivity(fullScreenIntent(title, body, curId, curDispatchId, curKind));
        } catch (Exception ignored) {
        }
    }

    // 도입부 그 소리 재생(조용히 2회). 1회 재생이 끝나면 다시 호출돼 2회째를 재생.
    private void playIntroChime() {
        // A replay posted from the completion listener can still run after escalation or stop;
        // this flag makes it do nothing then.
        if (!introPhase)
            return;
        try {
            if (player != null) {
                try {
                    player.release();
                } catch (Exception ignored) {
                }
                player = null;
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            android.content.res.AssetFileDescriptor afd = getResources()
                    .openRawResourceFd(R.raw.alarm_soft);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // 도입부는 **그 소리 2회만**(조용). 반복 루프 아님.
            player.setVolume(0.25f, 0.25f);
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    introChimes++;
                    // introChimes is reset in startIntroPhase, so the chime plays exactly twice
                    // per intro phase, 500 ms apart.
                    if (introPhase && introChimes < 2) // 1회째 끝 → 0.5초 뒤 2회째 재생
                        handler.postDelayed(introReplay, 500);
                    // 2회 끝나면 다음 차임 없음(무음). 10초 후 본알람이 도입부를 자름(escalate).
                }
            });
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    // ── 본알람(10초 후): 선택한 세기로 돌입 ──
    private void escalateToMain() {
        // The flags are switched before the release, so a completion callback from the old player
        // cannot queue another chime.
        introPhase = false; // 도입부 종료 → 이 시점부터 본알람
        loudPhase = true; // 본알람(세게) 돌입
        handler.removeCallbacks(introReplay); // 차임 루프 중단
        releaseSoundVibrate(); // 그 소리/도입부 진동 정리
        startForegroundCompat(buildNotification(curTitle, curBody, curId, curDispatchId, curKind)); // 상태바도 본알람으로
        showFullScreen(curTitle, curBody); // 풀스크린도 **푸시 원본 문구 그대로**로 갱신 — 카카오 등 푸시 문구가 다른 문구에 덮이지 않게
        startSound(); // 선택한 세기로 본음 루프
        startVibrate(); // 본 세기 패턴
        // autoStop 은 여기서 다시 예약하지 않음 — fireAlarm 에서 잡은 예약 그대로
    }

    private void startForegroundCompat(Notification notif) {
        // From API 29 the three-argument form declares the media playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTIF_ID, notif);
    }

    // ── 서버에 '이 신청건을 지금 울려야 하나' 확인 (blocking — 반드시 백그라운드 스레드에서 호출) ──
    // true = 울림, false = 무발송. 네트워크/파싱 오류는 그냥 울림(묵살 방지).
    private static boolean serverSaysFire(Context ctx, int dispatchId, String kind) {
        SharedPreferences prefs = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        int crewId = prefs.getInt("crewId", 0);
        String token = prefs.getString("token", "");
        // Without a stored crew id or token there is nothing to ask, so the alarm rings.
        if (crewId <= 0 || token.isEmpty())
            return true; // 로그인 정보 없음 → 울림(안전 동작)
        java.net.HttpURLConnection conn = null;
        try {
            // Only the token and kind are URL-encoded; crew and dispatch_id are integers.
            java.net.URL url = new java.net.URL(CHECK_URL + "?crew=" + crewId
                    + "&token=" + Uri.encode(token) + "&dispatch_id=" + dispatchId
                    + "&kind=" + Uri.encode(kind == null ? "" : kind));
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK)
                return true; // 서버 오류 → 안전상 울림
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONObject j = new JSONObject(sb.toString());
            if (!j.optBoolean("ok", false))
                return true; // 모호 → 안전상 울림
            // A reply with ok true but no fire field still rings.
            return j.optBoolean("fire", true);
        } catch (Exception e) {
            return true; // 오류 시 안전상 울림(절대 묵살 안 함)
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // '확인 중…' 임시 저우선순위 상태바(서버 응답 전 잠깐). ForegroundService 는 빨리 알림을 올려야 함.
    private Notification buildCheckingNotification() {
        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("배차 확인 중…")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private Intent fullScreenIntent(String title, String body, int id, int dispatchId, String kind) {
        Intent full = new Intent(this, FullScreenAlarmActivity.class);
        full.putExtra("id", id);
        full.putExtra("dispatchId", dispatchId);
        full.putExtra("kind", kind);
        full.putExtra("title", title);
        full.putExtra("body", body);
        // 당겨오기 정보 전달
        full.putExtra("lat", curLat);
        full.putExtra("lng", curLng);
        full.putExtra("goalName", curGoal);
        full.putExtra("sos", curSos);
        full.putExtra("phone", curPhone);
        // Starting an activity from a Service needs NEW_TASK; CLEAR_TOP lets each phase change
        // reach the existing alarm screen with new text instead of stacking screens.
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return full;
    }

    // 현재 알람 세기: 푸시 data.level(테스트) 우선, 없으면 저장된 사용자 설정. 기본 '강력'.
    private String alarmLevel() {
        // An empty level from the push is ignored, so the stored setting applies.
        if (levelOverride != null && !levelOverride.isEmpty())
            return levelOverride;
        try {
            return getSharedPreferences("commuter_widget", Context.MODE_PRIVATE)
                    .getString("alarm_level", "강력");
        } catch (Exception e) {
            return "강력";
        }
    }

    // 본알람 단계 소리 시작(알람 세기별 음원/음량).
    private void startSound() {
        try {
            String level = alarmLevel();
            boolean isQuiet = "조용".equals(level); // 조용: 그 소리를 알람 채널로 (스트림음량 보정 안 함)
            // 알람감 보장: 알람 스트림 음량 보정(강력 85% / 초강력 max).
            //   조용/잔잔함은 보정 X(사용자 음량 따름).
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null && ("강력".equals(level) || "초강력".equals(level))) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    // For example, a maximum of 7 gives ceil(5.95) = 6 for the strong level and 7
                    // for the strongest.
                    int minOn = "초강력".equals(level) ? max : (int) Math.ceil(max * 0.85); // 강력 85% / 초강력 MAX
                    am.setStreamVolume(AudioManager.STREAM_ALARM, minOn, 0);
                }
            } catch (Exception ignored) {
            }
            // 기본 알람 사운드 → 기본 URI → 시스템 기본 알람 순으로 폴백
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null)
                soundUri = Settings.System.DEFAULT_ALARM_ALERT_URI;

            // The previous player is not released here; every caller runs releaseSoundVibrate
            // first.
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(isQuiet ? AudioAttributes.CONTENT_TYPE_MUSIC
                            : AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if ("초강력".equals(level)) {
                // 초강력 = alarm_super 루프
                android.content.res.AssetFileDescriptor supAfd = getResources().openRawResourceFd(R.raw.alarm_super);
                player.setDataSource(supAfd.getFileDescriptor(), supAfd.getStartOffset(), supAfd.getLength());
                supAfd.close();
            } else if (isQuiet) {
                // 조용: 그 소리 WAV(alarm_soft) 1개를 무한 루프
                android.content.res.AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm_soft);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, soundUri);
            }
            float vol = isQuiet ? 0.35f : 1.0f; // ★ '조용'은 진짜로 작게
            player.setVolume(vol, vol);
            // Main alarm sound loops until released by a phase change, STOP, or autoStop.
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    private void startVibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        String level = alarmLevel();
        // The quiet level vibrates once for 250 ms with no repeat; the other levels loop their
        // pattern.
        if ("조용".equals(level)) {
            // 짧게 1회(0.25초)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(250);
            return;
        }
        long[] pattern;
        // Patterns are delay, on, off in milliseconds, repeated from index 0.
        if ("초강력".equals(level))
            pattern = new long[] { 0, 1200, 150 }; // 거의 계속
        else if ("강력".equals(level))
            pattern = new long[] { 0, 900, 300 }; // 길고 촘촘
        else
            pattern = new long[] { 0, 700, 600 }; // 보통(기본)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        else
            vibrator.vibrate(pattern, 0);
    }

    // 소리·진동만 정리(서비스/상태바는 유지) — 단계 전환 시 사용
    private void releaseSoundVibrate() {
        try {
            // stop before release; a failure in either is ignored so that the vibrator is still
            // cancelled below.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void stopAlarm() {
        ringing = false;
        introPhase = false;
        loudPhase = false;
        handler.removeCallbacks(toIntro);
        handler.removeCallbacks(introReplay);
        handler.removeCallbacks(escalate);
        handler.removeCallbacks(autoStop);
        releaseSoundVibrate();
        // STOP_FOREGROUND_REMOVE needs API 24; older versions use the boolean form, which also
        // removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(STOP_FOREGROUND_REMOVE);
        else
            stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopAlarm();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only once; its sound, vibration and DND settings cannot be
            // changed by the app later, so edits here do not reach devices that already have the
            // channel.
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "배차 강제알람",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("기상/로그인 강제알람");
                ch.setBypassDnd(true);
                // The channel makes no sound and no vibration, so the only audio and vibration
                // come from the MediaPlayer and Vibrator in this class.
                ch.setSound(null, null); // 소리는 직접 재생
                ch.enableVibration(false); // 진동은 직접 재생
                ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private Notification buildNotification(String title, String body, int id, int dispatchId, String kind) {
        // 알림을 누르면 풀스크린(확인) 화면, 'STOP' 버튼은 서비스 중단
        PendingIntent fullPi = PendingIntent.getActivity(this, id, fullScreenIntent(title, body, id, dispatchId, kind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, AlarmService.class);
        stop.setAction("STOP");
        stop.putExtra("dispatchId", dispatchId);
        stop.putExtra("kind", kind);
        // The fixed request code 1 means there is one STOP PendingIntent, whose dispatchId and
        // kind extras are replaced by the latest notification.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean quiet = "조용".equals(alarmLevel());
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(quiet ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX) // 조용=그 소리라 상태바 소음 X
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        quiet ? "✅ 운행준비 확인" : "✅ 확인 (알람 중지)", stopPi);
        // A full-screen intent is attached only for the non-quiet levels.
        if (!quiet) b.setFullScreenIntent(fullPi, true); // '조용'이 아니면 풀스크린으로 띄움
        return b.build();
    }
}
