/*
 * Runs a home-screen widget that shows a bitmap clock and date, a dispatch list filled by a
 * RemoteViewsService adapter, done/planned count cards and a menu bar of page shortcuts. All state
 * lives in the "commuter_widget" SharedPreferences file: the cached JSON arrays "list" and
 * "yList", the expanded-item ids "wpOpen", plus "roll_phase", "blink" and "auth_fail". render
 * builds the full RemoteViews for one widget and then asks its adapter to reload. tickClock and
 * cycleList push partial updates only, and rollList only asks the adapters to reload data.
 * Broadcast actions handled in onReceive edit the prefs and then rerender every widget through
 * updateAll.
 */
package com.prinora.busalarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 출근 배차 홈위젯 — 시계, 배차 리스트(RemoteViewsService), 하단 완료/예정 카드, 메뉴바.
 */
public class CommuterWidget extends AppWidgetProvider {

    // CTA 버튼 3종 정의
    static final String[] CTA_LABEL = { "🏃 출근하는 러닝맨", "🔔 초강력 푸시알람", "🧭 T맵·N네이버 운행안내" };
    /**
     * Parallel to CTA_LABEL and CTA_URL: index i in each of the three arrays describes the same
     * button.
     */
    static final int[]    CTA_COLOR = { 0xFFA5EABF, 0xFFD8CCFF, 0xFFEBC57E };
    static final String[] CTA_URL   = { "https://commute.example/tb/commute.php?sell=1", "https://commute.example/tb/commute.php?sell=1", "https://commute.example/tb/commute.php?sell=1" };
    // 네이버/티맵 버튼 채움색
    static final int CTA_NAVER_COLOR = 0xFF2F5BD8;
    static final int CTA_TMAP_COLOR  = 0xFF4FC3F7;
    // DSEG7 — 시계 폰트. 처음 쓸 때 로드.
    private static Typeface sDseg;

    /**
     * Handled without any rerender; onReceive only forces a fetch in WidgetClockService.
     */
    static final String ACTION_REFRESH = "com.prinora.busalarm.WIDGET_REFRESH";
    // 리스트 모드 토글 액션 (0↔1)
    static final String ACTION_TOGGLE = "com.prinora.busalarm.WIDGET_TOGGLE";
    // 리스트 모드 지정 액션 (extra "mode")
    static final String ACTION_SETMODE = "com.prinora.busalarm.WIDGET_SETMODE";

