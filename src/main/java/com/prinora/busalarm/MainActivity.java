package com.prinora.busalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 앱 본체 — 출퇴근 화면(웹 페이지)을 WebView 로 띄운다.
 *  - extra "openUrl" 이 있으면 그 페이지, 없으면 출퇴근 화면(AddPopupActivity.APP_ORIGIN).
 *  - JS 브리지 "AlarmPlugin" 등록 (로그인 전달·알람·카운트다운·지키미·음악).
 *  - 위젯 행 탭(extra "act") → ConfirmActivity, 알람 해제(confirmDispatchId) → 그 단계 확인.
 */
public class MainActivity extends Activity {

    private WebView web;
    private AlarmPlugin plugin;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        plugin = new AlarmPlugin(this, web);
        web.addJavascriptInterface(plugin, "AlarmPlugin");
        // 세션 유지 — 팝업 WebView 와 같은 CookieManager 를 쓴다.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        setContentView(web);
        String url = getIntent().getStringExtra("openUrl");
        web.loadUrl(url != null && !url.isEmpty() ? url : AddPopupActivity.APP_ORIGIN);
        route(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 위젯·팝업이 SINGLE_TOP 으로 다시 부르면 여기로 온다.
        setIntent(intent);
        String url = intent.getStringExtra("openUrl");
        if (url != null && !url.isEmpty()) web.loadUrl(url);
        route(intent);
    }

    // 위젯 행 버튼(act) 은 그대로 ConfirmActivity 로, 알람 해제는 그 배차·단계의 확인으로 넘긴다.
    private void route(Intent in) {
        if (in.getStringExtra("act") != null) {
            Intent ci = new Intent(this, ConfirmActivity.class);
            ci.putExtras(in);
            startActivity(ci);
        } else if (in.getIntExtra("confirmDispatchId", 0) > 0) {
            Intent ci = new Intent(this, ConfirmActivity.class);
            ci.putExtra("act", "confirm");
            ci.putExtra("dispatchId", in.getIntExtra("confirmDispatchId", 0));
            ci.putExtra("kind", in.getStringExtra("confirmKind"));
            startActivity(ci);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        if (plugin != null) plugin.detach();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
