/*
 * Tests the offline action queue. Enqueued actions are stored as a JSON array under "pending". A
 * flush sends them to widget_action.php in order, stops at the first failed request and keeps the
 * unsent tail. applyLocal changes only the cached "list" entry whose id it is given.
 */
package com.prinora.busalarm;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** WidgetSync: the offline queue that the confirmations and the feed rest on. */
public class SyncTest extends Env {

    /**
     * With outageAfter(1) the server answers only the first request. Dispatch 101 is sent, flush
     * returns false, and 102 and 104 stay queued in order. With -1 the outage ends and the next
     * flush drains the queue. A third flush on the empty queue sends nothing, so the log stays at
     * three entries.
     */
    @Test public void flushSendsInOrderAndKeepsTheRestOnFailure() throws Exception {
        login();
        WidgetSync.enqueue(app, 101, "confirm", "wake");
        WidgetSync.enqueue(app, 102, "confirm", "login");
        WidgetSync.enqueue(app, 104, "complete", "complete");
        server.outageAfter(1);
        assertFalse(WidgetSync.flush(app));
        JSONArray rest = new JSONArray(prefs().getString("pending", ""));
        assertEquals(2, rest.length());
        assertEquals(102, rest.getJSONObject(0).getInt("did"));
        assertEquals(104, rest.getJSONObject(1).getInt("did"));
        server.outageAfter(-1);
        assertTrue(WidgetSync.flush(app));
        assertEquals("[]", prefs().getString("pending", ""));
        assertTrue(server.log.get(0).startsWith("widget_action.php confirm wake 101"));
        assertTrue(server.log.get(1).startsWith("widget_action.php confirm login 102"));
        assertTrue(server.log.get(2).startsWith("widget_action.php complete complete 104"));
        // The server's copy of dispatch 104 for crew 7 shows that the "complete" action set its
        // status to ended.
        assertEquals("종료", server.dispatch(7, 104).optString("status"));
        assertTrue(WidgetSync.flush(app));
        assertEquals(3, server.log.size());
    }

    /**
     * Without a sign-in, flush fails before any request reaches the server, and the entry stays
     * queued.
     */
    @Test public void flushWithoutSignInKeepsQueue() {
        WidgetSync.enqueue(app, 101, "confirm", "wake");
        assertFalse(WidgetSync.flush(app));
        assertTrue(server.log.isEmpty());
        assertTrue(prefs().getString("pending", "").contains("101"));
    }

    /**
     * Both confirmations land on dispatch 1: "wake" sets its flag and "login" sets its status to
     * "확인". Dispatch 2 keeps "예정".
     */
    @Test public void applyLocalMarksOnlyThatDispatchsStage() throws Exception {
        prefs().edit().putString("list", "[{\"id\":1,\"status\":\"예정\"},{\"id\":2,\"status\":\"예정\"}]").apply();
        WidgetSync.applyLocal(app, 1, "confirm", "wake");
        WidgetSync.applyLocal(app, 1, "confirm", "login");
        JSONArray list = new JSONArray(prefs().getString("list", ""));
        JSONObject one = list.getJSONObject(0), two = list.getJSONObject(1);
        assertTrue(one.optBoolean("wakeConfirmed"));
        assertEquals("확인", one.optString("status"));
        assertFalse(two.optBoolean("wakeConfirmed"));
        assertEquals("예정", two.optString("status"));
    }
}
