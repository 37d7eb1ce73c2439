/*
 * Plays a list of audio URIs in the background as a foreground media service driven by intent
 * actions. A PLAY intent replaces the list and start index, then startFg, requestFocus and playIdx
 * run in that order; playIdx wraps the index, reuses or creates one MediaPlayer and prepares it
 * asynchronously, and onPrepared starts playback. onCompletion and the notification's next button
 * advance through next, while open or playback errors go through skipFailed, which counts
 * consecutive failures and stops once every entry has failed. Audio focus changes duck, pause or
 * resume the same player, and onDestroy releases the player and abandons focus.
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
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * 내 휴대폰 음악 -- 백그라운드 재생 서비스
 * - MediaPlayer + 포그라운드 서비스 + 오디오포커스 + 웨이크락
 * - 명령: "PLAY"(새 목록) / "PAUSE" / "RESUME" / "STOP" / "NEXT" / "PREV"
 * - 곡 목록은 인텐트의 uris + titles(표시용) 배열
 */
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener {

    static final String CH = "localmusic";
    static final int NOTI_ID = 4902;

    /**
     * Set true after any handled action except STOP and cleared in onDestroy; being public and
     * static, it can be read without a service reference.
     */
    public static boolean running = false;

    private MediaPlayer mp;
    private AudioManager am;
    private AudioFocusRequest focusReq; // API26+ 포커스 요청 객체(해제에도 필요)

    private String[] uris = new String[0];
    private String[] titles = new String[0];
    /**
     * Stays within 0..uris.length-1 once a list is loaded, because PLAY clamps it and playIdx
     * wraps it.
     */
    private int idx = 0;                 // 현재 재생 중 곡 인덱스
    /**
     * Cleared at the start of each playIdx and set in onPrepared; RESUME, focus regain and the
     * notification label only treat the player as playable when it is true.
     */
    private boolean prepared = false;    // MediaPlayer 준비(async) 완료 여부
    private boolean pausedByFocus = false; // 일시 포커스손실로 멈춤 → 복귀 시 자동 재개
    /**
     * Reset to 0 when a song prepares or a new list arrives.
     */
    private int failed = 0;              // 연달아 열지 못한 곡 수 — 목록 전부면 종료

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action is treated as PLAY; after a sticky restart into a
        // new instance the list is empty, so playIdx stops the service.
        String mode = (intent != null && intent.getAction() != null) ? intent.getAction() : "PLAY";
        switch (mode) {
            case "STOP":
                stopSelf();
                return START_NOT_STICKY;
            case "PAUSE":
                pausedByFocus = false; // 사용자 정지 → 포커스 복귀해도 재개 안 함
                if (mp != null && mp.isPlaying()) {
                    try { mp.pause(); } catch (Exception ignored) {}
                    updateNoti();
                }
                break;
            case "RESUME":
                // RESUME does nothing before the current song is prepared; onPrepared starts it on
                // its own anyway.
                if (mp != null && prepared && !mp.isPlaying()) {
                    requestFocus();
                    try { mp.start(); } catch (Exception ignored) {}
                    updateNoti();
                }
                break;
            case "NEXT":
                next();
                break;
            case "PREV":
                // idx - 1 may be -1 here; playIdx wraps it to the last song.
                if (uris.length > 0) playIdx(idx - 1);
                break;
            case "PLAY": {
                // 새 목록 시작 -- mp 생성 "전에" startFg()부터
                if (intent != null) {
                    String[] u = intent.getStringArrayExtra("uris");
                    String[] t = intent.getStringArrayExtra("titles");
                    int start = intent.getIntExtra("index", 0);
                    // A missing or empty uris array keeps the current list and index, so PLAY then
                    // restarts the current song.
                    if (u != null && u.length > 0) {
                        uris = u;
                        // Missing titles give an all-null array of the same length, which
                        // buildNoti replaces with its default title.
                        titles = (t != null) ? t : new String[u.length];
                        // Clamped into range: start 10 with 4 songs gives 3, start -2 gives 0.
                        idx = Math.max(0, Math.min(start, u.length - 1));
                        failed = 0;
                    }
                }
                startFg();                 // ① 포그라운드 먼저
                requestFocus();            // ② 오디오포커스 선점
                playIdx(idx);              // ③ 이제 mp 생성/재생
                break;
            }
            default:
                break;
        }
        running = true;
        return START_STICKY;
    }

    //= 특정 인덱스 곡 재생 시작 =
    private void playIdx(int i) {
        // An empty list stops the service. The wrap below keeps Java's negative remainder in
        // range: i = -1 with 3 songs gives ((-1 % 3) + 3) % 3 = 2, and i = 3 gives 0.
        if (uris.length == 0) { stopSelf(); return; }
        // 인덱스 순환(끝→처음 / 처음→끝)
        idx = ((i % uris.length) + uris.length) % uris.length;
        prepared = false;
        try {
            // The player is created once with its attributes, listeners and wake mode, then reset
            // and reused for every later song.
            if (mp == null) {
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); // 화면 꺼져도 CPU 깨움
                mp.setOnCompletionListener(this);
                mp.setOnPreparedListener(this);
                // Returning true marks the error as handled, so onCompletion is not also called
                // for it.
                mp.setOnErrorListener((mpp, what, extra) -> { skipFailed(); return true; }); // 오류면 다음 곡으로
            } else {
                mp.reset();
            }
            mp.setDataSource(getApplicationContext(), Uri.parse(uris[idx]));
            // If setDataSource or prepareAsync throws, the catch treats the song as failed exactly
            // as an asynchronous error would.
            mp.prepareAsync(); // 준비 완료되면 onPrepared에서 start
            // prepared is false at this point, so the notification shows the play button until
            // onPrepared refreshes it.
            updateNoti();
        } catch (Exception e) {
            // 잘못된 곡이면 다음 곡 시도
            skipFailed();
        }
    }

    //= 열지 못한 곡 건너뛰기 — 목록의 곡이 모두 실패하면 종료 =
    private void skipFailed() {
        // With 3 songs that all fail, failed reaches 1 and 2 with next called each time, and the
        // third failure stops the service. A synchronous failure recurses through next, playIdx
        // and back here, bounded by the list length.
        if (++failed >= uris.length) stopSelf(); else next();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // A success clears the count so only consecutive failures lead to stopping.
        failed = 0;
        try { player.start(); } catch (Exception ignored) {}
        updateNoti();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        next(); // 한 곡 끝나면 다음 곡 자동
    }

    //= 다음 곡(끝까지 도달 → 처음으로 순환) =
    private void next() {
        if (uris.length == 0) { stopSelf(); return; }
        // Relies on playIdx's wrap, so the last song is followed by the first.
        playIdx(idx + 1);
    }

    //= 오디오포커스 요청(재생 시작할 때) =
    private void requestFocus() {
        try {
            if (am == null) am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A new request replaces focusReq on each call; requestFocus runs on PLAY and on
                // RESUME.
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setWillPauseWhenDucked(false) // 덕킹(내리기)됐을 때 자동 일시정지 안 함
                        .setOnAudioFocusChangeListener(this)
                        .build();
                am.requestAudioFocus(focusReq);
            } else {
                // Before API 26 the listener itself identifies the request, and onDestroy abandons
                // focus with the same listener.
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    //= 오디오포커스 변화 대응(다른 앱이 소리를 낼 때) =
    @Override
    public void onAudioFocusChange(int focus) {
        if (mp == null) return;
        switch (focus) {
            // Gain restores full volume after ducking and resumes only a pause caused by a
            // transient loss; a user PAUSE has cleared pausedByFocus, so that pause stays.
            case AudioManager.AUDIOFOCUS_GAIN: {
                try {
                    mp.setVolume(1f, 1f);
                    if (pausedByFocus && prepared && !mp.isPlaying()) {
                        mp.start(); pausedByFocus = false; updateNoti();
                    }
                } catch (Exception ignored) {}
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Ducking lowers the volume to 15% instead of pausing; the next gain sets it back
                // to 1.
                try { mp.setVolume(0.15f, 0.15f); } catch (Exception ignored) {}
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                try { if (mp.isPlaying()) { mp.pause(); pausedByFocus = true; updateNoti(); } } catch (Exception ignored) {}
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                // A permanent loss pauses without setting pausedByFocus, so a later gain does not
                // restart playback; RESUME or PLAY is needed.
                try { if (mp.isPlaying()) { mp.pause(); updateNoti(); } } catch (Exception ignored) {}
                break;
            }
        }
    }

    //= 알림용 명령 PendingIntent 만들기 =
    private PendingIntent servicePendingIntent(String action) {
        Intent i = new Intent(this, MusicService.class);
        i.setAction(action);
        // Each action gets its own request code from its hash, so the PAUSE, RESUME, NEXT and STOP
        // intents are kept as separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes each in
        // place.
        return PendingIntent.getService(this, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    //= 알림 내용 만들기(재생중 표시 + 정지/다음/종료 버튼) =
    private Notification buildNoti() {
        // Falls back to a fixed title when titles is shorter than idx allows or the entry is null
        // or empty.
        String title = (titles != null && idx < titles.length && titles[idx] != null && !titles[idx].isEmpty())
                ? titles[idx] : "내 폰 음악";
        boolean playing = (mp != null && prepared && mp.isPlaying());
        // 탭하면 메인 화면으로
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openPI = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setContentTitle("🎵 " + title)
                .setContentText("운행 음악 · 백그라운드 재생")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(openPI)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // The first button flips between PAUSE and RESUME according to the state at build time, so
        // each state change must call updateNoti to keep the label right.
        b.addAction(0, playing ? "⏸ 정지" : "▶ 재생", servicePendingIntent(playing ? "PAUSE" : "RESUME"));
        b.addAction(0, "⏭ 다음", servicePendingIntent("NEXT"));
        b.addAction(0, "■ 종료", servicePendingIntent("STOP"));
        return b.build();
    }

    //= 알림 내용만 갱신 =
    private void updateNoti() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Reposting with the same NOTI_ID replaces the foreground notification rather than
            // adding a second one.
            try { nm.notify(NOTI_ID, buildNoti()); } catch (Exception ignored) {}
        }
    }

    private void startFg() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "운행 음악",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        try {
            // Passes the media playback type from API 29 on; on failure the untyped call is tried,
            // and a second failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTI_ID, buildNoti(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTI_ID, buildNoti());
            }
        } catch (Exception e) {
            try { startForeground(NOTI_ID, buildNoti()); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        // Stopping, releasing and nulling together mean a later playIdx would build a fresh
        // player.
        try { if (mp != null) { mp.stop(); mp.release(); mp = null; } } catch (Exception ignored) {}
        try {
            if (am != null) {
                // On API 26+ with no stored request, the legacy abandon with this listener is used
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) am.abandonAudioFocusRequest(focusReq);
                else am.abandonAudioFocus(this);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
