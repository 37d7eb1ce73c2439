/*
 * Shows a full-screen alert built in code from the intent's noticeId, title and body, waking the
 * screen and showing over the lock screen. onCreate builds the layout, then starts a
 * self-reposting Runnable on a main-thread Handler that beeps on the alarm stream and vibrates, up
 * to 12 times. Tapping the button calls confirm, which stops the effects through stopFx, posts an
 * acknowledgement on a background thread when a notice id and stored credentials exist, and closes
 * the activity; onDestroy calls stopFx again so the loop ends however the screen closes.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 강제팝업 공지 — 전체화면 Activity로 팝업. 잠든 단말도 깨움.
 * "확인"을 누를 때까지 비프+진동을 반복하고, 확인하면 서버에 확인(ack)을 기록.
 */
public class NoticePopupActivity extends Activity {
    /**
     * Used only for the beat loop, which lets stopFx clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 when the extra is missing, and confirm then sends no acknowledgement.
     */
    private int noticeId = 0;

    // 비프+진동 반복용
    private ToneGenerator tone;
    private Vibrator vib;
    private Runnable beat;
    /**
     * Counts beats already played and is never reset, so the cap of 12 holds per activity
     * instance.
     */
    private int beeps = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These setters exist from API 27; the window flags below cover older releases as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Missing title or body extras become empty strings through orEmpty.
        noticeId = getIntent().getIntExtra("noticeId", 0);
        String title = orEmpty(getIntent().getStringExtra("title"));
        String body = orEmpty(getIntent().getStringExtra("body"));

        // UI 짜기
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF2A0B0B);
        int pad = dpToPx(26);
        root.setPadding(pad, dpToPx(30), pad, dpToPx(30));

        TextView badge = new TextView(this);
        badge.setText("🚨");
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
        badge.setGravity(Gravity.CENTER);
        root.addView(badge);

        TextView kind = new TextView(this);
        kind.setText("긴급 알림");
        kind.setTextColor(0xFFFF8A80);
        kind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        kind.setTypeface(kind.getTypeface(), Typeface.BOLD);
        kind.setGravity(Gravity.CENTER);
        root.addView(kind);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.topMargin = dpToPx(8);
        tl.bottomMargin = dpToPx(12);
        root.addView(titleView, tl);

        // 본문 (길면 스크롤)
        ScrollView sv = new ScrollView(this);
        TextView bodyView = new TextView(this);
        bodyView.setText(body);
        bodyView.setTextColor(0xFFEDE2E2);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
        sv.addView(bodyView);
        // Height 0 with weight 1 gives the scroll view only the space left after the badge, title
        // and button, so a long body scrolls instead of pushing the button off screen.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        svLp.bottomMargin = dpToPx(18);
        root.addView(sv, svLp);

        // 확인 버튼
        TextView btn = new TextView(this);
        btn.setText("확인");
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundColor(0xFFE53935);
        btn.setPadding(dpToPx(20), dpToPx(15), dpToPx(20), dpToPx(15));
        btn.setOnClickListener(view -> confirm());
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(btn, bl);

        setContentView(root);

        // 비프+진동 반복 (최대 12회, 2.2초 간격)
        try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); } catch (Exception e) {}
        // If the tone generator or vibrator cannot be obtained the field stays null and each beat
        // skips that effect.
        try { vib = (Vibrator) getSystemService(VIBRATOR_SERVICE); } catch (Exception e) {}
        beat = new Runnable() {
            public void run() {
                // The first beat runs at once through handler.post and each later one 2200 ms
                // after the previous, so the 12th plays about 11 × 2.2 = 24.2 s after opening and
                // nothing is reposted after it.
                if (beeps >= 12) return; // 최대 12회
                beeps++;
                try { if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 250); } catch (Exception e) {}
                doVibrate();
                handler.postDelayed(this, 2200); // 2.2초 간격
            }
        };
        handler.post(beat);
    }

    private void doVibrate() {
        try {
            if (vib == null) return;
            // 400 ms at amplitude 255, the highest one-shot amplitude; older releases take only a
            // duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createOneShot(400, 255));
            else vib.vibrate(400);
        } catch (Exception e) {}
    }

    // "확인": 비프/진동 멈추고, 서버에 공지 확인 기록(noticeId + crewId + token) 후 닫기
    private void confirm() {
        // Effects stop before any network work, so the sound ends at the tap.
        stopFx();
        final int nid = noticeId;
        // crewId, token은 위젯 설정에서 읽음
        SharedPreferences p = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        final int cid = p.getInt("crewId", 0);
        final String token = p.getString("token", "");
        // Sends only with a notice id and crew id above 0 and a non-empty token; otherwise the
        // screen just closes.
        if (nid > 0 && cid > 0 && !token.isEmpty()) {
            new Thread(() -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("https://api.example/notice_ack.php").openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The ids are integers and only the token is percent-encoded; notice 5 and
                    // crew 12 give notice_id=5&act=ack&crew=12&token=….
                    String body = "notice_id=" + nid + "&act=ack&crew=" + cid + "&token=" + Uri.encode(token);
                    OutputStream os = c.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    // Reading the response code completes the exchange; the code and any error are
                    // discarded.
                    c.getResponseCode();
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
            }).start();
        }
        // Runs without waiting for the thread, so the screen closes immediately.
        finish();
    }

    private void stopFx() {
        // Removing every pending callback stops further beats; releasing and nulling the tone
        // makes the second call from onDestroy harmless.
        handler.removeCallbacksAndMessages(null);
        try {
            if (tone != null) { tone.release(); tone = null; }
        } catch (Exception ignored) {}
    }

    private int dpToPx(float dp) {
        // 26 dp at a density of 2.0 gives 52 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDestroy() {
        stopFx();
        super.onDestroy();
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
