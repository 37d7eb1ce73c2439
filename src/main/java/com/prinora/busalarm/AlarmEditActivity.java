/*
 * Hosts a centred AlertDialog for one dispatch's alarm settings and sends the result to the
 * server. onCreate reads the dispatch id, shift, times and current settings from Intent extras,
 * fills the inflated layout and wires its buttons to nudge, highlightLevel and save, which share
 * the fields wakeShown, wakeVal and level. save may cancel the local alarm series, posts a form on
 * a worker thread, then returns to the main thread to toast, refresh the widget on success and
 * finish. Every dialog exit finishes the activity.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 배차 알람 설정 다이얼로그를 화면 가운데에 띄우는 AlertDialog 호스트.
 * 기상알람 시각(출근·조출·주출만) 조정, 소리 모드(기본 + 3택), 알람 끄기 체크박스.
 *
 * 저장 시 알람 끄기가 체크돼 있으면 해당 배차의 알람 시리즈를 취소하고,
 * 백엔드 widget_alarm.php 에 wake/level/off 3필드를 POST 한다.
 * 저장 성공 시 위젯 배차 정보를 즉시 재조회한다.
 */
public class AlarmEditActivity extends Activity {

    static final String URL_SAVE =
            "https://tourbell.example/tb/widget_alarm.php";

    private int did;
    private String level;
    private boolean isChul;
    /**
     * wakeShown is what the dialog displays; wakeVal is what gets sent, where an empty string
     * means no override, which the default button restores.
     */
    private String wakeDefault, wakeShown, wakeVal;
    private Button[] lvBtns;
    private TextView tvWake;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        did = it.getIntExtra("dispatchId", 0);
        if (did <= 0) { finish(); return; }

