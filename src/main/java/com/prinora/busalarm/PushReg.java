/*
 * Keeps the push token in the commuter_widget preferences and posts it to the registration
 * endpoint on a new thread. The post happens only once a crew id, a sign-in token and a push token
 * are all present. saveToken and AlarmPlugin.setLogin each write part of that state, so register
 * does no work until both have run.
 */
package com.prinora.busalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FCM 푸시 토큰 보관·서버 등록.
 * 토큰은 commuter_widget.push_token 에 두고, 로그인(crewId + token)이 있을 때 서버에 등록한다.
 */
final class PushReg {

    static final String REG_URL = "https://app.example/tb/push_register.php";

    private PushReg() {}

    static void saveToken(Context ctx, String pushToken) {
        ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit()
                .putString("push_token", pushToken == null ? "" : pushToken).apply();
    }

    /** crewId·token·푸시 토큰이 모두 있으면 백그라운드에서 등록. 실패는 조용히(다음 로그인/토큰 갱신 때 다시). */
    static void register(Context ctx) {
        // Reads all three values from the same preferences file that AlarmPlugin.setLogin and
        // saveToken write.
        SharedPreferences sp = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        final int crew = sp.getInt("crewId", 0);
        final String token = sp.getString("token", "");
        final String push = sp.getString("push_token", "");
        // A crew id of zero or below, or either token empty, means there is nothing to send;
        // saving the push token before sign-in therefore leaves register silent.
        if (crew <= 0 || token.isEmpty() || push.isEmpty()) return;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Both tokens are URL-encoded; the crew id is numeric and needs no encoding.
                String data = "crew=" + crew + "&token=" + Uri.encode(token) + "&push_token=" + Uri.encode(push);
                c = (HttpURLConnection) new URL(REG_URL).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setDoOutput(true); c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = c.getOutputStream();
                os.write(data.getBytes("UTF-8")); os.close();
                // Reading the response code makes the request complete; the status itself is not
                // checked.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }
}