    /**
     * The custom actions return early so they never reach AppWidgetProvider; every other broadcast
     * falls through to super, which routes update, enable and disable to the callbacks below.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            WidgetClockService.forceFetch(ctx.getApplicationContext());
            return;
        }
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            // The new mode is the current one plus one, modulo 2, so 0 becomes 1 and 1 becomes 0.
            // Clearing wpOpen in the same edit collapses any expanded item, because row counts
            // depend on the mode.
            int mode = (listMode(ctx) + 1) % 2;
            ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit()
                    .putInt("list_mode", mode).putString("wpOpen", "").apply();
            updateAll(ctx);
            return;
        }
        if (ACTION_SETMODE.equals(intent.getAction())) {
            // Any extra other than exactly 1, including a missing extra that defaults to 0, stores
            // mode 0.
            int mode = intent.getIntExtra("mode", 0) == 1 ? 1 : 0;
            ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit()
                    .putInt("list_mode", mode).putString("wpOpen", "").apply();
            updateAll(ctx);
            return;
        }
        super.onReceive(ctx, intent);
    }

    // 시계 서비스 시작/중지: onUpdate·onEnabled에서 시작, 마지막 위젯 제거(onDisabled) 시 중지.
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget is fully rendered first. The clock service is then started on every update,
        // not only when the first widget is enabled.
        for (int id : ids) render(ctx, mgr, id);
        CommuterWidget.startClock(ctx);
    }

    @Override
    public void onEnabled(Context ctx) {
        CommuterWidget.startClock(ctx);
    }

    @Override
    public void onDisabled(Context ctx) {
        // Stops the clock service once the last instance of this widget is removed.
        ctx.stopService(new Intent(ctx, WidgetClockService.class));
    }

    // API26 이상은 startForegroundService, 그 아래는 일반 startService.
    static void startClock(Context ctx) {
        Intent si = new Intent(ctx, WidgetClockService.class);
        // Any exception from the start call is swallowed, so onUpdate and onEnabled still return
        // normally when the system refuses the start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(si);
            else ctx.startService(si);
        } catch (Exception ignore) {
            // 서비스 시작 거부 시 조용히 무시
        }
    }

    // 모든 위젯 강제 리빌드
    static void updateAll(Context ctx) {
        // Fully renders every instance of this provider. Each render call also triggers an adapter
        // reload.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CommuterWidget.class));
        for (int id : ids) render(ctx, mgr, id);
    }

    // 리스트 어댑터 데이터 재생성 요청 (모든 위젯)
    static void rollList(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CommuterWidget.class));
        for (int id : ids) {
            // Each widget id is wrapped in its own try, so one failing id does not stop the
            // notification for the rest.
            try { mgr.notifyAppWidgetViewDataChanged(id, R.id.w_list); } catch (Exception ignore) {}
        }
    }

    // ─── 순환 오프셋(roll_phase) ───
    private static final int ROLL_MOD = 6; // phase 주기
    /**
     * Defaults to 0 when unset. togglePhase keeps the value in the range 0 to ROLL_MOD-1.
     */
    static int rollPhase(Context ctx) { return ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).getInt("roll_phase", 0); }
    static void togglePhase(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        // Advances the phase with wraparound: 4 becomes 5, and 5 becomes (5+1)%6 = 0.
        p.edit().putInt("roll_phase", (rollPhase(ctx) + 1) % ROLL_MOD).apply();
        rollList(ctx); // phase 변경 → 리스트 데이터 재생성
    }
    // 러닝맨 깜빡임 토글 — 기본 ON.
    static boolean blinkOn(Context ctx) {
        // A missing key reads as true, so blinking is on until toggled.
        return ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).getBoolean("blink", true);
    }
    static void toggleBlink(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        // Reads the current value through blinkOn and stores its negation. The first toggle on a
        // fresh install therefore writes false.
        p.edit().putBoolean("blink", !blinkOn(ctx)).apply();
        rollList(ctx); // 리스트 재생성 → 새 blink값 반영
    }
    // 리스트 모드: 항상 0(예정 리스트).
    static int listMode(Context ctx) {
        // The stored "list_mode" is not read here, so every caller sees 0 and reads the "list"
        // cache rather than "yList".
        return 0;
    }

    // 현재 모드 리스트에 '종료'가 아닌 배차가 하나라도 있는지
    static boolean hasActiveBadge(Context ctx) {
        // A missing key yields "[]", which parses to an empty array and returns false.
        String cache = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE)
                .getString(listMode(ctx) == 1 ? "yList" : "list", "[]");
        if (cache == null || cache.isEmpty()) return false;
        try {
            JSONArray arr = new JSONArray(cache);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                // Null entries are skipped. An entry without a status counts as active, because ""
                // never equals "종료".
                if (s != null && !s.optString("status", "").equals("종료")) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }
    // 리스트 스크롤 위치를 pos(행 수로 modulo)로 이동. 2행 이상일 때만, partiallyUpdate로 부분갱신.
    static void cycleList(Context ctx, int pos) {
        // The scroll target wraps by the row count; for example, 5 rows and pos 12 give row 2.
        // With fewer than 2 rows there is nothing to cycle, so nothing is sent.
        int rows = rowCount(ctx);
        if (rows < 2) return;
        int at = pos % rows;
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CommuterWidget.class));
        if (ids.length == 0) return;
        // A fresh RemoteViews carrying only the scroll action, applied with
        // partiallyUpdateAppWidget, so the other views keep their current state.
        RemoteViews ph = new RemoteViews(ctx.getPackageName(), R.layout.widget_commuter);
        ph.setScrollPosition(R.id.w_list, at);
        for (int id : ids) try { mgr.partiallyUpdateAppWidget(id, ph); } catch (Exception ignore) {}
    }

    // 리스트 실제 렌더 행 수 = 날짜헤더 + 항목 + 펼친 항목의 경유지(wp) + 진행중 추가행.
    static int rowCount(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        // Dates are zero-padded yyyy-MM-dd strings, so String.compareTo orders them the same way
        // as calendar order. Item dates must use the same format for the filters below to hold.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        boolean past = listMode(ctx) == 1;
        String cache = p.getString(past ? "yList" : "list", "[]");
        if (cache == null || cache.isEmpty()) return 0;
        Set<Integer> open = wpOpen(ctx);
        try {
            // n counts rendered rows, and last holds the previous item's date, so a header row is
            // counted each time the date changes. Items dated A, A, B with none expanded give 2
            // headers + 3 items = 5. The first undated item also gets a header, since
            // "".equals(null) is false.
            JSONArray arr = new JSONArray(cache); int n = 0; String last = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i); if (s == null) continue;
                String date = s.optString("date", "");
                // Only in the upcoming mode are items dated before today dropped; undated items
                // are always kept.
                if (!past && !date.isEmpty() && date.compareTo(today) < 0) continue; // 예정 모드에선 지난 날짜 제외
                if (!date.equals(last)) { n++; last = date; }
                n++;
                // An expanded item adds one row for each entry of its "wp" array.
                if (open.contains(s.optInt("id", 0))) {
                    JSONArray wp = s.optJSONArray("wp"); if (wp != null) n += wp.length();
                    // 종료 전이고 오늘 이후 날짜면 1줄 추가
                    // An expanded item gets one extra row only while not ended and dated today, in
                    // the future or undated.
                    if (!s.optString("status", "").equals("종료") && (date.isEmpty() || date.compareTo(today) >= 0)) n += 1;
                }
            }
            // Any parse error returns 0, which makes cycleList do nothing.
            return n;
        } catch (Exception e) { return 0; }
    }

    // 펼친 배차 id 집합
    static Set<Integer> wpOpen(Context ctx) {
        // Parses a comma-separated id string, skipping blanks and non-numeric tokens: "12, x,7"
        // gives {12, 7}, and "" gives an empty set.
        Set<Integer> s = new HashSet<>();
        String j = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).getString("wpOpen", "");
        if (j != null) for (String t : j.split(",")) { t = t.trim(); if (!t.isEmpty()) try { s.add(Integer.parseInt(t)); } catch (Exception ig) {} }
        return s;
    }
    static boolean isWpOpen(Context ctx, int id) { return wpOpen(ctx).contains(id); }

    // 펼침 토글 (한 곳만 펼침 = 아코디언)
    static void toggleWp(Context ctx, int id) {
        // The stored string ends up holding at most one id: collapsing writes "", and expanding
        // writes only the new id, which drops every other id.
        Set<Integer> s = wpOpen(ctx);
        String val;
        if (s.contains(id)) val = "";           // 이미 펼친 배차 → 접기
        else val = String.valueOf(id);          // 새 배차 → 그것만 펼침(나머지 접힘)
        ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).edit().putString("wpOpen", val).apply();
        // A full render is used rather than rollList; render ends with the adapter reload, so the
        // new row count takes effect.
        updateAll(ctx); // 행 수가 바뀌므로 리스트 재조립
    }

    // 시계 갱신 틱: 전체 리빌드 없이 시계·날짜만 부분업데이트.
    static void tickClock(Context ctx) {
        // Draws a new clock bitmap and date text on each tick and sends only those views, so the
        // list and cards are untouched.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CommuterWidget.class));
        if (ids.length == 0) return;
        RemoteViews ph = new RemoteViews(ctx.getPackageName(), R.layout.widget_commuter);
        setClock(ctx, ph);
        for (int id : ids) {
            try { mgr.partiallyUpdateAppWidget(id, ph); } catch (Exception ignore) {}
        }
    }

    /**
     * Builds one widget from scratch. updateAppWidget replaces the whole previous RemoteViews, so
     * every view, click and adapter must be set again here.
     */
    private static void render(Context ctx, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_commuter);
        setClock(ctx, views);

        // 리스트 = RemoteViewsService 어댑터
        Intent svc = new Intent(ctx, WidgetListService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // 위젯별로 어댑터 Intent를 구분하기 위해 data를 유니크하게
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.w_list, svc);
        views.setEmptyView(R.id.w_list, R.id.w_empty);

        // 리스트 행 클릭 템플릿 = 앱(MainActivity)
        Intent rowTap = new Intent(ctx, MainActivity.class);
        rowTap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A collection template must be mutable on API 31+, or the fillInIntent extras from each
        // row are not merged in.
        int rowFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0); // MUTABLE(fillInIntent 적용)
        // Request code 90 keeps this template apart from the other PendingIntents here. With
        // FLAG_UPDATE_CURRENT, an equal intent under the same code would overwrite its extras.
        PendingIntent rowTemplate = PendingIntent.getActivity(ctx, 90, rowTap, rowFlags);
        views.setPendingIntentTemplate(R.id.w_list, rowTemplate);

        // 빈 리스트 메시지. auth_fail이면 재로그인 안내.
        {
            // An auth failure overrides the normal empty-list text, whatever the mode.
            boolean authFail = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE)
                    .getBoolean("auth_fail", false);
            boolean pastMode = listMode(ctx) == 1;
            String emptyText;
            if (authFail) {
                emptyText = "⚠ 재로그인 필요 — 앱 열기";
            } else {
                emptyText = pastMode ? "지난 배차 없음" : "예정 배차 없음";
            }
            views.setTextViewText(R.id.w_empty, emptyText);
        }

        // 카드·빈 메시지·헤더·시계 클릭 = 앱에서 출근 페이지 열기
        PendingIntent cardTap = openAppUrl(ctx, 80, "https://commute.example/tb/commute.php");
        views.setOnClickPendingIntent(R.id.w_card, cardTap);
        views.setOnClickPendingIntent(R.id.w_empty, cardTap);
        views.setOnClickPendingIntent(R.id.w_head, cardTap);
        views.setOnClickPendingIntent(R.id.w_clockwrap, cardTap);

        // 모서리 장식 = 메뉴 다이얼로그
        views.setOnClickPendingIntent(R.id.w_deco_l_wrap, openMore(ctx, 79));

        // 하단 완료/예정 카드
        int[] dc = cardCounts(ctx);
        views.setTextViewText(R.id.w_dc_done, "완료 " + dc[0]);
        views.setTextViewText(R.id.w_dc_plan, "예정 " + dc[1]);
        // Codes 81 and 82, plus the per-code data URI set in openPage, keep these two
        // PendingIntents separate even though both target the same activity.
        views.setOnClickPendingIntent(R.id.w_dc_done, openPage(ctx, 81,
                "https://tourbell.example/tb/commute.php?view=past", "완료 배차", true, R.drawable.ic_menu_dispatch));
        views.setOnClickPendingIntent(R.id.w_dc_plan, openPage(ctx, 82,
                "https://tourbell.example/tb/commute.php?view=now", "예정 배차", true, R.drawable.ic_menu_dispatch));

        setupMenu(ctx, views);

        mgr.updateAppWidget(widgetId, views);
        // Called after updateAppWidget so the adapter rebuilds its rows from the current prefs,
        // not only when the system decides to.
        mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.w_list); // 어댑터 데이터 재생성
    }

    // [0]=오늘(또는 날짜 없음) 건수, [1]=내일 이후 건수. 지난 날짜는 제외.
    static int[] bucketCounts(Context ctx) {
        // Undated entries count as today. Entries dated before today fall through both branches
        // and are not counted at all.
        SharedPreferences p = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        int[] b = new int[2];
        try {
            JSONArray arr = new JSONArray(p.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i); if (s == null) continue;
                String date = s.optString("date", "");
                if (date.isEmpty() || date.equals(today)) b[0]++;      // 오늘
                else if (date.compareTo(today) > 0) b[1]++;             // 내일 이후
            }
        } catch (Exception ignore) {}
        return b;
    }
    // 지난 배차(yList) 건수
    static int pastCount(Context ctx) {
        // Counts every array slot, including null entries. A missing key gives 0 through "[]", and
        // bad JSON gives 0 through the catch.
        try { return new JSONArray(ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE).getString("yList", "[]")).length(); }
        catch (Exception e) { return 0; }
    }
    // 배지 뷰: count>0이면 표시 + 숫자, 0이면 GONE.
    private static void setNumBadge(RemoteViews v, int id, int n) {
        // Zero and negative counts both hide the badge.
        if (n > 0) { v.setViewVisibility(id, android.view.View.VISIBLE); v.setTextViewText(id, String.valueOf(n)); }
        else v.setViewVisibility(id, android.view.View.GONE);
    }

    // 원형 표지판 Bitmap — 빨간 링 + 흰 원 + 가운데 텍스트.
    private static Bitmap signBitmap(Context ctx, String text, int dp) {
        try {
            // Example: dp 20 at density 2 gives px 40, cx 20 and r 18, since the ring is inset by
            // one dp. The white circle then has radius 12.6, and the label is scaled to 20.88 px
            // wide.
            float d = ctx.getResources().getDisplayMetrics().density;
            int px = Math.max(1, Math.round(dp * d));
            Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float cx = px / 2f, r = cx - d; // 외곽원 inset
            p.setColor(0xFFE0202A); c.drawCircle(cx, cx, r, p);     // 외곽원 = 빨간 링
            p.setColor(0xFFFFFFFF); c.drawCircle(cx, cx, r * 0.70f, p); // 안쪽 흰 원
            p.setColor(0xFF141414);
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            // The text is first sized at the full bitmap width only to measure it. Text width
            // grows linearly with size, so the next line rescales it to exactly r*1.16.
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(px);
            float tw = p.measureText(text);
            // The tw > 0 guard avoids dividing by zero when the label measures empty.
            if (tw > 0) p.setTextSize(px * (r * 1.16f) / tw); // 흰 원 폭에 라벨 폭 맞추기
            Paint.FontMetrics fm = p.getFontMetrics();
            // ascent is negative, so subtracting half of ascent+descent moves the baseline down
            // until the glyph box is centred on cx.
            c.drawText(text, cx, cx - (fm.ascent + fm.descent) / 2f, p); // 세로 가운데 정렬
            return b;
        } catch (Exception e) { return null; }
    }

    // 벡터drawable → dp 크기 Bitmap
    private static Bitmap vectorBitmap(Context ctx, int res, int dp) {
        try {
            // The icon size is the dp size times density, at least 1 px. AppCompatResources is
            // used to inflate vector drawables.
            int px = Math.max(1, Math.round(dp * ctx.getResources().getDisplayMetrics().density));
            Drawable d = AppCompatResources.getDrawable(ctx, res);
            if (d == null) return null;
            // mutate() gives this drawable its own state, so setBounds does not change other users
            // of the same resource.
            d = d.mutate();
            Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.setBounds(0, 0, px, px); d.draw(c);
            return b;
        } catch (Exception e) { return null; }
    }

    // 메뉴바 아이콘 + 클릭(배차등록/서행/캘린더/알람/노선도)
    private static void setupMenu(Context ctx, RemoteViews views) {
        // Every menu icon is drawn into a 20dp bitmap here; the slow-down slot uses a drawn sign
        // bitmap instead of a drawable.
        views.setImageViewBitmap(R.id.w_mi_disp, vectorBitmap(ctx, R.drawable.ic_menu_dispatch, 20));
        views.setImageViewBitmap(R.id.w_mi_slow, signBitmap(ctx, "20", 20));
        views.setImageViewBitmap(R.id.w_mi_cal, vectorBitmap(ctx, R.drawable.ic_cal_mini, 20));
        views.setImageViewBitmap(R.id.w_mi_wake, vectorBitmap(ctx, R.drawable.ic_alarm_bell, 20));
        views.setImageViewBitmap(R.id.w_mi_more, vectorBitmap(ctx, R.drawable.ic_menu_route, 20));
        // Each menu item has its own request code, 71 to 78, and openPage gives each its own data
        // URI, so no two items overwrite each other.
        views.setOnClickPendingIntent(R.id.w_m_disp, openPage(ctx, 71,
                "https://tourbell.example/tb/add_dispatch.php", "배차등록", true, R.drawable.ic_menu_dispatch));
        views.setOnClickPendingIntent(R.id.w_m_slow, openPage(ctx, 73,
                "https://tourbell.example/tb/slow.php", "", true, 0));
        views.setOnClickPendingIntent(R.id.w_m_cal, openPage(ctx, 77,
                "https://tourbell.example/tb/calendar.php", "캘린더", true, R.drawable.ic_cal_mini));
        views.setOnClickPendingIntent(R.id.w_m_wake, openPage(ctx, 72,
                "https://tourbell.example/tb/running.php", "알람", true, R.drawable.ic_alarm_bell));
        views.setOnClickPendingIntent(R.id.w_m_more, openPage(ctx, 78,
                "https://tourbell.example/tb/route_list.php", "노선도", true, R.drawable.ic_menu_route));
    }

    // 페이지 팝업(AddPopupActivity) 열기. URL에 popup=1 추가, data로 요청별 PendingIntent 구분.
    static PendingIntent openPage(Context ctx, int reqId, String showUrl, String showTitle, boolean fullscreen, int iconRes) {
        // Adds the flag with "&" when the URL already has a query: "a.php?view=now" becomes
        // "a.php?view=now&popup=1", and "a.php" becomes "a.php?popup=1".
        String mobileUrl = showUrl + (showUrl.contains("?") ? "&" : "?") + "popup=1";

        Intent i = new Intent(ctx, AddPopupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", mobileUrl);
        i.putExtra("title", showTitle);
        i.putExtra("fullscreen", fullscreen);
        i.putExtra("icon", iconRes);
        // PendingIntent matching ignores extras, so this per-request data URI is what keeps pages
        // with different URLs apart.
        i.setData(Uri.parse("tbpage://" + reqId));
        return PendingIntent.getActivity(ctx, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    // 메뉴 다이얼로그(WidgetMenuActivity) 열기
    private static PendingIntent openMore(Context ctx, int reqId) {
        Intent i = new Intent(ctx, WidgetMenuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // DSEG7 폰트 (로드 실패 시 MONOSPACE)
    private static Typeface dseg(Context ctx) {
        // Loaded lazily and cached in a static field. On failure MONOSPACE is cached instead, so
        // the asset load is not retried.
        if (sDseg == null) {
            try {
                sDseg = Typeface.createFromAsset(ctx.getAssets(), "dseg7.ttf");
            } catch (Exception e) {
                sDseg = Typeface.MONOSPACE;
            }
        }
        return sDseg;
    }

    // 시계 Bitmap — 흐린 "88:88:88" 바탕 위에 HH:MM(큰 글씨) + :SS(작은 글씨), 글로우 그림자.
    private static Bitmap clockBitmap(Context ctx, String hms) {
        // All sizes are in bitmap pixels, not dp; the ImageView scales the result.
        final float szMain  = 96f;             // HH:MM 크기
        final float szSec   = szMain * 0.85f;  // :SS 크기
        final float shOff   = 12f;             // 상하 그림자 여백
        final float shRad   = 9f;
        final int   shCol   = 0xC0FFB84A;      // 그림자 색
        final float sideMargin = 3f;           // 좌우 여백
        // Needs at least 5 characters; setClock always passes the 8-character "HH:mm:ss", which
        // splits into "HH:mm" and ":ss".
        final String hmStr  = hms.substring(0, 5);
        final String secStr = hms.substring(5);

        Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
        m.setTypeface(dseg(ctx));
        m.setLetterSpacing(0.02f);

        m.setTextSize(szMain);
        Paint.FontMetrics fm = m.getFontMetrics();
        // Widths are measured with all-8 digits, the widest segment pattern, so the bitmap size
        // stays the same as the time changes.
        float wHM8 = m.measureText("88:88");   // HH:MM 폭
        m.setTextSize(szSec);
        float wSec3 = m.measureText(":88");    // :SS 폭

        float bmpW = wHM8 + wSec3;
        // The height comes from the larger main-size metrics, so the smaller seconds fit inside
        // it. pad adds room above and below for the glow.
        float bmpH = (fm.descent - fm.ascent);

        int pad = (int) Math.ceil(shOff);
        Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(bmpW) + (int) Math.ceil(2 * sideMargin), (int) Math.ceil(bmpH) + pad * 2, Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(bmp);
        float bx = sideMargin;
        // ascent is negative, so the baseline pad - ascent puts the top of the glyph box exactly
        // at pad.
        float by = pad - fm.ascent;

        // 꺼진 세그먼트(흐린 바탕)
        m.clearShadowLayer();
        m.setColor(0x22FFE6AD);
        m.setTextSize(szMain);
        bc.drawText("88:88", bx, by, m);
        m.setTextSize(szSec);
        bc.drawText(":88", bx + wHM8, by, m);

        // 켜진 세그먼트(그림자 포함) 본글
        m.setShadowLayer(shRad, 0, 0, shCol);
        m.setTextSize(szMain);
        m.setColor(0xFFFFE6AD);
        bc.drawText(hmStr, bx, by, m);
        m.setTextSize(szSec);
        m.setColor(0xFFFFF8E6);
        // Seconds start at wHM8, the same x as the unlit ":88", so lit and unlit segments line up.
        bc.drawText(secStr, bx + wHM8, by, m);

        return bmp;
    }

    private static void setClock(Context ctx, RemoteViews views) {
        // One timestamp feeds both the time and the date, so the two cannot disagree across
        // midnight.
        long now = System.currentTimeMillis();
        Date d = new Date(now);
        String hms = new SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(d);
        views.setImageViewBitmap(R.id.w_clockimg, clockBitmap(ctx, hms));

        // 날짜: 월 일 (요일) — 일요일/토요일은 색 구분
        Calendar cal = Calendar.getInstance(Locale.KOREA);
        cal.setTime(d);
        int mo = cal.get(Calendar.MONTH) + 1;
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so dow-1 indexes WDAY directly.
        int dow = cal.get(Calendar.DAY_OF_WEEK); // 1=일..7=토
        int dateClr = (dow == Calendar.SUNDAY) ? 0xFFFF6B6B
                    : (dow == Calendar.SATURDAY) ? 0xFF7FB0FF : 0xFFFFE6AD;
        views.setTextViewText(R.id.w_dc_date, mo + "월 " + dd + "일 (" + WDAY[dow - 1] + ")");
        views.setTextColor(R.id.w_dc_date, dateClr);
    }
    private static final String[] WDAY = {"일","월","화","수","목","금","토"};

    // 하단 카드 건수: [0]=지난 배차(yList) 길이, [1]=오늘 이후이고 '종료' 아닌 배차 수.
    static int[] cardCounts(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        int past = 0, plan = 0;
        // Separate try blocks mean a malformed "yList" does not zero the planned count, and the
        // other way round.
        try { JSONArray ya = new JSONArray(p.getString("yList", "[]")); past = ya.length(); } catch (Exception ig) {}
        try {
            JSONArray arr = new JSONArray(p.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i); if (s == null) continue;
                String date = s.optString("date", "");
                // Unlike bucketCounts, this lumps today and later dates together and excludes
                // ended entries. Undated entries count as upcoming.
                boolean future = date.isEmpty() || date.compareTo(today) >= 0;
                if (future && !s.optString("status", "").equals("종료")) plan++;
            }
        } catch (Exception ig) {}
        return new int[]{past, plan};
    }

    /**
     * The mode becomes both the request code (98 or 99) and the data URI, so the two mode
     * broadcasts never overwrite each other.
     */
    private static PendingIntent modePI(Context ctx, int mode) {
        Intent i = new Intent(ctx, CommuterWidget.class)
                .setAction(ACTION_SETMODE).putExtra("mode", mode);
        i.setData(Uri.parse("busmode://" + mode));
        return PendingIntent.getBroadcast(ctx, 98 + mode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private static PendingIntent openApp(Context ctx, int reqId) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /** 앱을 열고 extra "openUrl"의 페이지를 띄움. */
    private static PendingIntent openAppUrl(Context ctx, int reqId, String url) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("openUrl", url);
        return PendingIntent.getActivity(ctx, reqId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Matches on the type prefix only. Null, "통상…" and any unknown type all map to "출근".
     */
    static String shortType(String t) {
        if (t == null) return "출근";
        if (t.startsWith("조기")) return "조출";
        if (t.startsWith("토요")) return "토요";
        if (t.startsWith("일요")) return "일요";
        if (t.startsWith("통상")) return "출근";
        return "출근";
    }

    /**
     * Always returns false.
     */
    static boolean hasRollable(Context ctx) {
        return false;
    }
}
