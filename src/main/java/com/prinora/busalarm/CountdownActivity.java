/*
 * Shows a full-screen departure countdown over the lock screen, with its views built in code from
 * the launch extras. onCreate reads the extras, builds the views, lets applyAlertPref choose tone
 * or vibration and its strength, and creates only the matching feedback object. It then starts one
 * of two modes. "minute" mode shows a minute count and adds one dot per beat before closing. Any
 * other mode runs a 100 ms ticker that counts the seconds down to target and then shows a go
 * message. Every timer is posted on one handler, so finishSafe can clear them all, release the
 * audio objects and close from the close button, from either mode's end, or from onDestroy.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 출근/퇴근 카운트다운 풀스크린 창 (CountdownService 가 띄움).
 * - 잠금 화면 위로 화면을 켜서 꽉 차게 표시 (showWhenLocked/turnScreenOn).
 *
 * 통보 방식은 SharedPreferences commuter_widget.cd_alert(s1~s4/v1~v3)를 따른다.
 *   s* 면 톤, v* 면 진동(음성은 끔).
 */
public class CountdownActivity extends Activity {

    /**
     * Only one of vib and tone is created, depending on vibMode, and tts exists only after speak;
     * every use checks for null.
     */
    private Vibrator vib;
    private TextToSpeech tts;
    private ToneGenerator tone;

    /**
     * One main-looper handler carries every delayed step, so a single removeCallbacksAndMessages
     * call stops them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView big, sub, top, dots;
    private Runnable ticker;
    private long target;
    /**
     * Starting at MIN_VALUE makes the first tick always count as a new second and beep; setting it
     * to 0 at the go screen limits the go feedback to one pass.
     */
    private int lastSec = Integer.MIN_VALUE;
    private boolean vibMode = false;
    /**
     * Defaults that applyAlertPref overwrites; toneVol 70 matches the s3 branch.
     */
    private int toneVol = 70, vibAmp = 160, vibDur = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        String mode = orEmpty(getIntent().getStringExtra("mode"));
        // A missing target defaults to now, so count10 mode goes straight to the go screen.
        target = getIntent().getLongExtra("target", System.currentTimeMillis());
        int mins = getIntent().getIntExtra("mins", 0);
        String route = orEmpty(getIntent().getStringExtra("route"));
        String hm = orEmpty(getIntent().getStringExtra("hm"));
        String shift = orEmpty(getIntent().getStringExtra("shift")); // 출근/퇴근

