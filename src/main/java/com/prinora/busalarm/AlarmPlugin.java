/*
 * Exposes methods that page JavaScript calls to do four kinds of work: store sign-in and alarm
 * settings in the commuter_widget preferences, start or stop the guard, move-watch, music and
 * countdown services, schedule dispatch alarms through AlarmManager that broadcast to
 * AlarmReceiver, and push location fixes back to the page. The most recently constructed instance
 * sits in a static slot, so the static emitLocation can inject a JavaScript event into that
 * instance's WebView. detach clears the slot only while it still points at the caller, so
 * destroying an older page does not unhook a newer one. Every service start goes through startFg,
 * which picks the foreground variant on API 26+ and swallows start failures.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * 페이지 JS 브리지 "AlarmPlugin" (MainActivity 가 등록).
 *  - 로그인 전달(crewId/token) → 푸시 등록 + 위젯 재조회
 *  - 알람 세기·카운트다운 통보 방식 저장
 *  - 운전 지키미(GuardService)·이동 감지(MoveWatchService)·음악(MusicService)·카운트다운(CountdownService)
 *  - 배차 알람 예약(AlarmManager → AlarmReceiver)
 *  - 지키미 위치 → 페이지로 전달(emitLocation)
 */
public class AlarmPlugin {

    /** 지금 페이지를 띄운 브리지 (위치 전달 대상). 페이지가 닫히면 null. */
    private static AlarmPlugin sPage;

    /**
     * Activity whose UI thread runs the script injection in emitLocation.
     */
    private final Activity act;
    private final WebView web;
    /**
     * Application context used for preferences, service starts and PendingIntents; it outlives the
     * activity.
     */
    private final Context ctx;

    /**
     * Registers itself as the current page, replacing any earlier instance, so location events go
     * to the newest WebView.
     */
    AlarmPlugin(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        this.ctx = act.getApplicationContext();
        sPage = this;
    }

    /**
     * Identity check keeps a later-created page registered when an older one is torn down.
     */
    void detach() { if (sPage == this) sPage = null; }

    /**
     * A null token is stored as an empty string, which PushReg.register treats as signed out.
     * Registration and the widget refetch come after apply(), which updates the in-memory
     * preferences at once, so both read the new values.
     */
    @JavascriptInterface public void setLogin(int crewId, String token) {
        ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit()
                .putInt("crewId", crewId).putString("token", token == null ? "" : token).apply();
        PushReg.register(ctx);
        WidgetClockService.forceFetch(ctx);
    }

    /**
     * A null level removes the key, as SharedPreferences does for putString with null.
     */
    @JavascriptInterface public void setAlarmLevel(String level) {
        ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit().putString("alarm_level", level).apply();
    }

    @JavascriptInterface public void setCountdownAlert(String mode) {
        ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit().putString("cd_alert", mode).apply();
    }

    @JavascriptInterface public void startGuard() { startFg(new Intent(ctx, GuardService.class)); }
    /**
     * The stop command uses plain startService rather than startFg, so it does not ask for a
     * foreground start.
     */
    @JavascriptInterface public void stopGuard() { ctx.startService(new Intent(ctx, GuardService.class).setAction("STOP")); }

    @JavascriptInterface public void watchMove(int dispatchId) {
        // dispatchId travels as an int extra to the move-watch service.
        startFg(new Intent(ctx, MoveWatchService.class).putExtra("dispatchId", dispatchId));
    }
    @JavascriptInterface public void stopMoveWatch() { ctx.startService(new Intent(ctx, MoveWatchService.class).setAction("STOP")); }

    /** urisJson / titlesJson = JSON 문자열 배열 */
    @JavascriptInterface public void playMusic(String urisJson, String titlesJson, int index) {
        // If either JSON list fails to parse it becomes an empty array, so the two arrays can
        // differ in length; index is passed as given.
        Intent i = new Intent(ctx, MusicService.class).setAction("PLAY");
        i.putExtra("uris", strings(urisJson));
        i.putExtra("titles", strings(titlesJson));
        i.putExtra("index", index);
        startFg(i);
    }

    /** PAUSE / RESUME / NEXT / PREV / STOP — 실행 중인 음악 서비스에 전달 */
    @JavascriptInterface public void musicCommand(String action) {
        // The action string is forwarded unchanged, so its spelling must match what the music
        // service handles.
        ctx.startService(new Intent(ctx, MusicService.class).setAction(action));
    }

    /** kind: cd10(10초 전) / cd1~cd5(분 전), target = 출발 시각(ms) */
    @JavascriptInterface public void countdown(String kind, long target, String route, String hm, String shift) {
        // All five values go to the countdown service as extras; target is epoch milliseconds.
        Intent i = new Intent(ctx, CountdownService.class);
        i.putExtra("kind", kind);
        i.putExtra("target", target);
        i.putExtra("route", route);
        i.putExtra("hm", hm);
        i.putExtra("shift", shift);
        startFg(i);
    }

    /**
     * 배차 알람 예약. 요청 코드 = dispatchId*100 + 단계 코드(wake 20 / login 40 / move 80) + step,
     * ConfirmActivity.cancelSeries 가 같은 코드·같은 Intent 로 취소한다.
     */
    @JavascriptInterface public void scheduleAlarm(int dispatchId, String kind, int step, long atMs, String title, String body) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Example: dispatch 101, kind wake, step 2 gives 10100 + 20 + 2 = 10122. Any kind other
        // than wake or move, including null, takes the login offset 40. Wake steps 0–19 land on
        // offsets 20–39.
        int code = dispatchId * 100 + ("wake".equals(kind) ? 20 : "move".equals(kind) ? 80 : 40) + step;
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.putExtra("title", title);
        i.putExtra("body", body);
        i.putExtra("id", code);
        i.putExtra("dispatchId", dispatchId);
        i.putExtra("kind", kind);
        // FLAG_UPDATE_CURRENT replaces the extras when the same code is scheduled again, so
        // rescheduling a step moves it rather than adding a second alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 정확 알람 권한이 없으면(API 31+) 부정확 알람으로라도 예약
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    }

    /** GuardService 의 위치 fix → 열린 페이지에 'guardLocation' 이벤트로 전달. 페이지 없으면 무시. */
    static void emitLocation(double lat, double lng, double speed, double bearing, double accuracy, long time) {
        // Reads the static once so the null check and the later use refer to the same instance.
        final AlarmPlugin p = sPage;
        if (p == null) return;
        // Numbers are concatenated as Java number text, e.g. lat 37.5 becomes lat:37.5 inside the
        // event detail object.
        final String js = "window.dispatchEvent(new CustomEvent('guardLocation',{detail:{lat:" + lat
                + ",lng:" + lng + ",speed:" + speed + ",bearing:" + bearing
                + ",accuracy:" + accuracy + ",time:" + time + "}}))";
        // Re-checks on the UI thread so a page detached between posting and running receives no
        // script.
        p.act.runOnUiThread(() -> { if (sPage == p) p.web.evaluateJavascript(js, null); });
    }

    // 서비스 기동: API26 이상은 startForegroundService
    private void startFg(Intent i) {
        // Any exception from the start is swallowed, so the JavaScript call returns normally even
        // if the service did not start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    /**
     * Missing entries become empty strings through optString; null or malformed JSON yields an
     * empty array instead of throwing.
     */
    private static String[] strings(String json) {
        try {
            JSONArray a = new JSONArray(json);
            String[] out = new String[a.length()];
            for (int i = 0; i < out.length; i++) out[i] = a.optString(i, "");
            return out;
        } catch (Exception e) { return new String[0]; }
    }
}
