/*
 * Keeps a queue of confirm and complete actions as a JSON array string under pending, next to the
 * cached dispatch list under list, both in the commuter_widget preferences. enqueue appends an
 * entry, and applyLocal edits the cached dispatch so the widget shows the result at once. flush
 * later posts queued entries in order to ConfirmActivity.ACTION_URL using the stored crew id and
 * token. Every non-private method is static synchronized on the class, so their read-modify-write
 * steps on the preferences do not interleave.
 */
package com.prinora.busalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 오프라인 확인 큐 (commuter_widget.pending).
 * 전송에 실패한 확인/완료를 쌓아 두고 위젯 캐시(list)에 바로 반영했다가,
 * 다음 피드 조회 전에 순서대로 서버(ConfirmActivity.ACTION_URL)에 올린다.
 */
final class WidgetSync {

    private WidgetSync() {}

    static synchronized void enqueue(Context ctx, int did, String act, String kind) {
        SharedPreferences sp = prefs(ctx);
        JSONArray q = pending(sp);
        // If building the entry throws, the queue is written back unchanged.
        try { q.put(new JSONObject().put("did", did).put("act", act).put("kind", kind)); } catch (Exception ignored) {}
        sp.edit().putString("pending", q.toString()).apply();
    }

    /** 서버가 할 일을 캐시(list)의 그 배차에 먼저 적용: 운행준비·출근통보·로그인·운행완료. */
    static synchronized void applyLocal(Context ctx, int did, String act, String kind) {
        SharedPreferences sp = prefs(ctx);
        try {
            JSONArray arr = new JSONArray(sp.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                // Skips non-objects and other ids; every entry with a matching id is updated, not
                // just the first.
                if (s == null || s.optInt("id", 0) != did) continue;
                // complete takes precedence over kind: act complete with kind wake sets status to
                // 종료 and leaves wakeConfirmed untouched. A kind not listed changes nothing.
                if ("complete".equals(act) || "complete".equals(kind)) s.put("status", "종료");
                else if ("wake".equals(kind)) s.put("wakeConfirmed", true);
                else if ("move".equals(kind)) s.put("commuteNotified", true);
                else if ("login".equals(kind)) s.put("status", "확인");
            }
            // Parse failure of the cached list skips the write, leaving the cache as it was.
            sp.edit().putString("list", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * 쌓인 확인을 순서대로 전송(블로킹 — 백그라운드 스레드에서). 200 응답분은 큐에서 빼고,
     * 첫 실패에서 멈춰 나머지를 남긴다. 남은 것이 없을 때만 true.
     */
    static synchronized boolean flush(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        JSONArray q = pending(sp);
        // An empty queue counts as flushed even without a sign-in.
        if (q.length() == 0) return true;
        int crew = sp.getInt("crewId", 0);
        String token = sp.getString("token", "");
        // Without sign-in nothing is sent and the queue is kept intact.
        if (crew <= 0 || token.isEmpty()) return false;
        int sent = 0;
        for (; sent < q.length(); sent++) {
            JSONObject it = q.optJSONObject(sent);
            // Null entries are stepped over and dropped along with the sent ones. The loop stops
            // at the first failed post to keep order: with three entries and the second failing,
            // sent is 1 and two remain.
            if (it != null && !post(crew, token, it)) break;
        }
        JSONArray rest = new JSONArray();
        for (int i = sent; i < q.length(); i++) rest.put(q.opt(i));
        sp.edit().putString("pending", rest.toString()).apply();
        return rest.length() == 0;
    }

    // doConfirm 과 같은 필드로 POST, HTTP 200 이면 전송 완료
    private static boolean post(int crew, String token, JSONObject it) {
        HttpURLConnection c = null;
        try {
            String data = "crew=" + crew + "&token=" + Uri.encode(token)
                    + "&dispatch_id=" + it.optInt("did", 0) + "&act=" + Uri.encode(it.optString("act", ""))
                    + "&kind=" + Uri.encode(it.optString("kind", ""));
            c = (HttpURLConnection) new URL(ConfirmActivity.ACTION_URL).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setDoOutput(true); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = c.getOutputStream();
            os.write(data.getBytes("UTF-8")); os.close();
            // Only status 200 counts as delivered; any other status or an exception leaves the
            // entry queued.
            return c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally { if (c != null) c.disconnect(); }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
    }

    private static JSONArray pending(SharedPreferences sp) {
        // A corrupt stored queue reads as empty, so the next write replaces it.
        try { return new JSONArray(sp.getString("pending", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
}