        // ── UI ──
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B0F17);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));

        top = new TextView(this);
        top.setText("퇴근".equals(shift) ? "🚍 퇴근 출발" : "🚍 출근 출발");
        top.setTextColor(0xFFEBC57E); top.setTextSize(23); top.setTypeface(top.getTypeface(), Typeface.BOLD);
        top.setGravity(Gravity.CENTER);
        root.addView(top);

        sub = new TextView(this);
        // Built from the parts that are present: route "A" and hm "08:30" give "A · 08:30 출발", and
        // both empty give an empty line.
        sub.setText((route.isEmpty() ? "" : route + " · ") + (hm.isEmpty() ? "" : hm + " 출발"));
        sub.setTextColor(0xFFCED6E0); sub.setTextSize(17); sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sl.topMargin = dp(6); sl.bottomMargin = dp(14);
        root.addView(sub, sl);

        big = new TextView(this);
        big.setTextColor(0xFFFFFFFF);
        big.setTextSize(128); big.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        big.setGravity(Gravity.CENTER);
        big.setShadowLayer(30, 0, 0, 0xC0FFB84A);
        root.addView(big);

        dots = new TextView(this);
        dots.setTextColor(0xFFEBC57E); dots.setTextSize(30); dots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dl.topMargin = dp(10);
        root.addView(dots, dl);

        TextView close = new TextView(this);
        close.setText("닫기");
        close.setTextColor(0xFFB9C9E0); close.setTextSize(16);
        close.setPadding(dp(30), dp(11), dp(30), dp(11));
        close.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.topMargin = dp(26);
        close.setOnClickListener(v -> finishSafe());
        root.addView(close, cl);

        setContentView(root);

        // 통보 방식 (cd_alert)
        applyAlertPref();
        // If creating either object fails, it stays null and the feedback calls skip it without
        // error.
        try {
            if (vibMode) {
                vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            } else {
                tone = new ToneGenerator(AudioManager.STREAM_ALARM, toneVol);
            }
        } catch (Exception ignore) {}

        // mins is clamped to 1..5, so a missing extra (0) becomes 1 and 7 becomes 5.
        if ("minute".equals(mode)) startMinute(Math.max(1, Math.min(5, mins)));
        else startCount10();
    }

    /** cd_alert(s1~s4/v1~v3) → 톤 볼륨 / 진동 세기·길이 매핑 */
    private void applyAlertPref() {
        // "s3" is used when the preference is absent, unreadable or null.
        String pref = "s3";
        try {
            android.content.SharedPreferences sp = getSharedPreferences("commuter_widget", MODE_PRIVATE);
            pref = sp.getString("cd_alert", "s3");
        } catch (Exception ignore) {}
        // Any unrecognised value falls to the default branch, which is tone at volume 70.
        switch (pref == null ? "s3" : pref) {
            case "s1": vibMode = false; toneVol = 18; break; // 최소
            case "s2": vibMode = false; toneVol = 45; break; // 가벼움
            case "s4": vibMode = false; toneVol = 100; break; // 강함
            case "v1": vibMode = true;  vibAmp = 90;  vibDur = 130; break; // 약한 진동
            case "v2": vibMode = true;  vibAmp = 170; vibDur = 220; break; // 진동
            case "v3": vibMode = true;  vibAmp = 255; vibDur = 360; break; // 강한 진동
            case "s3":
            default:   vibMode = false; toneVol = 70; break;
        }
    }

    // ── 출발 5~1분 전 ──
    private void startMinute(final int mins) {
        dots.setVisibility(View.VISIBLE);
        final StringBuilder shown = new StringBuilder();
        big.setTextColor(mins <= 1 ? 0xFFFF5A5A : 0xFFFFE6AD);
        big.setText(String.valueOf(mins));
        // Appended straight onto the route text set in onCreate, with no separator.
        sub.append(mins + "분 전");
        dots.setText("");
        // The last minute gets red digits, faster and urgent beeps, and a spoken line that speak
        // skips in vibration mode.
        final boolean last = mins <= 1;
        if (last) speak("출발 1분전입니다");
        // The first beat runs after 250 ms and each run adds one dot. For mins=3 (not last), dots
        // appear at 250, 610 and 970 ms; the run at 1330 ms sees the count reached and closes at
        // 2730 ms.
        handler.postDelayed(new Runnable() {
            int shownCount = 0;
            @Override public void run() {
                if (shownCount >= mins) { handler.postDelayed(() -> finishSafe(), 1400); return; }
                shownCount++;
                shown.append("●");
                dots.setText(shown.toString());
                pulse(big);
                beepTick(last);
                handler.postDelayed(this, last ? 500 : 360);
            }
        }, 250);
    }

    // ── 10초 카운트다운 → 0에 '출발!' ──
    private void startCount10() {
        dots.setVisibility(View.GONE);
        ticker = new Runnable() {
            // Polling every 100 ms keeps the shown second within 100 ms of the real boundary;
            // feedback fires only when the second changes.
            @Override public void run() { tick(); handler.postDelayed(this, 100); }
        };
        handler.post(ticker);
    }

    private void tick() {
        long rem = target - System.currentTimeMillis();
        if (rem <= 0) {
            handler.removeCallbacks(ticker);
            big.setTextSize(84);
            big.setTextColor(0xFF6BE39A);
            big.setShadowLayer(30, 0, 0, 0xA033D17A);
            big.setText("출발!");
            sub.setText("지금 출발합니다");
            // The lastSec guard plays the go feedback only on the first entry into this branch.
            if (lastSec != 0) { lastSec = 0; beepGo(); pulse(big); }
            handler.postDelayed(this::finishSafe, 2600);
            return;
        }
        // Rounding up means 9050 ms shows 10 and 9000 ms shows 9, so 0 never shows before the go
        // screen; the cap keeps it to two digits.
        int sec = (int) Math.ceil(rem / 1000.0);
        if (sec > 99) sec = 99;
        big.setText(String.valueOf(sec));
        if (sec != lastSec) {
            lastSec = sec;
            // The last three seconds turn red and use the urgent beep.
            big.setTextColor(sec <= 3 ? 0xFFFF5A5A : 0xFFFFFFFF);
            beepTick(sec <= 3);
            pulse(big);
        }
    }

    private void pulse(View v) {
        try {
            // Jumps to 118% and animates back to normal size over 220 ms.
            v.setScaleX(1.18f); v.setScaleY(1.18f);
            v.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
        } catch (Exception ignore) {}
    }

    // ── 피드백: 톤 or 진동 ──
    private void beepTick(boolean urgent) {
        if (vibMode) {
            // Urgent beats add 40 amplitude, capped at 255, and 120 ms: v1 gives 130 and 250 ms,
            // and v3 gives 255 and 480 ms.
            doVibrate(Math.min(255, vibAmp + (urgent ? 40 : 0)), urgent ? vibDur + 120 : vibDur);
        } else {
            try { if (tone != null) tone.startTone(urgent ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, urgent ? 180 : 110); } catch (Exception ignore) {}
        }
    }

    private void beepGo() {
        if (vibMode) {
            // Full amplitude for at least 500 ms: v1 (130) gives 500 and v3 (360) gives 610.
            doVibrate(255, Math.max(500, vibDur + 250));
        } else {
            try { if (tone != null) tone.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 650); } catch (Exception ignore) {}
        }
    }

    private void doVibrate(int amp, int ms) {
        try {
            if (vib == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // VibrationEffect.createOneShot accepts amplitudes 1..255 or its default constant,
                // so the value is clamped into that range; older versions have no amplitude
                // control.
                vib.vibrate(VibrationEffect.createOneShot(ms, Math.max(1, Math.min(255, amp))));
            } else {
                vib.vibrate(ms);
            }
        } catch (Exception ignore) {}
    }

    private void speak(String text) {
        if (vibMode) return; // 진동 모드에선 음성 끔
        try {
            // The engine starts asynchronously, so speaking happens in the init callback on the
            // alarm stream. If finishSafe has already nulled tts, the callback does nothing.
            tts = new TextToSpeech(getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    try { tts.setLanguage(Locale.KOREAN); } catch (Exception ignore) {}
                    Bundle b = new Bundle(); b.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, b, "cd");
                }
            });
        } catch (Exception ignore) {}
    }

    private void finishSafe() {
        // Nulling each field after releasing it makes a second call, such as the one from
        // onDestroy, skip the release.
        try { if (tone != null) { tone.release(); tone = null; } } catch (Exception ignore) {}
        try { if (tts != null) { tts.shutdown(); tts = null; } } catch (Exception ignore) {}
        // Drops every pending runnable on the handler, including the ticker, the dot beats and the
        // delayed close.
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    private int dp(float v) {
        // Converts dp to whole pixels for the current screen density.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
    private static String orEmpty(String s) { return s == null ? "" : s; }

    @Override protected void onDestroy() {
        // Runs the same cleanup when the activity is destroyed without pressing close.
        finishSafe();
        super.onDestroy();
    }
}
