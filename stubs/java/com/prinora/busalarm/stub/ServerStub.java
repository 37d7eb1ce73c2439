/*
 * Stand-in for the app's server (the .php endpoints on feed.example, app.example, tourbell.example,
 * busalarm.example, api.example, dispatch.example ...), which can't be had here. It is not the
 * real server: a small HTTPS server on 127.0.0.1:443 that keeps each crew's state in memory,
 * loaded from a JSON data file, and computes every answer from that state. The hosts file
 * stubs/hosts and the trust store made by the build point the app's fixed hosts at it.
 *
 * Data file: {"adminPhone", "officePhone", "notice": {id, level, title, body}, "sos": [{id, ...}],
 *   "crews": [{"id", "token", "name", "contacts": [...], "dispatches": [{"id", "date" (yyyy-MM-dd or
 *   a day offset such as "+1" / "-2"), "hm", "shift", "route", "status", "wakeHm", "commuteHm",
 *   "wp": [...], ...}]}]}
 * departMs, wakeAt and commuteAt are computed from date + hm / wakeHm / commuteHm.
 */
package com.prinora.busalarm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStub {

    private static ServerStub running;

    private final HttpsServer server;
    private JSONObject data = new JSONObject();
    /** Every request that reached an endpoint, in order: "file act kind dispatch_id". */
    public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Acks and push registrations: "notice:<id>:<crew>", "dispatch:<crew>", "push:<crew>:<token>". */
    public final List<String> records = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Answers left before an outage (503 for everything); -1 = no outage. */
    private int answersLeft = -1;

    /** Starts the stand-in once per JVM (or reloads its data) and returns it. */
    public static synchronized ServerStub start(String dataFile) throws Exception {
        if (running == null) running = new ServerStub();
        running.load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        return running;
    }

    private ServerStub() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void load(String json) throws Exception {
        data = new JSONObject(json);
        log.clear();
        records.clear();
        answersLeft = -1;
        for (JSONObject crew : objects(data.optJSONArray("crews")))
            for (JSONObject d : objects(crew.optJSONArray("dispatches"))) resolveTimes(d);
    }

    /** After n more answers the server is down (503) until the next load; n = 0 means at once. */
    public synchronized void outageAfter(int n) { answersLeft = n; }

    public synchronized JSONObject crew(int id) {
        for (JSONObject c : objects(data.optJSONArray("crews"))) if (c.optInt("id") == id) return c;
        return null;
    }

    public synchronized JSONObject dispatch(int crewId, int id) {
        JSONObject c = crew(crewId);
        if (c != null) for (JSONObject d : objects(c.optJSONArray("dispatches"))) if (d.optInt("id") == id) return d;
        return null;
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            int code = 200;
            JSONObject out;
            synchronized (this) {
                if (answersLeft == 0) { code = 503; out = new JSONObject().put("ok", false); }
                else {
                    if (answersLeft > 0) answersLeft--;
                    log.add(file + " " + p.getOrDefault("act", "") + " " + p.getOrDefault("kind", "")
                            + " " + p.getOrDefault("dispatch_id", p.getOrDefault("id", "")));
                    out = answer(file, p);
                    if (out == null) { code = 404; out = new JSONObject().put("ok", false); }
                }
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception e) {
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String file, Map<String, String> p) throws Exception {
        JSONObject crew = crew(toInt(p.get("crew")));
        boolean authed = crew != null && crew.optString("token").equals(p.get("token"));
        JSONObject ok = new JSONObject().put("ok", authed);
        switch (file) {
            case "widget_feed.php":
                if (!authed) return ok;
                lists(crew, ok);
                ok.put("adminPhone", data.optString("adminPhone"));
                ok.put("officePhone", data.optString("officePhone"));
                ok.put("contacts", crew.optJSONArray("contacts") != null ? crew.optJSONArray("contacts") : new JSONArray());
                if (data.optJSONObject("notice") != null) ok.put("notice", data.optJSONObject("notice"));
                return ok;
            case "widget_sos.php": {
                if (!authed) return ok;
                JSONObject newest = null;
                for (JSONObject s : objects(data.optJSONArray("sos")))
                    if (newest == null || s.optInt("id") > newest.optInt("id")) newest = s;
                return newest == null ? ok : ok.put("sos", newest);
            }
            case "widget_action.php": {
                JSONObject d = authed ? dispatch(crew.optInt("id"), toInt(p.get("dispatch_id"))) : null;
                if (d == null) return ok.put("ok", false);
                String act = p.getOrDefault("act", "");
                String kind = p.getOrDefault("kind", "");
                if ("confirm".equals(act) && "wake".equals(kind)) d.put("wakeConfirmed", true);
                else if ("confirm".equals(act) && "move".equals(kind)) d.put("commuteNotified", true);
                else if ("confirm".equals(act) && "login".equals(kind)) d.put("status", "확인");
                else if ("complete".equals(act)) d.put("status", "종료");
                else if ("outcome".equals(act)) {
                    d.put("status", "종료").put("outcome", p.getOrDefault("outcome", "normal"))
                            .put("reason", p.getOrDefault("reason", ""));
                } else return ok.put("ok", false);
                return lists(crew, ok);
            }
            case "widget_del.php": {
                if (!authed) return ok;
                JSONArray kept = new JSONArray();
                boolean found = false;
                for (JSONObject d : objects(crew.optJSONArray("dispatches"))) {
                    if (d.optInt("id") == toInt(p.get("dispatch_id"))) found = true; else kept.put(d);
                }
                crew.put("dispatches", kept);
                return ok.put("ok", found);
            }
            case "widget_alarm.php": {
                JSONObject d = authed ? dispatch(crew.optInt("id"), toInt(p.get("id"))) : null;
                if (d == null) return ok.put("ok", false);
                d.put("wakeOverride", p.getOrDefault("wake", "")).put("alarmLevel", p.getOrDefault("level", ""))
                        .put("alarmOff", toInt(p.get("off")));
                return ok;
            }
            case "alarm_check.php": {
                if (!authed) return ok;
                JSONObject d = dispatch(crew.optInt("id"), toInt(p.get("dispatch_id")));
                String kind = p.getOrDefault("kind", "");
                String status = d == null ? "" : d.optString("status", "예정");
                boolean done = d == null || d.optInt("alarmOff") == 1
                        || ("wake".equals(kind) && d.optBoolean("wakeConfirmed"))
                        || ("move".equals(kind) && d.optBoolean("commuteNotified"))
                        || ("login".equals(kind) && (status.equals("확인") || status.equals("종료")));
                return ok.put("fire", !done);
            }
            case "move_report.php": {
                JSONObject d = authed ? dispatch(crew.optInt("id"), toInt(p.get("dispatch_id"))) : null;
                if (d != null && "1".equals(p.get("moved"))) d.put("commuteNotified", true);
                return ok.put("ok", d != null);
            }
            case "notice_ack.php":
                if (authed) records.add("notice:" + p.get("notice_id") + ":" + crew.optInt("id"));
                return ok;
            case "dispatch_ack.php":
                if (authed) records.add("dispatch:" + crew.optInt("id"));
                return ok;
            case "push_register.php":
                if (authed) records.add("push:" + crew.optInt("id") + ":" + p.get("push_token"));
                return ok;
            default:
                return null;
        }
    }

    /** list = dispatches dated today or later (and undated), yList = earlier ones; by date and time. */
    private JSONObject lists(JSONObject crew, JSONObject out) throws Exception {
        String today = LocalDate.now().toString();
        List<JSONObject> all = objects(crew.optJSONArray("dispatches"));
        all.sort((a, b) -> (a.optString("date") + a.optString("hm")).compareTo(b.optString("date") + b.optString("hm")));
        JSONArray list = new JSONArray(), yList = new JSONArray();
        for (JSONObject d : all) {
            String date = d.optString("date");
            if (date.isEmpty() || date.compareTo(today) >= 0) list.put(d); else yList.put(d);
        }
        return out.put("list", list).put("yList", yList);
    }

    private static void resolveTimes(JSONObject d) throws Exception {
        String date = d.optString("date");
        if (date.startsWith("+") || date.startsWith("-")) {
            date = LocalDate.now().plusDays(Long.parseLong(date.replace("+", ""))).toString();
            d.put("date", date);
        }
        if (date.isEmpty()) return;
        if (!d.has("departMs") && d.has("hm")) d.put("departMs", ms(date, d.optString("hm")));
        if (!d.has("wakeAt") && d.has("wakeHm")) d.put("wakeAt", ms(date, d.optString("wakeHm")));
        if (!d.has("commuteAt") && d.has("commuteHm")) d.put("commuteAt", ms(date, d.optString("commuteHm")));
    }

    private static long ms(String date, String hm) {
        return LocalDateTime.parse(date + "T" + hm).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}
