/*
 * Exercises ConfirmActivity, which reads an "act" extra, usually with a dispatchId, and shows an
 * AlertDialog, and AlarmEditActivity, which it launches for act "alarm". Each test builds the
 * activity, presses a dialog button through press(), and waits for the activity to finish. It then
 * checks the server's stored dispatch for crew 7, the cached "list" pref, the "pending" queue
 * pref, scheduled alarms and toasts. With server.outageAfter(0) in force, a change is kept in
 * "pending" and applied to the cached list while the server's copy stays as it was.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The row buttons' actions through ConfirmActivity and AlarmEditActivity. */
public class ConfirmTest extends Env {

    private Activity confirm(String act, int id, String kind) {
        Intent i = new Intent(app, ConfirmActivity.class).putExtra("act", act).putExtra("dispatchId", id).putExtra("kind", kind);
        return Robolectric.buildActivity(ConfirmActivity.class, i).setup().get();
    }

    /**
     * Drains the main looper after the click so the button's handler has run before any assertion.
     */
    private void press(int which) { dialog().getButton(which).performClick(); idle(); }

    private JSONObject cached(int id) throws Exception {
        // A missing "list" pref parses as an empty array, so the lookup returns null.
        JSONArray a = new JSONArray(prefs().getString("list", "[]"));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    private AlarmManager alarms() { return app.getSystemService(AlarmManager.class); }

    @Test public void confirmStageReachesServerCachesListAndCancelsItsAlarms() throws Exception {
        login();
        AlarmPlugin page = plugin();
        // Two alarms for dispatch 101, one of kind login and one of kind wake. Confirming the
        // login stage must cancel only its own, which leaves exactly one scheduled alarm.
        page.scheduleAlarm(101, "login", 0, System.currentTimeMillis() + 60000, "로그인", "");
        page.scheduleAlarm(101, "wake", 1, System.currentTimeMillis() + 60000, "기상", "");
        Activity a = confirm("confirm", 101, "login");
        assertEquals("확인하시겠어요?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals("확인", server.dispatch(7, 101).optString("status"));
        assertEquals("확인", cached(101).optString("status"));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        // An empty pending queue shows the request went straight to the server instead of being
        // queued.
        assertEquals("[]", prefs().getString("pending", "[]"));
    }

    @Test public void confirmOfflineQueuesAndAppliesLocally() throws Exception {
        login();
        // fetch() first fills the cached list, so the offline change has an entry to update.
        fetch();
        server.outageAfter(0);
        Activity a = confirm("confirm", 101, "move");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(cached(101).optBoolean("commuteNotified"));
        assertEquals(1, new JSONArray(prefs().getString("pending", "[]")).length());
        // The server's copy is untouched, so the flag exists only in the cache and in the single
        // queued request.
        assertFalse(server.dispatch(7, 101).optBoolean("commuteNotified"));
        // A complete action while still offline sets the cached status to 종료 as well.
        Activity done = confirm("complete", 101, "complete");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(done::isFinishing);
        assertEquals("종료", cached(101).optString("status"));
    }

    @Test public void confirmWithoutSignInOrIdSendsNothing() {
        // Without crewId and token the confirm sends nothing and queues nothing. A dispatchId of
        // 0, or no extras at all, finishes the activity at once.
        Activity a = confirm("confirm", 101, "wake");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("[]", prefs().getString("pending", "[]"));
        assertTrue(confirm("del", 0, null).isFinishing());
        assertTrue(Robolectric.buildActivity(ConfirmActivity.class, new Intent(app, ConfirmActivity.class)).setup().get().isFinishing());
    }

    @Test public void outcomeBreakdownAndOtherWithReason() throws Exception {
        login();
        Activity a = confirm("outcome", 101, "normal");
        // Item 1 of the outcome list is breakdown. Picking it sends at once, closes the screen,
        // and sets the status to 종료.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(a::isFinishing);
        assertEquals("breakdown", server.dispatch(7, 101).optString("outcome"));
        assertEquals("종료", server.dispatch(7, 101).optString("status"));
        Activity b = confirm("outcome", 102, "normal");
        // Item 2 is other, which asks for a reason in a text field. The padded text "  접촉사고 " is
        // stored trimmed.
        shadowOf(dialog()).clickOnItem(2);
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("  접촉사고 ");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        assertEquals("other", server.dispatch(7, 102).optString("outcome"));
        assertEquals("접촉사고", server.dispatch(7, 102).optString("reason"));
    }

    @Test public void deleteRemovesOnServerAndRefetches() throws Exception {
        login();
        Activity a = confirm("del", 102, null);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        // The server no longer has dispatch 102, a 삭제됨 toast follows, and a feed refetch is
        // requested. Id 999 does not exist on the server, so that delete shows 삭제 실패.
        assertNull(server.dispatch(7, 102));
        assertEquals("삭제됨", ShadowToast.getTextOfLatestToast());
        waitFor(() -> logged("widget_feed.php"));
        Activity b = confirm("del", 999, null);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        assertEquals("삭제 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test public void editOpensAddPopupWithEditPage() {
        Activity a = confirm("edit", 101, null);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent popup = nextActivity();
        // The popup's url extra is the add page with popup=1 and edit set to the dispatch id. The
        // popup opens with the edit heading.
        assertEquals("https://tourbell.example/tb/add_dispatch.php?popup=1&edit=101", popup.getStringExtra("url"));
        assertTrue(a.isFinishing());
        Activity p = Robolectric.buildActivity(AddPopupActivity.class, popup).setup().get();
        assertFalse(p.isFinishing());
        assertNotNull(find(p.getWindow().getDecorView(), "✏ 배차 수정"));
    }

    @Test public void noticeShowsQuestion() {
        Intent i = new Intent(app, ConfirmActivity.class).putExtra("act", "notice").putExtra("dispatchId", 101)
                .putExtra("question", "운행준비는 05:10 부터 확인할 수 있어요.");
        Activity a = Robolectric.buildActivity(ConfirmActivity.class, i).setup().get();
        // For act "notice" the question extra is the dialog message, and the positive button only
        // finishes.
        assertEquals("운행준비는 05:10 부터 확인할 수 있어요.", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void navigationCopiesNameAndOpensMapOrUrl() {
        Intent i = new Intent(app, ConfirmActivity.class).putExtra("act", "navi").putExtra("wpName", "시청 앞");
        Robolectric.buildActivity(ConfirmActivity.class, i).setup();
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        // wpName is copied to the clipboard and the map app scheme gets it URL-encoded, with the
        // space as "+".
        assertEquals("시청 앞", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("tmap://search?name=%EC%8B%9C%EC%B2%AD+%EC%95%9E", nextActivity().getData().toString());
        assertEquals("🧭 시청 앞", ShadowToast.getTextOfLatestToast());
        // act "navi_n" picks the other map scheme. A url extra overrides both schemes and is
        // opened trimmed.
        Robolectric.buildActivity(ConfirmActivity.class, new Intent(i).putExtra("act", "navi_n")).setup();
        assertTrue(nextActivity().getData().toString().startsWith("nmap://search?query="));
        Robolectric.buildActivity(ConfirmActivity.class, new Intent(i).putExtra("url", " https://map.naver.com/v5/search/x ")).setup();
        assertEquals("https://map.naver.com/v5/search/x", nextActivity().getData().toString());
        // Without wpName no map is opened and the toast reports an empty copy.
        Robolectric.buildActivity(ConfirmActivity.class, new Intent(app, ConfirmActivity.class).putExtra("act", "navi")).setup();
        assertNull(nextActivity());
        assertEquals("📋 복사됨: ", ShadowToast.getTextOfLatestToast());
    }

    private Activity alarmEdit(String shift, String level, String wakeOverride) {
        Intent i = new Intent(app, ConfirmActivity.class).putExtra("act", "alarm").putExtra("dispatchId", 101)
                .putExtra("shift", shift).putExtra("departHM", "07:30").putExtra("wakeHm", "00:05")
                .putExtra("wakeOverride", wakeOverride).putExtra("alarmLevel", level);
        // ConfirmActivity for act "alarm" only starts AlarmEditActivity. The intent is taken from
        // the queue, so the dialog read afterwards is the editor's.
        Robolectric.buildActivity(ConfirmActivity.class, i).setup();
        return Robolectric.buildActivity(AlarmEditActivity.class, nextActivity()).setup().get();
    }

    @Test public void alarmSettingsSaveWakeLevelAndOff() throws Exception {
        login();
        plugin().scheduleAlarm(101, "wake", 0, System.currentTimeMillis() + 60000, "기상", "");
        Activity a = alarmEdit("출근", "보통", "");
        AlertDialog d = dialog();
        assertEquals("⏰ 07:30 출발 · 배차 알람", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        // The wake time starts at the default 00:05. Minus ten wraps past midnight to 23:55, plus
        // ten returns to 00:05, and plus five gives the 00:10 that is saved as wakeOverride.
        d.findViewById(R.id.bWm10).performClick();
        assertEquals("23:55", ((TextView) d.findViewById(R.id.tvWake)).getText().toString());
        d.findViewById(R.id.bWp10).performClick();
        d.findViewById(R.id.bWp5).performClick();
        // bL2 chooses the level stored as 초강력.
        d.findViewById(R.id.bL2).performClick();
        ((CheckBox) d.findViewById(R.id.cbOff)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // Turning alarms off cancels the scheduled wake alarm as soon as the button is pressed,
        // before the save completes. The server then stores alarmOff 1.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        waitFor(a::isFinishing);
        JSONObject s = server.dispatch(7, 101);
        assertEquals("00:10", s.optString("wakeOverride"));
        assertEquals("초강력", s.optString("alarmLevel"));
        assertEquals(1, s.optInt("alarmOff"));
        assertEquals("알람 설정 저장됨", ShadowToast.getTextOfLatestToast());
        waitFor(() -> logged("widget_feed.php"));
    }

    @Test public void alarmSettingsLevelHighlightDefaultWakeAndNonCommute() throws Exception {
        login();
        alarmEdit("출근", "이상한값", "06:00");
        AlertDialog d = dialog();
        // An unknown level highlights the default button with white text and leaves the others
        // dark grey. The saved override 06:00 is shown instead of the default.
        assertEquals(0xFFFFFFFF, ((Button) d.findViewById(R.id.bLdef)).getCurrentTextColor());
        assertEquals(0xFF333333, ((Button) d.findViewById(R.id.bL1)).getCurrentTextColor());
        assertEquals("06:00", ((TextView) d.findViewById(R.id.tvWake)).getText().toString());
        // bWdef clears the override: the screen shows the default 00:05 and the server gets an
        // empty wakeOverride.
        d.findViewById(R.id.bWdef).performClick();
        assertEquals("00:05", ((TextView) d.findViewById(R.id.tvWake)).getText().toString());
        d.findViewById(R.id.bL1).performClick();
        assertEquals(0xFFFFFFFF, ((Button) d.findViewById(R.id.bL1)).getCurrentTextColor());
        assertEquals(0xFF333333, ((Button) d.findViewById(R.id.bLdef)).getCurrentTextColor());
        press(AlertDialog.BUTTON_POSITIVE);
        // The save runs in the background, so the test waits until alarmLevel shows up on the
        // server's dispatch.
        waitFor(() -> !server.dispatch(7, 101).optString("alarmLevel", "-").equals("-"));
        assertEquals("", server.dispatch(7, 101).optString("wakeOverride"));
        assertEquals("강력", server.dispatch(7, 101).optString("alarmLevel"));
        alarmEdit("퇴근", "", "06:00");
        // For the 퇴근 shift the wake section is hidden.
        assertEquals(android.view.View.GONE, dialog().findViewById(R.id.secWake).getVisibility());
    }

    @Test public void alarmSettingsSaveFailureKeepsWidget() throws Exception {
        login();
        server.outageAfter(0);
        Activity a = alarmEdit("출근", "", "");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        // When the server fails, the editor still finishes and reports the failure in a toast.
        assertEquals("저장 실패 — 네트워크 확인", ShadowToast.getTextOfLatestToast());
    }
}