        String shift     = str("shift");
        String departHM  = str("departHM");
        String wakeHm    = str("wakeHm");
        String wakeOvr   = str("wakeOverride");
        level            = str("alarmLevel");
        boolean off      = getIntent().getIntExtra("alarmOff", 0) == 1;
        isChul           = "출근".equals(shift) || "조출".equals(shift) || "주출".equals(shift);
        wakeDefault      = wakeHm;
        // A present override is both shown and kept for sending; otherwise the default is shown
        // and the value to send stays empty.
        wakeShown        = wakeOvr.isEmpty() ? wakeHm : wakeOvr;
        wakeVal          = wakeOvr.isEmpty() ? "" : wakeOvr;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alarm, null);
        ((TextView) view.findViewById(R.id.tvTitle))
                .setText("⏰ " + departHM + " 출발 · 배차 알람");

        // 기상알람 시각 행 (출근·조출·주출만)
        View secWake = view.findViewById(R.id.secWake);
        tvWake = view.findViewById(R.id.tvWake);
        if (isChul) {
            secWake.setVisibility(View.VISIBLE);
            tvWake.setText(wakeShown.isEmpty() ? "—" : wakeShown);
            view.findViewById(R.id.bWm10).setOnClickListener(v -> nudge(-10));
            view.findViewById(R.id.bWm5).setOnClickListener(v -> nudge(-5));
            view.findViewById(R.id.bWp5).setOnClickListener(v -> nudge(5));
            view.findViewById(R.id.bWp10).setOnClickListener(v -> nudge(10));
            view.findViewById(R.id.bWdef).setOnClickListener(v -> {
                wakeShown = wakeDefault; wakeVal = "";
                tvWake.setText(wakeShown.isEmpty() ? "—" : wakeShown);
            });
        } else {
            secWake.setVisibility(View.GONE);
        }

        // 소리 모드 (기본 + 3택)
        lvBtns = new Button[] {
                view.findViewById(R.id.bLdef),
                view.findViewById(R.id.bL0),
                view.findViewById(R.id.bL1),
                view.findViewById(R.id.bL2),
        };
        // Order matches lvBtns, so button i selects vals[i]; the empty string is the default mode.
        String[] vals = { "", "보통", "강력", "초강력" };
        for (int i = 0; i < lvBtns.length; i++) {
            final String v = vals[i];
            lvBtns[i].setOnClickListener(x -> { level = v; highlightLevel(); });
        }
        highlightLevel();

        // 알람 끄기 체크박스
        CheckBox cbOff = view.findViewById(R.id.cbOff);
        cbOff.setChecked(off);

        // Cancel, Back and outside taps all finish the activity; Save passes the checkbox state at
        // that moment.
        AlertDialog dlg = new AlertDialog.Builder(
                this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(view)
                .setPositiveButton("저장", (d, w) -> save(cbOff.isChecked()))
                .setNegativeButton("취소", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .create();
        if (dlg.getWindow() != null) dlg.getWindow().setGravity(Gravity.CENTER);
        dlg.show();
    }

    /**
     * Missing extras become empty strings, so later isEmpty and equals checks never meet null.
     */
    private String str(String k) {
        String v = getIntent().getStringExtra(k);
        return v == null ? "" : v;
    }

    private void nudge(int deltaMin) {
        // An empty display value falls back to the default; if that is empty or unparsable too,
        // parseHm gives -1 and nothing changes.
        String base = wakeShown.isEmpty() ? wakeDefault : wakeShown;
        int m = parseHm(base);
        if (m < 0) return;
        // Wraps past midnight with a non-negative result: 00:05 nudged by -10 gives -5, -5 % 1440
        // is -5, plus 1440 is 1435, so 23:55.
        m = ((m + deltaMin) % 1440 + 1440) % 1440;
        wakeShown = String.format(Locale.KOREA, "%02d:%02d", m / 60, m % 60);
        wakeVal   = wakeShown;
        tvWake.setText(wakeShown);
    }

    /**
     * Returns minutes since midnight, 07:30 giving 450, or -1 for empty text, no colon or a
     * non-numeric part; ranges are not checked, so 25:00 gives 1500.
     */
    private static int parseHm(String hm) {
        try { String[] p = hm.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
        catch (Exception e) { return -1; }
    }

    private void highlightLevel() {
        // Any value other than the three names highlights the default button, while level itself
        // keeps that value and is sent as is.
        int idx = level.equals("보통") ? 1
                : level.equals("강력") ? 2
                : level.equals("초강력") ? 3 : 0;
        for (int i = 0; i < lvBtns.length; i++) {
            if (i == idx) {
                lvBtns[i].setBackgroundColor(0xFF0D47A1);
                lvBtns[i].setTextColor(0xFFFFFFFF);
            } else {
                lvBtns[i].setBackgroundColor(0xFFE0E0E0);
                lvBtns[i].setTextColor(0xFF333333);
            }
        }
    }

    private void save(boolean off) {
        SharedPreferences p = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        int crew = p.getInt("crewId", 0);
        String tok = p.getString("token", "");
        // Without a stored crew id and token the save stops here, sending nothing and cancelling
        // no alarms.
        if (crew <= 0 || tok.isEmpty()) {
            toast("로그인 정보가 없어요. 앱을 한 번 열어주세요.");
            finish(); return;
        }
        // Only the three early shifts send a wake time; other shifts send it empty.
        final String wake = isChul ? wakeVal : "";
        final String lvl  = level;
        final int id = did;
        final Handler ui = new Handler(Looper.getMainLooper());
        // Local alarms are cancelled before the request, so they stay cancelled even if the POST
        // fails.
        if (off) ConfirmActivity.cancelSeries(getApplicationContext(), id, "");
        new Thread(() -> {
            HttpURLConnection c = null; boolean ok = false;
            try {
                String data = "crew=" + crew
                        + "&token=" + Uri.encode(tok)
                        + "&id="    + id
                        + "&wake="  + Uri.encode(wake)
                        + "&level=" + Uri.encode(lvl)
                        + "&off="   + (off ? 1 : 0);
                c = (HttpURLConnection) new URL(URL_SAVE).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = c.getOutputStream();
                os.write(data.getBytes("UTF-8")); os.close();
                // Only status 200 counts as success; any exception, including an 8-second timeout,
                // leaves ok false.
                ok = (c.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
            final boolean fok = ok;
            // Toast, widget refresh and finish run on the main thread, and the refresh only
            // follows a successful save.
            ui.post(() -> {
                toast(fok ? "알람 설정 저장됨"
                          : "저장 실패 — 네트워크 확인");
                if (fok) WidgetClockService.forceFetch(getApplicationContext());
                finish();
            });
        }).start();
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
