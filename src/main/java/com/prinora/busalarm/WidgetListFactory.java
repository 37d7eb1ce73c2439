/*
 * Turns dispatch data stored as JSON in the "commuter_widget" preferences into the rows of a
 * widget's collection view. onDataSetChanged reads either "list" (past dates dropped) or "yList",
 * depending on CommuterWidget.listMode, and flattens it into one typed row array: date headers,
 * dispatch cards, waypoint rows for expanded dispatches, and edit/delete rows. getViewAt then
 * picks a layout from each row's "type" and binds text, colours and spans. Clicks work through
 * fill-in Intents whose extras (act, dispatchId, openUrl, …) are merged into a single template
 * intent. Countdowns and blink phases come from the clock at bind time, so they change only when
 * rows are bound again.
 */
package com.prinora.busalarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 위젯 목록(list / yList)의 행을 만드는 RemoteViewsFactory.
 *  행 클릭은 단일 PendingIntent + FillInIntent(extras)로 분기한다. */
public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Used for preferences, the package name of every RemoteViews, and the CommuterWidget mode and
     * blink queries.
     */
    private final Context ctx;
    /**
     * Holds the flattened rows. It starts empty, so getCount is 0 before the first load, and it is
     * replaced only once a new array is complete.
     */
    private JSONArray items = new JSONArray();

    WidgetListFactory(Context c) { ctx = c; }

    /** 목록 모드에 따라 list(지난 항목 제외) 또는 yList 를 읽어,
     *  날짜 헤더(dhdr)·배차·펼친 배차의 경유지(wp)·수정/삭제(acts) 행으로 편다 (CommuterWidget.rowCount 와 같은 규칙). */
    @Override public void onDataSetChanged() {
        // Built separately and assigned to items only at the end, so a load that fails partway
        // never leaves items half-filled.
        JSONArray out = new JSONArray();
        SharedPreferences prefs = ctx.getSharedPreferences("commuter_widget", Context.MODE_PRIVATE);
        // A zero-padded yyyy-MM-dd string sorts in calendar order, so the plain string compareTo
        // calls below work as date comparisons.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        boolean past = (CommuterWidget.listMode(ctx) == 1);
        JSONArray arr;
        // Missing or malformed JSON falls back to an empty array, and the widget shows no rows.
        try { arr = new JSONArray(prefs.getString(past ? "yList" : "list", "[]")); }
        catch (Exception e) { arr = new JSONArray(); }
        // Ids of dispatches whose waypoints are expanded. Only these get wp and acts rows.
        java.util.Set<Integer> open = CommuterWidget.wpOpen(ctx);
        // Starts as null, so the first item always gets a header, even when its date is empty (""
        // never equals null).
        String last = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            // In the normal mode, dated items before today are dropped by fresh. In both modes,
            // null entries are skipped.
            if (!past) it = fresh(it, today);
            if (it == null) continue;
            try {
                String date = it.optString("date", "");
                // 날짜가 바뀔 때마다 헤더 1줄
                if (!date.equals(last)) { out.put(new JSONObject().put("type", "dhdr").put("date", date)); last = date; }
                out.put(it);
                // A missing id reads as 0, so such an item expands only if 0 is in the open set.
                if (!open.contains(it.optInt("id", 0))) continue;
                // 펼친 배차: 경유지 행들, 종료 전이고 오늘 이후(또는 날짜 없음)면 수정/삭제 행
                JSONArray wp = it.optJSONArray("wp");
                if (wp != null) for (int j = 0; j < wp.length(); j++) {
                    JSONObject w = wp.optJSONObject(j);
                    // The waypoint is copied through toString before "type" is added. A null entry
                    // still produces a blank row whose only key is "type":"wp".
                    out.put((w != null ? new JSONObject(w.toString()) : new JSONObject()).put("type", "wp"));
                }
                // The action row appears only for dispatches not in status "종료" whose date is
                // today, later or empty. Past entries in yList therefore expand without
                // edit/delete.
                if (!it.optString("status", "").equals("종료") && (date.isEmpty() || date.compareTo(today) >= 0))
                    out.put(new JSONObject().put("type", "acts").put("id", it.optInt("id", 0)));
            } catch (Exception ignore) { }
        }
        items = out;
    }

    @Override public void onCreate() { }
    @Override public void onDestroy() { }
    @Override public int getCount() { return items.length(); }

    /**
     * Dispatches on the row's "type": dhdr, acts and wp each use their own layout. Any other row
     * is drawn as a dispatch card on widget_row.
     */
    @Override public RemoteViews getViewAt(int position) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
        JSONObject it = items.optJSONObject(position);
        // A position with no object, such as one beyond a shrunken list, returns the unbound
        // default row.
        if (it == null) return v;
        // dhdr — 날짜 섹션 헤더
        if (it.optString("type", "").equals("dhdr")) {
            RemoteViews vh = new RemoteViews(ctx.getPackageName(), R.layout.widget_dhdr);
            vh.setTextViewText(R.id.dh_text, dateHeaderLabel(it.optString("date", "")));
            return vh;
        }
        // acts — 수정/삭제 행
        if (it.optString("type", "").equals("acts")) {
            RemoteViews va = new RemoteViews(ctx.getPackageName(), R.layout.widget_actrow);
            int dispatchId = it.optInt("id", 0);
            // Edit and delete carry the same dispatchId and differ only in the "act" extra that
            // the click handler reads.
            Intent e = new Intent(); e.putExtra("act", "edit"); e.putExtra("dispatchId", dispatchId);
            va.setOnClickFillInIntent(R.id.act_edit, e);
            Intent d = new Intent(); d.putExtra("act", "del"); d.putExtra("dispatchId", dispatchId);
            va.setOnClickFillInIntent(R.id.act_del, d);
            return va;
        }
        // wp — 경유지 행(출발·도착·주차·일반)
        if (it.optString("type", "").equals("wp")) {
            RemoteViews vw = new RemoteViews(ctx.getPackageName(), R.layout.widget_wprow);
            // A missing "k" defaults to "wp", which lands in the plain-waypoint branch.
            String k = it.optString("k", "wp");
            boolean isOrig = k.equals("orig"), isDest = k.equals("dest"), isPark = k.equals("park");
            boolean main = isOrig || isDest;
            String text = it.optString("text", "");
            // "park" is checked first, so a park entry never gets the emphasised time or the "lb"
            // badge text.
            if (isPark) { // 주차 — 회색 + 주차 라벨
                vw.setTextViewText(R.id.wp_badge, "🅿 주차");
                vw.setInt(R.id.wp_badge, "setBackgroundResource", R.drawable.widget_act_muted);
                vw.setTextColor(R.id.wp_badge, 0xFFFFFFFF);
                vw.setInt(R.id.wp_root, "setBackgroundColor", 0x22000000);
                vw.setTextColor(R.id.wp_name, 0xFFDCE7F5);
                vw.setTextViewText(R.id.wp_name, text);
            } else if (main) { // 출발·도착 — 시간 강조
                vw.setTextViewText(R.id.wp_badge, it.optString("lb", ""));
                vw.setInt(R.id.wp_badge, "setBackgroundResource",
                          isOrig ? R.drawable.widget_pill_shuttle : R.drawable.widget_act_prep);
                vw.setTextColor(R.id.wp_badge, 0xFFFFFFFF);
                vw.setInt(R.id.wp_root, "setBackgroundColor", 0x33000000);
                vw.setTextColor(R.id.wp_name, 0xFFFFFFFF);
                vw.setTextViewText(R.id.wp_name, emphTime(text));
            } else { // 일반 경유지 — 엷은 outline 배지
                vw.setTextViewText(R.id.wp_badge, it.optString("lb", ""));
                vw.setInt(R.id.wp_badge, "setBackgroundResource", R.drawable.widget_badge_outline);
                vw.setTextColor(R.id.wp_badge, 0xFF9FB0C4);
                vw.setInt(R.id.wp_root, "setBackgroundColor", 0x10000000);
                vw.setTextColor(R.id.wp_name, 0xFFCFDAE8);
                vw.setTextViewText(R.id.wp_name, emphTime(text));
            }
            // "pdone" runs after every branch and overrides the badge background, both colours,
            // the row tint and the text. The styled time is replaced by the plain string, and only
            // the badge label stays.
            if (it.optBoolean("pdone", false)) { // 처리 완료 — 흐린 톤
                vw.setInt(R.id.wp_badge, "setBackgroundResource", R.drawable.widget_out_done);
                vw.setTextColor(R.id.wp_badge, 0xFF6E7986);
                vw.setTextColor(R.id.wp_name, 0xFF6E7986);
                vw.setTextViewText(R.id.wp_name, text);
                vw.setInt(R.id.wp_root, "setBackgroundColor", 0x12000000);
            }
            // 길안내: 끝 지점은 숨김, 도착지는 두 번째 길안내(naver)도 표시
            String name = it.optString("name", "");
            boolean ended = it.optBoolean("end", false);
            // Rows marked "end" hide the navigation button. Otherwise a tap sends act "navi" with
            // the waypoint name and the "tmap" URL.
            if (!ended) {
                vw.setViewVisibility(R.id.wp_nav, android.view.View.VISIBLE);
                Intent nv = new Intent();
                nv.putExtra("act", "navi");
                nv.putExtra("wpName", name);
                nv.putExtra("url", it.optString("tmap", ""));
                vw.setOnClickFillInIntent(R.id.wp_nav, nv);
            } else {
                vw.setViewVisibility(R.id.wp_nav, android.view.View.GONE);
            }
            // Only a destination that has not ended gets the second button, with act "navi_n" and
            // the "naver" URL. Every other row hides it explicitly.
            if (isDest && !ended) {
                vw.setViewVisibility(R.id.wp_nav2, android.view.View.VISIBLE);
                Intent nv2 = new Intent();
                nv2.putExtra("act", "navi_n");
                nv2.putExtra("wpName", name);
                nv2.putExtra("url", it.optString("naver", ""));
                vw.setOnClickFillInIntent(R.id.wp_nav2, nv2);
            } else {
                vw.setViewVisibility(R.id.wp_nav2, android.view.View.GONE);
            }
            return vw;
        }
        int id = it.optInt("id", 0);
        String type = it.optString("shift", "");
        // A missing status counts as "예정". Both "확인" and "종료" count as confirmed, but only "종료"
        // counts as done.
        String status = it.optString("status", "예정");
        boolean confirmed = status.equals("확인") || status.equals("종료");
        boolean done = status.equals("종료");

        String route = it.optString("route", "");
        String hm = it.optString("hm", "");

        // 종료 palette
        final int COL_DONE = 0xFF828C99;

        // 배경 (종료는 톤다운)
        v.setInt(R.id.r_root, "setBackgroundResource", done ? R.drawable.widget_card_done : R.drawable.widget_card);

        // 본문 탭 → 해당 건 열기
        v.setOnClickFillInIntent(R.id.r_root, openFill(id));

        // ① 좌측 날짜 (오늘·내일=배지 / 그 외=배경 없는 M/D)
        String ds = it.optString("date", "");
        // Done rows, and dates that are empty or fail to parse, get MIN_VALUE. That never matches
        // 0 or 1, so they always use the plain M/D form.
        int dd = !done ? dayDiffFromToday(ds) : Integer.MIN_VALUE; // 종료는 배지·강조 없음
        String dtxt = "";
        if (dd == 0) { dtxt = "오늘"; v.setInt(R.id.r_date, "setBackgroundResource", R.drawable.widget_date_today); v.setTextColor(R.id.r_date, 0xFF23180A); }
        else if (dd == 1) { dtxt = "내일"; v.setInt(R.id.r_date, "setBackgroundResource", R.drawable.widget_date_tomorrow); v.setTextColor(R.id.r_date, 0xFFF2F7FF); }
        else {
            // The month and day fields are parsed as ints, which drops the leading zeros: "07" and
            // "05" become "7/5". On a parse failure the label stays empty.
            if (ds.length() >= 10) { try { dtxt = Integer.parseInt(ds.substring(5, 7)) + "/" + Integer.parseInt(ds.substring(8, 10)); } catch (Exception ignore) { } }
            // Resource 0 clears the background that the today/tomorrow branches may set.
            v.setInt(R.id.r_date, "setBackgroundResource", 0); // 배경 없음
            v.setTextColor(R.id.r_date, done ? COL_DONE : 0xFF9FB3D0);
        }
        v.setTextViewText(R.id.r_date, dtxt);
        // Every visible part of the card gets the same open fill-in, so a tap anywhere on the row
        // opens the dispatch.
        v.setOnClickFillInIntent(R.id.r_date, openFill(id));

        // ② 타입 알약 (종료=회색 / 평소=타입 글자색)
        v.setInt(R.id.r_pill, "setBackgroundResource", typeOutlineW(type));
        v.setTextViewText(R.id.r_pill, typeChar2(type));
        v.setTextColor(R.id.r_pill, done ? COL_DONE : typeInkW(type));
        v.setOnClickFillInIntent(R.id.r_pill, openFill(id));

        // ③ 중앙: 시간(굵게) + 노선
        int midColor = done ? 0xFF9FAAB8 : 0xFFEDF2F8;
        SpannableStringBuilder mid = new SpannableStringBuilder();
        // The time is drawn in gold, bold and at 1.05×, except on done rows. appendSpan keeps its
        // spans from spreading into the route that follows.
        if (!hm.isEmpty()) { // 시간이 없으면 구분 공백도 생략
            appendSpan(mid, hm, done ? midColor : 0xFFEBC57E, true, 1.05f);
            mid.append("  ");
        }
        appendSpan(mid, route, midColor, false, 1.0f);
        v.setTextViewText(R.id.r_mid, mid);
        v.setOnClickFillInIntent(R.id.r_mid, openFill(id));

        // ④ 도착 (종료는 숨김)
        String arr = it.optString("arr", "");
        // The arrival text shows only for dispatches that are not done and have a non-empty "arr".
        // Otherwise the view is hidden.
        if (!done && !arr.isEmpty()) {
            v.setViewVisibility(R.id.r_arr, android.view.View.VISIBLE);
            v.setTextViewText(R.id.r_arr, arr);
            v.setOnClickFillInIntent(R.id.r_arr, openFill(id));
        } else {
            v.setViewVisibility(R.id.r_arr, android.view.View.GONE);
        }

        // ⑤ 버튼 열 정리 후 상태 배지
        v.setViewVisibility(R.id.r_badge, android.view.View.GONE);
        v.setViewVisibility(R.id.r_nav, android.view.View.GONE);
        v.setViewVisibility(R.id.r_nav2, android.view.View.GONE);
        setStatusBadge(v, it, id, done, status, confirmed);
        return v;
    }

    /** 우측 상태 배지:
     *  1) 종료 = 결과(정상 ◯ / 고장 / 기타)
     *  2) 확인 = 출발까지 남은 시간(시간/분), 지났으면 운행중
     *  3) 일반 = 숨김
     *  4) 그 외 = 로그인 시작(출발 1시간 전)까지 남은 시간과 "로그인" 교대, 시작 후엔 "로그인" 점멸 */
    private void setStatusBadge(RemoteViews v, JSONObject it, int id,
                                boolean done, String status, boolean confirmed) {
        v.setViewVisibility(R.id.r_done, android.view.View.VISIBLE);
        long now = System.currentTimeMillis();
        // The phase flips every 2.5 s of wall-clock time: now=5000 gives 2, which is even, so off;
        // now=7500 gives 3, so on.
        boolean blinkOn = (now / 2500) % 2 == 1; // 2.5초마다 교대
        if (done) {
            String outcome = it.optString("outcome", "normal");
            String label; int color, background;
            // Any outcome other than "breakdown" or "other", including a missing one, is shown as
            // normal with the circle.
            if ("breakdown".equals(outcome)) { background = R.drawable.widget_out_fault; label = "고장"; color = 0xFFCF9E90; }
            else if ("other".equals(outcome)) { background = R.drawable.widget_out_etc; label = "기타"; color = 0xFFC7B994; }
            else { background = R.drawable.widget_out_ok; label = "◯"; color = 0xFF93B7A3; } // normal → 동그라미
            boolean circle = "◯".equals(label);
            v.setTextViewText(R.id.r_done, label);
            // The circle is drawn at 17sp without horizontal squeeze. Word labels use 15sp and are
            // squeezed to 0.85.
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, circle ? 17 : 15);
            v.setFloat(R.id.r_done, "setTextScaleX", circle ? 1f : 0.85f); // ◯ 는 비압축, 글자는 가로 압축
            v.setInt(R.id.r_done, "setBackgroundResource", background);
            v.setTextColor(R.id.r_done, color);
            v.setOnClickFillInIntent(R.id.r_done, openFill(id));
            return;
        }
        String type = it.optString("shift", "");
        // Dispatches of shift "일반" have no status badge.
        if (type.equals("일반")) { v.setViewVisibility(R.id.r_done, android.view.View.GONE); return; }
        // 공통 글자축소
        v.setFloat(R.id.r_done, "setTextScaleX", 0.85f);
        long departMs = it.optLong("departMs", 0);
        if (confirmed) {
            long remain = departMs - now;
            // Whole minutes are truncated. 150 minutes left shows "2시간" and 45 shows "45분". A
            // missing or past departMs shows "운행중" at 19sp.
            if (departMs > 0 && remain > 0) {
                long mins = remain / 60000L;
                // 1시간 이상은 시간, 미만은 분으로 표기
                v.setTextViewText(R.id.r_done, mins >= 60 ? (mins / 60) + "시간" : mins + "분");
                v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                v.setTextViewText(R.id.r_done, "운행중");
                v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 19);
            }
            v.setInt(R.id.r_done, "setBackgroundResource", R.drawable.widget_out_shuttle);
            v.setTextColor(R.id.r_done, 0xFFBCEBD1);
            v.setOnClickFillInIntent(R.id.r_done, openFill(id));
        } else {
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 14);
            v.setFloat(R.id.r_done, "setTextScaleX", 0.85f);
            // Login opens one hour before departure. With no departMs, afterMs is 0, secBefore is
            // negative, and the badge goes straight to the blinking "로그인".
            long afterMs = departMs > 0 ? departMs - 3600000L : 0L; // 로그인 시작 = 출발 1시간 전
            long secBefore = afterMs - now;
            v.setInt(R.id.r_done, "setBackgroundResource", R.drawable.widget_out_chul);
            int typeInk = typeInkW(type);
            if (secBefore > 0) {
                // 시작 전: 남은 시간과 "로그인" 을 번갈아 타입 글자색으로
                v.setTextViewText(R.id.r_done, blinkOn ? coarseUntil(secBefore) : "로그인");
                v.setTextColor(R.id.r_done, typeInk);
            } else {
                v.setTextViewText(R.id.r_done, "로그인");
                v.setTextColor(R.id.r_done, blinkCol(typeInk, CommuterWidget.blinkOn(ctx)));
            }
            v.setOnClickFillInIntent(R.id.r_done, openFill(id));
        }
    }

    /** 남은 시간을 "N일전" / "NN시간전" / "MM:SS전" 으로 줄여 쓴다. */
    private static String coarseUntil(long diffMs) {
        long total = diffMs / 1000L;
        if (total >= 86400) return (total / 86400) + "일전";
        if (total >= 3600) return String.format(Locale.KOREA, "%02d시간전", total / 3600);
        return String.format(Locale.KOREA, "%02d:%02d전", (total % 3600) / 60, total % 60);
    }

    /** 글자를 덧붙이고 그 구간에 색·굵기·크기 스팬을 건다. */
    private void appendSpan(SpannableStringBuilder b, String txt, int color, boolean bold, float scale) {
        // The spans cover only the newly appended range. Because they are INCLUSIVE_EXCLUSIVE,
        // text appended later does not take on their colour, weight or size.
        int s = b.length(); b.append(txt); int e = b.length();
        b.setSpan(new ForegroundColorSpan(color), s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (bold) b.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (scale != 1f) b.setSpan(new RelativeSizeSpan(scale), s, e, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * A step-by-step action button for r_done: outcome when done, then wake confirmation, commute
     * notice, login, and finally completion. Each tap sends a fill-in with act, kind and a prompt
     * built by fill. Before a step's window opens, it sends act "notice" with the opening time
     * instead.
     */
    private void setAction(RemoteViews v, JSONObject it, int id, String ml, boolean isCommute, boolean confirmed,
                           boolean wakeConf, boolean loggedIn, boolean done, String status, boolean blinkOn) {
        long now = System.currentTimeMillis();
        if (done) {
            String outcome = it.optString("outcome", "normal");
            String reason = it.optString("reason", "");
            String label; int color, background; boolean circle;
            if ("breakdown".equals(outcome)) { background = R.drawable.widget_out_fault; label = "고장"; color = 0xFFCF9E90; circle = false; }
            else if ("other".equals(outcome)) { background = R.drawable.widget_out_etc; label = "기타"; color = 0xFFC7B994; circle = false; }
            else { background = R.drawable.widget_out_ok; label = "◯"; color = 0xFF93B7A3; circle = true; } // normal → 동그라미
            v.setViewVisibility(R.id.r_done, android.view.View.VISIBLE);
            v.setTextViewText(R.id.r_done, label);
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, circle ? 17 : 15);
            v.setFloat(R.id.r_done, "setTextScaleX", circle ? 1f : 0.85f);
            v.setInt(R.id.r_done, "setBackgroundResource", background);
            v.setTextColor(R.id.r_done, color);
            v.setOnClickFillInIntent(R.id.r_done, fill(id, "outcome", outcome, reason));
            return;
        }
        v.setViewVisibility(R.id.r_done, android.view.View.VISIBLE);
        v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 19);
        // Same 2.5 s clock phase as in setStatusBadge. On odd phases the label is swapped for the
        // step's opening time.
        boolean phase = (now / 2500) % 2 == 1;
        v.setInt(R.id.r_done, "setBackgroundResource", R.drawable.widget_btn_urgent);
        if (!wakeConf) {
            // 운행준비: wakeAt 30분 전부터 확인 가능
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 15);
            long wakeAt = it.optLong("wakeAt", 0);
            // The wake window opens 30 minutes before wakeAt. The early notice applies only to
            // commute dispatches that have a wakeAt.
            long openMs = wakeAt > 0 ? wakeAt - 1800000L : 0L;
            boolean early = isCommute && wakeAt > 0 && now < openMs;
            v.setTextViewText(R.id.r_done, phase && openMs > 0 ? hhmm(openMs) : "운행준비");
            if (early) {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "notice", "",
                        "운행준비는 " + hhmm(openMs) + " 부터 확인할 수 있어요."));
            } else {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "confirm", "wake", ml + " 운행준비를 하셨나요?"));
            }
        } else if (isCommute && !it.optBoolean("commuteNotified", false)) {
            // 출근통보: commuteAt 10분 전부터 가능
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 15);
            long commuteAt = it.optLong("commuteAt", 0);
            // The commute window opens 10 minutes before commuteAt. The notice also shows
            // commuteAt itself as the deadline.
            long openMs = commuteAt > 0 ? commuteAt - 600000L : 0L;
            boolean early = commuteAt > 0 && now < openMs;
            v.setTextViewText(R.id.r_done, phase && openMs > 0 ? hhmm(openMs) : "출근통보");
            if (early) {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "notice", "",
                        "출근통보는 " + hhmm(openMs) + " 부터 할 수 있어요. (마감 " + hhmm(commuteAt) + ")"));
            } else {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "confirm", "move", "회사에 출근통보를 할까요?"));
            }
        } else if (!confirmed && !loggedIn) {
            // 로그인: 출발 1시간 전부터, 20분 전을 넘기면 경고 문구
            v.setTextViewTextSize(R.id.r_done, TypedValue.COMPLEX_UNIT_SP, 15);
            long departMs = it.optLong("departMs", 0);
            // With departMs at 09:00, login opens at 08:00 and turns late after 08:40. Both taps
            // still confirm login, and the late one adds a warning. With no departMs, both flags
            // are false and the notice says the time is unknown.
            long afterMs = departMs - 3600000L;
            long lateMs = departMs - 1200000L;
            boolean after = departMs > 0 && now >= afterMs && now <= lateMs;
            boolean late = departMs > 0 && now > lateMs;
            v.setTextViewText(R.id.r_done, phase && departMs > 0 ? hhmm(afterMs) : "로그인");
            if (after) {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "confirm", "login", "운행앱에 로그인 하셨나요?"));
            } else if (late) {
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "confirm", "login", "운행앱에 로그인 하셨나요? (곧 문자경고)"));
            } else {
                String msg;
                if (departMs > 0) msg = "로그인 가능 시간은 " + hhmm(afterMs) + " 부터입니다.\n출발 20분전(" + hhmm(lateMs) + ")까지 로그인 하세요!";
                else msg = "로그인 가능 시간 정보가 없습니다.";
                v.setOnClickFillInIntent(R.id.r_done, fill(id, "notice", "", msg));
            }
        } else {
            // Any other state is treated as under way, and a tap asks to confirm completion.
            v.setTextViewText(R.id.r_done, "운행중");
            v.setOnClickFillInIntent(R.id.r_done, fill(id, "complete", "complete", "운행을 완료하셨나요?"));
        }
        // Every branch that is not done shares the white text, dimmed by the blinkOn argument.
        v.setTextColor(R.id.r_done, blinkCol(0xFFFFFFFF, blinkOn));
    }

    /** 앞쪽 "H:MM" 시간을 굵게·강조색·조금 크게. */
    private static CharSequence emphTime(String s) {
        // Only a leading token before the first space that matches H:MM or HH:MM is styled. "7:30
        // Seoul" styles its first four characters. Text with no space, or starting with a space,
        // comes back unchanged.
        if (s == null || s.isEmpty()) return "";
        int space = s.indexOf(' ');
        if (space <= 0 || !s.substring(0, space).matches("\\d{1,2}:\\d{2}")) return s;
        SpannableString styled = new SpannableString(s);
        styled.setSpan(new ForegroundColorSpan(0xFFEBC57E), 0, space, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, space, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        styled.setSpan(new RelativeSizeSpan(1.14f), 0, space, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return styled;
    }

    private static String hhmm(long ms) {
        // The format uses the device's default time zone. The locale only affects formatting
        // symbols.
        return new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date(ms));
    }

    /** 오늘 기준 일수차(양수=미래). 파싱 실패·빈값은 MIN_VALUE. */
    private static int dayDiffFromToday(String date) {
        // Strings shorter than ten characters, and anything that fails to parse, give MIN_VALUE,
        // which getViewAt treats as a plain date.
        if (date == null || date.length() < 10) return Integer.MIN_VALUE;
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
            Calendar d = Calendar.getInstance(Locale.KOREA);
            d.setTime(iso.parse(date));
            d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
            Calendar today = Calendar.getInstance(Locale.KOREA);
            today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
            // Both calendars are set to local midnight, and the difference is rounded rather than
            // truncated. A 23- or 25-hour day still counts as exactly one.
            return (int) Math.round((d.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) { return Integer.MIN_VALUE; }
    }

    /** 날짜 섹션 헤더: 「M월 D일 (오늘/내일/어제/N일 전/N일 후)」, 파싱 실패 시 원문 */
    private static String dateHeaderLabel(String date) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
            Calendar d = Calendar.getInstance(Locale.KOREA);
            d.setTime(iso.parse(date));
            d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
            Calendar today = Calendar.getInstance(Locale.KOREA);
            today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
            // Same midnight-and-round difference as dayDiffFromToday. For example, -3 becomes "3일
            // 전" and 2 becomes "2일 후".
            long diff = Math.round((d.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
            String rel = diff == 0 ? "오늘" : diff == 1 ? "내일" : diff == -1 ? "어제"
                    : (diff < 0 ? (-diff) + "일 전" : diff + "일 후");
            return (d.get(Calendar.MONTH) + 1) + "월 " + d.get(Calendar.DAY_OF_MONTH) + "일 (" + rel + ")";
        } catch (Exception e) { return date; }
    }

    /**
     * Maps a shift to an icon. Any unknown or null shift gets the bus icon.
     */
    static String typeIcon(String shift) {
        if ("조출".equals(shift)) return "🌄";
        if ("주출".equals(shift)) return "🗓";
        if ("출근".equals(shift)) return "🏢";
        if ("퇴근".equals(shift)) return "🏠";
        if ("셔틀".equals(shift)) return "🚐";
        return "🚌";
    }

    /**
     * For "출근", the subtype comes from the prefix of the time string. Only when that string is
     * empty are the route's "토요"/"일요" markers used, and anything else is "통상출근". For "퇴근", weekend
     * markers in the route decide between the two labels.
     */
    static String typeLabel4(String shift, String timeStr, String route) {
        String t = timeStr == null ? "" : timeStr;
        String r = route == null ? "" : route;
        if ("출근".equals(shift)) {
            if (t.startsWith("조기")) return "조기출근";
            if (t.startsWith("토요")) return "토요출근";
            if (t.startsWith("일요")) return "일요출근";
            if (t.isEmpty()) {
                if (r.contains("토요")) return "토요출근";
                if (r.contains("일요")) return "일요출근";
            }
            return "통상출근";
        }
        if ("퇴근".equals(shift)) {
            if (r.contains("토요") || r.contains("일요")) return "주말퇴근";
            return "자율퇴근";
        }
        if ("셔틀".equals(shift)) return "셔틀배차";
        if ("일반".equals(shift)) return "일반배차";
        return "배차";
    }

    /**
     * Unknown shifts, including null, fall back to "배차". The same fallback pattern holds in the
     * type mappings below.
     */
    static String typeChar2(String shift) {
        if ("조출".equals(shift)) return "조출";
        if ("주출".equals(shift)) return "주출";
        if ("출근".equals(shift)) return "출근";
        if ("퇴근".equals(shift)) return "퇴근";
        if ("셔틀".equals(shift)) return "셔틀";
        if ("일반".equals(shift)) return "일반";
        return "배차";
    }

    /** 타입별 알약 테두리 배경 */
    static int typeOutlineW(String shift) {
        if ("조출".equals(shift)) return R.drawable.widget_out_early;
        if ("주출".equals(shift)) return R.drawable.widget_out_juchul;
        if ("출근".equals(shift)) return R.drawable.widget_out_chul;
        if ("퇴근".equals(shift)) return R.drawable.widget_out_toe;
        if ("셔틀".equals(shift)) return R.drawable.widget_out_shuttle;
        if ("일반".equals(shift)) return R.drawable.widget_out_gen;
        return R.drawable.widget_badge_outline;
    }

    /** 타입별 글자색 */
    static int typeInkW(String shift) {
        if ("조출".equals(shift)) return 0xFF9FEDE4;
        if ("주출".equals(shift)) return 0xFFF7C6D9;
        if ("출근".equals(shift)) return 0xFFCBE4FF;
        if ("퇴근".equals(shift)) return 0xFFE1D2F7;
        if ("셔틀".equals(shift)) return 0xFFBCEBD1;
        if ("일반".equals(shift)) return 0xFFFFD9A6;
        return 0xFFECF1F8;
    }

    /** 타입별 채운 알약 배경 */
    static int typePillW(String shift) {
        if ("조출".equals(shift)) return R.drawable.widget_pill_early;
        if ("주출".equals(shift)) return R.drawable.widget_pill_juchul;
        if ("출근".equals(shift)) return R.drawable.widget_pill_chul;
        if ("퇴근".equals(shift)) return R.drawable.widget_pill_toe;
        if ("셔틀".equals(shift)) return R.drawable.widget_pill_shuttle;
        if ("일반".equals(shift)) return R.drawable.widget_pill_gen;
        return R.drawable.widget_pill;
    }

    /** 타입별 칩 본체 색 */
    static int typeColorW(String shift) {
        if ("조출".equals(shift)) return 0xFF00B8A9;
        if ("주출".equals(shift)) return 0xFFE5679A;
        if ("출근".equals(shift)) return 0xFF1E88E5;
        if ("퇴근".equals(shift)) return 0xFF8E57C8;
        if ("셔틀".equals(shift)) return 0xFF2E9E57;
        if ("일반".equals(shift)) return 0xFFFB8C00;
        return 0xFF607D8B;
    }

    /**
     * The extras are read by whatever handles the shared click template. The question text is
     * passed along as given.
     */
    private Intent fill(int id, String act, String kind, String question) {
        Intent fi = new Intent();
        fi.putExtra("dispatchId", id);
        fi.putExtra("act", act);
        fi.putExtra("kind", kind);
        fi.putExtra("question", question);
        return fi;
    }

    private Intent openFill(int id) {
        // 현재 목록 모드(과거면 view=past)를 유지한 채 해당 건(focus)을 연다
        boolean past = CommuterWidget.listMode(ctx) == 1;
        Intent fi = new Intent();
        // A row's tap carries a URL that focuses this dispatch id, with a past-view flag added
        // when listMode is 1.
        fi.putExtra("openUrl", "https://busapp.example/tb/commute.php?focus=" + id + (past ? "&view=past" : ""));
        return fi;
    }

    /** date 가 today 보다 과거면 null(탈락). date 없음·미래/오늘은 통과. */
    private static JSONObject fresh(JSONObject it, String today) {
        if (it == null) return null;
        String date = it.optString("date", "");
        // A string comparison against today. Empty dates and dates from today onward are kept.
        if (date.isEmpty() || date.compareTo(today) >= 0) return it;
        return null;
    }

    private static int blinkCol(int color, boolean on) {
        // Keeps the RGB and replaces the alpha with 0x40, so 0xFFCBE4FF dims to 0x40CBE4FF.
        return on ? color : (0x40000000 | (color & 0x00FFFFFF)); // 꺼짐 = 알파 0x40
    }

    @Override public RemoteViews getLoadingView() { return null; }
    /**
     * getViewAt uses exactly four layouts: widget_row, widget_dhdr, widget_actrow and
     * widget_wprow.
     */
    @Override public int getViewTypeCount() { return 4; }
    /**
     * Ids are just positions and are declared unstable, because expanding a dispatch shifts every
     * row after it.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
}
