/*
 * Loads the URL passed in the launching Intent into a WebView inside a centred card over a dimmed
 * full-screen backdrop. onCreate checks that URL against APP_ORIGIN, builds the whole view tree in
 * code, then loads the page. The popup closes on a backdrop tap, the header button, Back, or a
 * call from page script through the Bridge object. Cookies are flushed on every pause, and the
 * WebView is destroyed with the activity.
 */
package com.prinora.busalarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 반투명 중앙 팝업 안에 "앱 화면 그대로" (전달받은 url) 를 WebView 로 띄운다.
 * 사용자는 익숙한 앱 화면에서 배차를 입력/수정한다.
 *
 * JS 브리지 "AndroidAdd":
 *  - saved()   : 위젯 데이터 즉시 재조회 후 팝업 닫기.
 *  - openApp() : MainActivity 로 출퇴근 화면을 연 뒤 팝업 닫기.
 */
public class AddPopupActivity extends Activity {
    /**
     * isAppUrl uses only the scheme, host and port of this value and ignores its path, while
     * openApp passes the whole string to MainActivity.
     */
    static final String APP_ORIGIN = "https://tourbell.example/tb/commute.php";

    /**
     * Created only after the URL passes the check, so it stays null when onCreate finishes early;
     * onDestroy relies on that.
     */
    private WebView web;

    /**
     * Converts density-independent pixels to device pixels, rounded to nearest: at density 2.625,
     * dp(14) is 36.75, which becomes 37.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * True only when scheme and host match ignoring case and ports match exactly. Uri.getPort
     * returns -1 when no port is written, so an explicit :443 does not match a URL without one. A
     * URL with no scheme gives null, which equalsIgnoreCase treats as no match.
     */
    private static boolean isAppUrl(String url) {
        Uri u = Uri.parse(url);
        Uri o = Uri.parse(APP_ORIGIN);
        return o.getScheme().equalsIgnoreCase(u.getScheme())
                && o.getHost().equalsIgnoreCase(u.getHost())
                && o.getPort() == u.getPort();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before the URL check, so the caller gets RESULT_OK even when the activity finishes
        // at once.
        setResult(RESULT_OK);
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty() || !isAppUrl(url)) { finish(); return; }

        // ── 반투명 풀스크린 scrim ──
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(v -> finish());   // 바깥 탭 = 시트 닫기

        // ── 화면 가운데 둥근 키오스크 시트 ──
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);                  // 시트 탭이 scrim 닫기로 새지 않게
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(14));
        card.setBackground(cardBg);
        // Width and height are truncated fractions of the screen: on a 1080x2340 screen the card
        // is 1015 by 2106 pixels.
        int cardW = (int) (getResources().getDisplayMetrics().widthPixels * 0.94);
        int cardH = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
        card.setLayoutParams(new FrameLayout.LayoutParams(
                cardW, cardH, Gravity.CENTER));

        // ── 헤더 ──
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable headBg = new GradientDrawable();
        headBg.setColor(0xFF0D47A1);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded, matching the card's radius above the square-edged WebView.
        headBg.setCornerRadii(new float[] {
                dp(14), dp(14), dp(14), dp(14), 0, 0, 0, 0 });
        head.setBackground(headBg);
        head.setPadding(dp(16), dp(12), dp(10), dp(12));

        // The text anywhere in the URL, path or query, counts as edit mode; it only picks the
        // fallback title when no title extra is given.
        boolean isEdit = url.contains("edit=");
        String passedTitle = getIntent().getStringExtra("title");
        TextView ttl = new TextView(this);
        ttl.setText(passedTitle != null && !passedTitle.isEmpty()
                ? passedTitle : (isEdit ? "✏ 배차 수정" : "➕ 배차 입력"));
        ttl.setTextColor(Color.WHITE);
        ttl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        ttl.setTypeface(ttl.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ttl.setLayoutParams(tlp);
        head.addView(ttl);

        TextView close = new TextView(this);
        close.setText("✕ 닫기");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        close.setTypeface(close.getTypeface(), Typeface.BOLD);
        close.setPadding(dp(12), dp(8), dp(8), dp(8));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(0x33FFFFFF);
        closeBg.setCornerRadius(dp(8));
        close.setBackground(closeBg);
        close.setOnClickListener(v -> finish());
        head.addView(close);
        card.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── 본문 WebView (앱 화면 그대로) ──
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "AndroidAdd");
        // 세션 유지 — 별도 WebView 도 같은 앱 프로세스의 CookieManager 를 공유한다.
        {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(web, true);
        }
        // Zero height with weight 1 makes the WebView fill whatever height the header leaves in
        // the card.
        card.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(card);
        setContentView(root);
        web.loadUrl(url);
    }

    @Override public void onBackPressed() { finish(); }
    @Override protected void onPause() {
        super.onPause();
        // 쿠키를 즉시 디스크에 기록.
        CookieManager.getInstance().flush();
    }
    @Override protected void onDestroy() {
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /**
     * JavaScript-facing methods run on a WebView background thread, not the UI thread, so each one
     * posts its finish through runOnUiThread.
     */
    private class Bridge {
        /** '앱으로 돌아가기' → MainActivity 로 출퇴근 화면을 열고 시트를 닫음. */
        @JavascriptInterface public void openApp() {
            Intent home = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is required because the start uses the application context; SINGLE_TOP lets
            // a MainActivity already on top take the intent instead of stacking a copy.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            home.putExtra("openUrl", APP_ORIGIN);
            // A failed start is swallowed and the popup still closes.
            try { startActivity(home); } catch (Exception ignored) {}
            // The isFinishing check skips a second finish when the user has already closed the
            // sheet.
            runOnUiThread(() -> { if (!isFinishing()) finish(); });
        }

        /** 저장 성공 → 위젯 재조회 후 시트 닫음. */
        @JavascriptInterface public void saved() {
            // 즉시 재조회 → 등록/수정 직후 위젯 배차 정보 갱신.
            WidgetClockService.forceFetch(getApplicationContext());
            runOnUiThread(() -> { if (!isFinishing()) finish(); });
        }
    }
}
