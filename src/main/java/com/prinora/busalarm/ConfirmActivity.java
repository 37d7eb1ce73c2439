/*
 * Turns a tapped widget action into dialogs, map launches and server posts, then closes itself.
 * onCreate reads the intent's act and picks a path: navigation and the alarm editor open at once,
 * while edit, delete, notice, outcome and the generic yes/no confirm first show a centered dialog.
 * Every path ends in finish(), either directly, from a dialog button or cancel, or after a
 * background POST. doConfirm, doDelete and postOutcome each read the crew id and token from the
 * "commuter_widget" preferences, post to the server on a new thread, and write any returned lists
 * back to those preferences. After that they refresh the widget or trigger a fetch on the UI
 * thread.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        // A missing dispatchId extra reads as 0, which the check below treats as no dispatch.
        super.onCreate(b);
        int dispatchId = getIntent().getIntExtra("dispatchId", 0);
        String act = getIntent().getStringExtra("act");
        String kind = getIntent().getStringExtra("kind");
        String question = getIntent().getStringExtra("question");
        // Without an act there is nothing to do, so the activity closes before any dialog is
        // built.
        if (act == null) { finish(); return; }
        // Navigation is handled before the dispatchId check, so it works even when no dispatch id
        // was passed; "navi_n" chooses the openNaver chain and "navi" the openNavi chain.
        if ("navi".equals(act) || "navi_n".equals(act)) {
            String wp = getIntent().getStringExtra("wpName");
            if (wp == null) wp = "";
            // 길안내 실행 시 장소 이름을 클립보드에 복사
            try {
                android.content.ClipboardManager cm =
                        (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The name is copied whether or not a map app opens, so the user can paste it by
                // hand if every launch attempt fails.
                if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("장소", wp));
            } catch (Exception ignored) {}
            boolean ok = false;
            String url = getIntent().getStringExtra("url");
            if (url != null && !url.trim().isEmpty()) {
                // A non-blank url is tried first; openUrl falls back to the same name-based chain
                // that is used when no url is given.
                ok = openUrl(url.trim(), wp, "navi_n".equals(act));
            } else {
                ok = "navi_n".equals(act) ? openNaver(wp) : openNavi(wp);
            }
            // On success the toast shows a compass and the place name; on failure it tells the
            // user the name was copied to the clipboard.
            android.widget.Toast.makeText(this, (ok ? "🧭 " : "📋 복사됨: ") + wp, android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Every branch below acts on one dispatch, so a zero or negative id closes the activity
        // with no dialog.
        if (dispatchId <= 0) { finish(); return; }

        if ("alarm".equals(act)) {
            // 그 배차의 알람 편집 화면을 연다
            Intent ei = new Intent(this, AlarmEditActivity.class);
            // NEW_TASK is added because this activity finishes immediately after the launch.
            ei.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ei.putExtra("dispatchId", dispatchId);
            ei.putExtra("shift", getIntent().getStringExtra("shift"));
            ei.putExtra("departHM", getIntent().getStringExtra("departHM"));
            ei.putExtra("wakeHm", getIntent().getStringExtra("wakeHm"));
            ei.putExtra("wakeOverride", getIntent().getStringExtra("wakeOverride"));
            ei.putExtra("alarmLevel", getIntent().getStringExtra("alarmLevel"));
            // alarmOff is passed as an int with default 0, unlike the string extras, which pass
            // null through when absent.
            ei.putExtra("alarmOff", getIntent().getIntExtra("alarmOff", 0));
            // A failed launch is swallowed and the activity still finishes.
            try { startActivity(ei); } catch (Exception ignored) {}
            finish();
            return;
        }

        if ("toggleWp".equals(act)) {
            // The toggle runs synchronously in CommuterWidget, with no dialog and no network call
            // from here.
            CommuterWidget.toggleWp(getApplicationContext(), dispatchId);
            finish();
            return;
        }

        if ("edit".equals(act)) {
            // 확인 후 추가/수정 화면을 연다
            showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("배차 수정")
                    .setMessage("이 배차를 수정할까요?")
                    .setPositiveButton("수정", (d, w) -> {
                        // The edit page is passed as a url extra with popup=1 and this dispatch id
                        // for AddPopupActivity to load.
                        Intent ei = new Intent(this, AddPopupActivity.class);
                        ei.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ei.putExtra("url", "https://tourbell.example/tb/add_dispatch.php?popup=1&edit=" + dispatchId);
                        try { startActivity(ei); } catch (Exception ignored) {}
                        finish();
                    })
                    .setNegativeButton("취소", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()));
            // Each dialog branch returns right after showing, and its buttons and cancel listener
            // finish the activity later; without the return the generic confirm dialog below would
            // also appear.
            return;
        }

        if ("del".equals(act)) {
            // Only the positive button reaches doDelete, which calls finish itself once the
            // request completes.
            showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("배차 삭제")
                    .setMessage("이 배차를 삭제할까요?")
                    .setPositiveButton("삭제", (d, w) -> doDelete(dispatchId))
                    .setNegativeButton("취소", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()));
            return;
        }

        if ("notice".equals(act)) {
            showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("투어벨")
                    .setMessage(question == null ? "" : question)
                    .setPositiveButton("확인", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()));
            return;
        }

        if ("outcome".equals(act)) {
            // The question extra is reused as the starting text for the free-text reason.
            String prefill = question == null ? "" : question;
            String[] opts = {"정상종료 (O)", "고장", "기타 (사유 입력)"};
            showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("운행종료 결과")
                    .setItems(opts, (d, which) -> {
                        // Item positions map to outcome codes: 0 sends "normal", 1 sends
                        // "breakdown", and 2 opens a second dialog that sends "other" with the
                        // typed reason.
                        if (which == 0) postOutcome(dispatchId, "normal", "");
                        else if (which == 1) postOutcome(dispatchId, "breakdown", "");
                        else promptReason(dispatchId, prefill);
                    })
                    .setNegativeButton("취소", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()));
            return;
        }

        // Any act not matched above ends up here, and the yes button passes the act and kind
        // unchanged to doConfirm.
        String q = question == null ? "확인하시겠어요?" : question;
        showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("투어벨")
                .setMessage(q)
                .setPositiveButton("예", (d, w) -> doConfirm(dispatchId, act, kind))
                .setNegativeButton("아니오", (d, w) -> finish())
                .setOnCancelListener(d -> finish()));
    }

    private void promptReason(int did, String prefill) {
        android.widget.EditText in = new android.widget.EditText(this);
        in.setHint("사유를 입력하세요 (예: 접촉사고·차량점검)");
        if (prefill != null && !prefill.isEmpty()) in.setText(prefill);
        // 16dp is converted to pixels, e.g. 48 px at density 3.0, and the top padding is half of
        // that.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(in);
        showCentered(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("기타 사유").setView(box)
                .setPositiveButton("저장", (d, w) -> postOutcome(did, "other", in.getText().toString().trim()))
                .setNegativeButton("취소", (d, w) -> finish())
                .setOnCancelListener(d -> finish()));
    }

    private void postOutcome(final int did, final String outcome, final String reason) {
        SharedPreferences cw = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        final int crew = cw.getInt("crewId", 0);
        final String token = cw.getString("token", "");
        // Without a stored crew id and token the request cannot be authenticated, so the activity
        // closes without posting.
        if (crew <= 0 || token.isEmpty()) { finish(); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                HttpURLConnection c = null;
                SharedPreferences cw = getSharedPreferences("commuter_widget", MODE_PRIVATE);
                try {
                    // Token, outcome and reason are percent-encoded because they can contain
                    // spaces, Korean text or '&', which would otherwise break the form fields.
                    String data = "crew=" + crew + "&token=" + Uri.encode(token)
                            + "&dispatch_id=" + did + "&act=outcome"
                            + "&outcome=" + Uri.encode(outcome)
                            + "&reason=" + Uri.encode(reason);
                    c = (HttpURLConnection) new java.net.URL(ACTION_URL).openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    c.setDoOutput(true); c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = c.getOutputStream();
                    os.write(data.getBytes("UTF-8")); os.close();
                    // Only a 200 response is parsed; any other status, a network error or invalid
                    // JSON leaves ok false.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder(); String ln;
                        while ((ln = br.readLine()) != null) sb.append(ln);
                        br.close();
                        JSONObject res = new JSONObject(sb.toString());
                        if (res.optBoolean("ok", false)) {
                            SharedPreferences.Editor ed = cw.edit();
                            // Each list is replaced only if the server sent it, so a reply without
                            // "list" keeps the cached list.
                            if (res.optJSONArray("list") != null) ed.putString("list", res.getJSONArray("list").toString());
                            if (res.optJSONArray("yList") != null) ed.putString("yList", res.getJSONArray("yList").toString());
                            ed.apply();
                            ok = true;
                        }
                    }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
                final boolean fok = ok;
                runOnUiThread(new Runnable() { @Override public void run() {
                    CommuterWidget.updateAll(getApplicationContext());
                    // On failure nothing is queued; a fresh fetch is requested instead so the
                    // widget can show the server state.
                    if (!fok) WidgetClockService.forceFetch(getApplicationContext());
                    finish();
                }});
            }
        }).start();
    }

    private boolean openNavi(String wpName) {
        // A blank name cannot build a search, so false is returned and the caller shows the
        // copied-name toast.
        if (wpName == null || wpName.trim().isEmpty()) return false;
        String enc;
        // The catch covers UnsupportedEncodingException; Uri.encode is used as a fallback encoder.
        try { enc = java.net.URLEncoder.encode(wpName, "UTF-8"); }
        catch (Exception e) { enc = Uri.encode(wpName); }
        String[] uris = new String[]{
            "tmap://search?name=" + enc,
            "kakaomap://search?q=" + enc,
            "geo:0,0?q=" + Uri.encode(wpName)
        };
        // Candidates are tried in order; startActivity throws when no app handles a scheme, and
        // the loop moves on to the next one.
        for (String uri : uris) {
            try {
                Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ni);
                return true;
            } catch (Exception e) { /* 다음 후보 */ }
        }
        return false;
    }

    private void doDelete(final int did) {
        SharedPreferences cw = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        final int crew = cw.getInt("crewId", 0);
        final String token = cw.getString("token", "");
        if (crew <= 0 || token.isEmpty()) { finish(); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                HttpURLConnection c = null;
                try {
                    // The delete form carries only crew, token and dispatch id, with no act field.
                    String data = "crew=" + crew + "&token=" + Uri.encode(token) + "&dispatch_id=" + did;
                    c = (HttpURLConnection) new java.net.URL("https://app.example/tb/widget_del.php").openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    c.setDoOutput(true); c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = c.getOutputStream();
                    os.write(data.getBytes("UTF-8")); os.close();
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder(); String ln;
                        while ((ln = br.readLine()) != null) sb.append(ln);
                        br.close();
                        // Success requires both a 200 status and "ok": true in the body; unlike
                        // the other requests, no lists are stored from the reply.
                        ok = new JSONObject(sb.toString()).optBoolean("ok", false);
                    }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
                // A fetch is forced on both success and failure, so the widget reloads its list
                // after any delete attempt.
                WidgetClockService.forceFetch(getApplicationContext());
                final boolean fok = ok;
                runOnUiThread(new Runnable() { @Override public void run() {
                    android.widget.Toast.makeText(ConfirmActivity.this,
                            fok ? "삭제됨" : "삭제 실패", android.widget.Toast.LENGTH_SHORT).show();
                    finish();
                }});
            }
        }).start();
    }

    // 장소 URL을 연다. 실패하면 네이버지도 또는 길안내 앱으로 폴백.
    private boolean openUrl(String url, String wpName, boolean forceNaver) {
        try {
            // Uri.parse accepts any string, so a bad url usually fails only at startActivity,
            // which the catch below turns into the name-based fallback.
            Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(vi);
            return true;
        } catch (Exception e) { /* URL 열기 실패 → 아래 폴백 */ }
        // forceNaver mirrors the act chosen in onCreate, so the fallback uses the same chain the
        // user picked.
        return forceNaver ? openNaver(wpName) : openNavi(wpName);
    }

    // 네이버지도: nmap://search?query → 앱 없으면 웹(map.naver.com) 폴백.
    private boolean openNaver(String wpName) {
        if (wpName == null || wpName.trim().isEmpty()) return false;
        String enc;
        try { enc = java.net.URLEncoder.encode(wpName, "UTF-8"); }
        catch (Exception e) { enc = Uri.encode(wpName); }
        String[] uris = new String[]{
            "nmap://search?query=" + enc + "&appname=com.prinora.busalarm",
            "https://map.naver.com/v5/search/" + enc
        };
        for (String uri : uris) {
            try {
                Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ni);
                return true;
            } catch (Exception e) { /* 다음 후보 */ }
        }
        return false;
    }

    /**
     * Used by both doConfirm and postOutcome; doDelete posts to its own endpoint.
     */
    static final String ACTION_URL = "https://app.example/tb/widget_action.php";

    // AlertDialog를 화면 정중앙으로 띄운다
    private void showCentered(AlertDialog.Builder b) {
        // The window exists only after create(), which is why gravity is set between create and
        // show.
        AlertDialog d = b.create();
        if (d.getWindow() != null) d.getWindow().setGravity(Gravity.CENTER);
        d.show();
    }

    private void doConfirm(final int did, final String act, final String kind) {
        SharedPreferences cw = getSharedPreferences("commuter_widget", MODE_PRIVATE);
        final int crew = cw.getInt("crewId", 0);
        final String token = cw.getString("token", "");
        if (crew <= 0 || token.isEmpty()) { finish(); return; }
        // A missing kind defaults to "login", and that value is used for the post, the offline
        // queue and alarm cancellation.
        final String fkind = (kind == null ? "login" : kind);
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                HttpURLConnection c = null;
                SharedPreferences cw = getSharedPreferences("commuter_widget", MODE_PRIVATE);
                try {
                    String data = "crew=" + crew + "&token=" + Uri.encode(token)
                            + "&dispatch_id=" + did + "&act=" + Uri.encode(act)
                            + "&kind=" + Uri.encode(fkind);
                    c = (HttpURLConnection) new java.net.URL(ACTION_URL).openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    c.setDoOutput(true); c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = c.getOutputStream();
                    os.write(data.getBytes("UTF-8")); os.close();
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder(); String ln;
                        while ((ln = br.readLine()) != null) sb.append(ln);
                        br.close();
                        JSONObject res = new JSONObject(sb.toString());
                        if (res.optBoolean("ok", false)) {
                            ok = true;
                            SharedPreferences.Editor ed = cw.edit();
                            // Unlike postOutcome, a successful reply without "list" stores an
                            // empty array, which clears the cached list.
                            ed.putString("list", res.optJSONArray("list") != null ? res.getJSONArray("list").toString() : "[]");
                            if (res.optJSONArray("yList") != null) ed.putString("yList", res.getJSONArray("yList").toString());
                            ed.apply();
                        }
                    }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }

                if (!ok) {   // 전송 실패 → 오프라인 큐에 넣고 로컬에 즉시 반영
                    WidgetSync.enqueue(getApplicationContext(), did, act, fkind);
                    WidgetSync.applyLocal(getApplicationContext(), did, act, fkind);
                }
                // Alarms are cancelled whether or not the post succeeded, so the user's
                // confirmation silences that dispatch's alarms even while offline.
                cancelSeries(getApplicationContext(), did, fkind);

                runOnUiThread(new Runnable() { @Override public void run() {
                    CommuterWidget.updateAll(getApplicationContext());
                    finish();
                }});
            }
        }).start();
    }

    // 해당 배차의 묶음 알람 전부 취소 (요청 코드 = dispatchId*100 + 단계별 코드)
    static void cancelSeries(Context ctx, int did, String kind) {
        // Alarms are matched by request code and an intent aimed at AlarmReceiver; extras are
        // ignored when matching, so an Intent with no extras still finds the scheduled alarm.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int[] bases;
        // Example: dispatch 7 with kind "login" cancels codes 740 to 751. An unknown kind such as
        // "done" cancels 720 to 731 and 740 to 751. Codes stay separate between dispatches only
        // while every offset plus 11 stays below 100.
        if ("wake".equals(kind)) bases = new int[]{did * 100 + 20};
        else if ("login".equals(kind)) bases = new int[]{did * 100 + 40};
        else if ("move".equals(kind)) bases = new int[]{did * 100 + 80, did * 100 + 81};
        else bases = new int[]{did * 100 + 20, did * 100 + 40};
        for (int base : bases)
            for (int i = 0; i < 12; i++)
                am.cancel(PendingIntent.getBroadcast(ctx, base + i,
                    new Intent(ctx, AlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // 단일 알람(+10, +70)도 함께 취소
        int[] others = { did * 100 + 10, did * 100 + 70 };
        // For dispatch 7 this also cancels codes 710 and 770, whatever the kind.
        for (int base : others) {
            am.cancel(PendingIntent.getBroadcast(ctx, base,
                new Intent(ctx, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
