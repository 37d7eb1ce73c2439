/*
 * Shows a pop-up over the lock screen for newly registered dispatches, filled from the string
 * extras "lines" and "count", and sends a confirmation to a server. bind fills the views and wires
 * the buttons, both on first launch and when the open window is reused through onNewIntent. The
 * confirm button disables itself and calls ackDispatch, which reads crewId and token from the
 * "commuter_widget" preferences. Without them it opens MainActivity and closes. Otherwise it POSTs
 * on a background thread and returns to the UI thread: HTTP 200 closes the window, and any other
 * result re-enables the button for a retry.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 배차 등록 — '창이 뜨는(pop-up) 알림'.
 *  - 잠금화면 위로 화면을 켜서 이 창을 노출.
 *  - extras: lines(요약 문구), count(건수).
 *  - 확인 버튼으로 서버에 배차 확인을 회신.
 */
public class DispatchPopupActivity extends Activity {

    /**
     * Endpoint for the form POST in ackDispatch.
     */
    static final String ACK_URL = "https://dispatch.example/app/dispatch_ack.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On O_MR1 and later, activity calls plus a keyguard dismiss request are used; older
        // versions rely on the window flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_dispatch);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls consistent with the extras just
        // shown.
        setIntent(intent); // 같은 창 재사용 — 새 extras 로 다시 bind
        bind(intent);
    }

    private void bind(Intent intent) {
        if (intent == null) return;
        String lines = intent.getStringExtra("lines");
        String countStr = intent.getStringExtra("count");
        int count = 0;
        // A missing or non-numeric count stays 0. Only values above 1 show a number: "3" gives the
        // three-dispatch heading, while 0 or 1 gives the single-dispatch text.
        try { count = Integer.parseInt(countStr); } catch (Exception ignore) {}

        TextView head = findViewById(R.id.disp_head);
        head.setText(count > 1 ? (count + "건의 배차가 등록되었습니다") : "새 배차가 등록되었습니다");

        TextView line = findViewById(R.id.disp_lines);
        line.setText(lines == null ? "" : lines);

        Button ok = findViewById(R.id.disp_confirm);
        ok.setOnClickListener(v -> {
            // Disabling first prevents duplicate requests while one is in flight.
            ok.setEnabled(false);
            ok.setText("확인 중…");
            ackDispatch(ok);
        });

        findViewById(R.id.disp_close).setOnClickListener(v -> finish());
    }

    /** 배차 확인 회신 — 앱이 보유한 자격(crew id + token)으로 서버에 POST.
     *  미로그인이면 앱을 열고, 실패 시 버튼을 다시 살려 재시도 가능.
     */
    private void ackDispatch(Button confirm) {
        final SharedPreferences sp = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        final int crew = sp.getInt("crewId", 0);
        final String token = sp.getString("token", "");

        // crewId defaults to 0 when unset, so any value of 0 or less, or an empty token, counts as
        // not logged in.
        if (crew <= 0 || token.isEmpty()) {
            Toast.makeText(this, "앱에서 로그인 후 확인해 주세요", Toast.LENGTH_LONG).show();
            openApp();
            finish();
            return;
        }

        // Network I/O runs off the main thread, and the result returns through runOnUiThread
        // because views and toasts must be touched there.
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(ACK_URL).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The token is URL-encoded for the form body; crew is numeric and needs no
                // encoding.
                String body = "crew=" + crew + "&token=" + Uri.encode(token);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
                // Only exactly 200 counts as success. Other codes, 8-second connect or read
                // timeouts, and exceptions all count as failure.
                ok = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                ok = false;
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean okFinal = ok;
            runOnUiThread(() -> {
                if (okFinal) {
                    Toast.makeText(DispatchPopupActivity.this, "✅ 배차 확인 완료", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // On failure the same button is re-enabled and relabelled, so another tap
                    // repeats the whole request.
                    confirm.setEnabled(true);
                    confirm.setText("✅ 배차 확인 (재시도)");
                    Toast.makeText(DispatchPopupActivity.this, "확인 실패 — 네트워크 확인", Toast.LENGTH_SHORT).show();
                }
            });
        }}).start();
    }

    private void openApp() {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Passes a page address to MainActivity in the openUrl extra.
            i.putExtra("openUrl", "https://dispatch.example/app/commute.php");
            startActivity(i);
        } catch (Exception ignore) {}
    }

    @Override
    public void onBackPressed() { finish(); }
}
