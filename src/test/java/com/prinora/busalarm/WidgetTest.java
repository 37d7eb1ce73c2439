package com.prinora.busalarm;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The widget and its rules: rows, counts, badges, the sign-in state. */
public class WidgetTest extends Env {

    /**
     * Adds whole days of 86 400 000 ms to the current time and formats the result as yyyy-MM-dd,
     * the same shape as the feed's "date" field. For example, day(-1) gives yesterday and day(0)
     * gives today.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * After login and a feed, the cards show one done and three planned dispatches for this data
     * set. Each tap starts exactly one activity, and nextActivity takes them in the order the taps
     * were made.
     */
    @Test public void drawsClockDateListCountsAndTaps() throws Exception {
        login();
        fetch();
        View w = widgetView(placeWidget());
        assertNotNull(((ImageView) w.findViewById(R.id.w_clockimg)).getDrawable());
        assertNotNull(((ImageView) w.findViewById(R.id.w_mi_cal)).getDrawable());
        // Expects Korean month and day followed by a one-letter weekday in parentheses.
        assertTrue(AppStart.text(w, R.id.w_dc_date).matches("\\d+월 \\d+일 \\([일월화수목금토]\\)"));
        assertEquals("완료 1", AppStart.text(w, R.id.w_dc_done));
        assertEquals("예정 3", AppStart.text(w, R.id.w_dc_plan));
        w.findViewById(R.id.w_clockwrap).performClick();
        Intent open = nextActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://commute.example/tb/commute.php", open.getStringExtra("openUrl"));
        w.findViewById(R.id.w_deco_l_wrap).performClick();
        assertEquals(WidgetMenuActivity.class.getName(), nextActivity().getComponent().getClassName());
        w.findViewById(R.id.w_dc_plan).performClick();
        Intent page = nextActivity();
        assertEquals(AddPopupActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://tourbell.example/tb/commute.php?view=now&popup=1", page.getStringExtra("url"));
    }

    /**
     * With no list, the empty text reports that there are no planned dispatches. A crew id with a
     * token the server does not accept makes the feed fail, which sets auth_fail and switches the
     * empty text to the re-login prompt.
     */
    @Test public void emptyTextTellsNoDispatchOrSignInNeeded() throws Exception {
        View w = widgetView(placeWidget());
        assertEquals("예정 배차 없음", AppStart.text(w, R.id.w_empty));
        prefs().edit().putInt("crewId", 7).putString("token", "stale").apply();
        fetch();
        assertTrue(prefs().getBoolean("auth_fail", false));
        assertEquals("⚠ 재로그인 필요 — 앱 열기", AppStart.text(widgetView(placeWidget()), R.id.w_empty));
    }

    /**
     * The queued confirmation goes out before the feed request, so the feed already returns
     * dispatch 102 with wakeConfirmed true. The pending queue ends empty.
     */
    @Test public void feedStoresListsPhonesAfterFlushingPending() throws Exception {
        login();
        WidgetSync.enqueue(app, 102, "confirm", "wake");
        fetch();
        assertEquals("[]", prefs().getString("pending", ""));
        assertTrue(server.log.get(0).startsWith("widget_action.php confirm wake 102"));
        assertTrue(server.log.get(1).startsWith("widget_feed.php"));
        assertTrue(prefs().getString("list", "").contains("\"wakeConfirmed\":true"));
        // The single earlier-dated dispatch is stored separately under yList.
        assertEquals(1, new org.json.JSONArray(prefs().getString("yList", "")).length());
        assertEquals("010-1000-2000", prefs().getString("adminPhone", ""));
        assertEquals("02-300-4000", prefs().getString("officePhone", ""));
    }

    /**
     * Each day's rows follow a header row ending in "(오늘)" or "(내일)". A later day's row starts
     * with month/day instead of a day word.
     */
    @Test public void rowsWithHeadersWaypointsAndActs() throws Exception {
        login();
        fetch();
        List<String> rows = AppStart.rows(app);
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).endsWith("(오늘)"));
        assertTrue(rows.get(1).startsWith("오늘 | 출근 | 07:30  12번 시청↔역 | 08:40 | "));
        assertTrue(rows.get(2).endsWith("(내일)"));
        assertTrue(rows.get(5).startsWith("12/"));
        // The row's toggle expands that dispatch's waypoints and its edit/delete row
        Intent t = new Intent(app, ConfirmActivity.class).putExtra("act", "toggleWp").putExtra("dispatchId", 101);
        org.robolectric.Robolectric.buildActivity(ConfirmActivity.class, t).setup();
        rows = AppStart.rows(app);
        assertEquals("출발 | 07:30 차고지 | 🧭 길안내", rows.get(2));
        assertEquals("도착 | 08:40 역 | 🧭 길안내 | N 네이버", rows.get(4));
        assertEquals("✏ 수정 | 🗑 삭제", rows.get(5));
        // Expanded or not, rowCount must equal the number of rows the factory produces.
        assertEquals(CommuterWidget.rowCount(app), rows.size());
        // Starting the same toggle a second time collapses dispatch 101 again, back to six rows.
        org.robolectric.Robolectric.buildActivity(ConfirmActivity.class, t).setup();
        assertEquals(6, AppStart.rows(app).size());
    }

    @Test public void factoryRowsMatchRowCount() throws Exception {
        // same date twice (one header), undated, ended expanded (no acts row), past date skipped
        prefs().edit().putString("list", "[{\"id\":1,\"date\":\"" + day(0) + "\"},{\"id\":2,\"date\":\"" + day(0)
                + "\",\"status\":\"종료\",\"wp\":[{\"k\":\"park\",\"text\":\"주차\"},\"x\"]},{\"id\":3},"
                + "{\"id\":4,\"date\":\"" + day(-1) + "\"},{\"id\":5,\"date\":\"" + day(3) + "\",\"wp\":[]}]")
                .putString("wpOpen", "2").apply();
        // rowCount and the factory must both give nine rows for this mix.
        assertEquals(9, AppStart.rows(app).size());
        assertEquals(9, CommuterWidget.rowCount(app));
        // Dispatch 5 is not ended and has an empty waypoint list. Expanding it still appends the
        // edit/delete row as the last row, and rowCount follows the change.
        prefs().edit().putString("wpOpen", "5").apply();
        List<String> rows = AppStart.rows(app);
        assertEquals(CommuterWidget.rowCount(app), rows.size());
        assertEquals("✏ 수정 | 🗑 삭제", rows.get(rows.size() - 1));
    }

    /**
     * For this data, with two yList entries and four list entries of mixed dates and statuses,
     * cardCounts gives {2, 2}. The badge is off when the only entry is ended. Unparsable list JSON
     * gives no badge and zero rows instead of throwing.
     */
    @Test public void cardCountsAndActiveBadge() {
        prefs().edit().putString("yList", "[{},{}]").putString("list", "[{\"date\":\"" + day(0) + "\",\"status\":\"종료\"},{\"date\":\"" + day(1)
                + "\"},{},{\"date\":\"" + day(-2) + "\"}]").apply();
        assertArrayEquals(new int[]{2, 2}, CommuterWidget.cardCounts(app));
        assertTrue(CommuterWidget.hasActiveBadge(app));
        prefs().edit().putString("list", "[{\"status\":\"종료\"}]").apply();
        assertFalse(CommuterWidget.hasActiveBadge(app));
        prefs().edit().putString("list", "not json").apply();
        assertFalse(CommuterWidget.hasActiveBadge(app));
        assertEquals(0, CommuterWidget.rowCount(app));
    }

    /**
     * Rows alternate a header with that day's dispatches. Dispatch 1 leaves in 95 min and shows
     * "1시간", a whole number of hours. Dispatch 2 is dated tomorrow but leaves 20 min from now, and
     * shows 19 or 20 min to allow for elapsed time. Ids 3 to 7 show "운행중" for confirmed without
     * departMs, then "고장", "기타" and "◯" for the ended outcomes, and no badge when there is no
     * status.
     */
    @Test public void badgeTexts() {
        long now = System.currentTimeMillis();
        prefs().edit().putString("list", "["
                + "{\"id\":1,\"date\":\"" + day(0) + "\",\"shift\":\"출근\",\"status\":\"확인\",\"departMs\":" + (now + 95 * 60000L) + "},"
                + "{\"id\":2,\"date\":\"" + day(1) + "\",\"shift\":\"퇴근\",\"status\":\"확인\",\"departMs\":" + (now + 20 * 60000L) + "},"
                + "{\"id\":3,\"date\":\"" + day(5) + "\",\"shift\":\"셔틀\",\"status\":\"확인\"},"
                + "{\"id\":4,\"date\":\"" + day(5) + "\",\"shift\":\"조출\",\"status\":\"종료\",\"outcome\":\"breakdown\"},"
                + "{\"id\":5,\"date\":\"" + day(5) + "\",\"shift\":\"조출\",\"status\":\"종료\",\"outcome\":\"other\"},"
                + "{\"id\":6,\"date\":\"" + day(5) + "\",\"shift\":\"조출\",\"status\":\"종료\"},"
                + "{\"id\":7,\"date\":\"" + day(5) + "\",\"shift\":\"일반\"}]").apply();
        List<String> rows = AppStart.rows(app);
        assertTrue(rows.get(1), rows.get(1).startsWith("오늘 | 출근 | ") && rows.get(1).endsWith(" | 1시간"));
        assertTrue(rows.get(3), rows.get(3).startsWith("내일 | 퇴근 | ") && rows.get(3).matches(".* \\| (19|20)분"));
        // Drops leading zeros, so month 03 and day 07 give "3/7".
        String md = Integer.parseInt(day(5).substring(5, 7)) + "/" + Integer.parseInt(day(5).substring(8));
        assertTrue(rows.get(4).endsWith("(5일 후)"));
        assertEquals(md + " | 셔틀 | 운행중", rows.get(5));
        assertTrue(rows.get(6).endsWith(" | 고장"));
        assertTrue(rows.get(7).endsWith(" | 기타"));
        assertTrue(rows.get(8).endsWith(" | ◯"));
        assertEquals(md + " | 일반", rows.get(9));
    }

    /**
     * The three departMs offsets read as a countdown to one hour before departure. 3 d 1 h 5 s
     * gives "3일전", 3 h 5 s gives "02시간전", and 1 h 2 min 5.5 s gives 02:04 or 02:05. Without
     * departMs the row shows "로그인".
     */
    @Test public void loginBadgeAlternatesTimeLeftAndLogin() throws Exception {
        while (System.currentTimeMillis() % 5000 < 2500 || System.currentTimeMillis() % 5000 > 3500) Thread.sleep(20);
        long now = System.currentTimeMillis();
        prefs().edit().putString("list", "["
                + "{\"id\":1,\"date\":\"" + day(3) + "\",\"shift\":\"출근\",\"departMs\":" + (now + 3 * 86400000L + 3605000L) + "},"
                + "{\"id\":2,\"date\":\"" + day(3) + "\",\"shift\":\"출근\",\"departMs\":" + (now + 3 * 3600000L + 5000L) + "},"
                + "{\"id\":3,\"date\":\"" + day(3) + "\",\"shift\":\"출근\",\"departMs\":" + (now + 3600000L + 125500L) + "},"
                + "{\"id\":4,\"date\":\"" + day(3) + "\",\"shift\":\"출근\"}]").apply();
        List<String> rows = AppStart.rows(app);
        assertTrue(rows.get(1), rows.get(1).endsWith(" | 3일전"));
        assertTrue(rows.get(2), rows.get(2).endsWith(" | 02시간전"));
        assertTrue(rows.get(3), rows.get(3).matches(".* \\| 02:0[45]전"));
        assertTrue(rows.get(4), rows.get(4).endsWith(" | 로그인"));
        Thread.sleep(2500);
        assertTrue(AppStart.rows(app).get(1).endsWith(" | 로그인"));
    }

    /**
     * TOGGLE sets list_mode to 1 from unset and clears wpOpen. A SETMODE with mode 7 leaves 0
     * stored. REFRESH runs the feed off the main thread, so the test waits until the result has
     * written auth_fail before checking that widget_feed.php was requested.
     */
    @Test public void broadcastsRefreshToggleAndSetMode() throws Exception {
        login();
        prefs().edit().putString("wpOpen", "101").apply();
        app.sendBroadcast(new Intent(CommuterWidget.ACTION_TOGGLE).setClass(app, CommuterWidget.class));
        idle();
        assertEquals(1, prefs().getInt("list_mode", -1));
        assertEquals("", prefs().getString("wpOpen", null));
        app.sendBroadcast(new Intent(CommuterWidget.ACTION_SETMODE).setClass(app, CommuterWidget.class).putExtra("mode", 7));
        idle();
        assertEquals(0, prefs().getInt("list_mode", -1));
        app.sendBroadcast(new Intent(CommuterWidget.ACTION_REFRESH).setClass(app, CommuterWidget.class));
        waitFor(() -> prefs().contains("auth_fail"));
        assertTrue(logged("widget_feed.php"));
    }
}
