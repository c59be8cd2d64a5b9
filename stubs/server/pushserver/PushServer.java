/*
 * Stand-in for the push backend behind Comms.BASE_URL, the maker's server, which can't be had. A
 * small HTTP server on 127.0.0.1 at a free port that does the backend's work in memory for the
 * requests the app sends. The maker's side is plain Java calls: addApp, sendNote and requests.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
    private final HttpServer mServer;
    /** appKey to the app's public fields: appKey, appName, hasLogo, location_mode. */
    private final Map<String, JSONObject> mApps = new LinkedHashMap<>();
    private final Map<String, byte[]> mLogos = new HashMap<>();
    /** deviceID to that device's registrations by appKey. */
    private final Map<String, Map<String, JSONObject>> mDevices = new HashMap<>();
    private final List<JSONObject> mNotes = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private long mNextNoteId = 1000;

    public PushServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/device/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addApp(String appKey, String appName, byte[] logo, String locationMode) throws JSONException {
        mApps.put(appKey, new JSONObject().put("appKey", appKey).put("appName", appName)
                .put("hasLogo", logo != null).put("location_mode", locationMode));
        if (logo != null) mLogos.put(appKey, logo);
    }

    /** Sends a note to an app's enabled devices; returns the note's id. */
    public synchronized long sendNote(String appKey, String alert, String url) throws JSONException {
        JSONObject app = mApps.get(appKey);
        long id = mNextNoteId++;
        JSONObject json = new JSONObject().put("alert", alert).put("url", url).put("info", "false")
                .put("ar_webreg", new ArrayList<>(mApps.keySet()).indexOf(appKey) + 1);
        mNotes.add(new JSONObject().put("id", "" + id).put("appKey", appKey).put("appName", app.getString("appName"))
                .put("timestamp", new JSONObject().put("time", System.currentTimeMillis())).put("json", json.toString()));
        return id;
    }

    /** The requests received so far, as path and query. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/device/".length());
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        synchronized (this) {
            mRequests.add(exchange.getRequestURI().toString());
            try {
                body = answer(path, query);
            } catch (JSONException x) {
                body = null;
            }
        }
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] answer(String path, Map<String, List<String>> query) throws JSONException {
        String device = first(query, "deviceID");
        JSONObject result = new JSONObject().put("success", "true");
        if (path.equals("register")) {
            JSONObject app = mApps.get(first(query, "appKey"));
            if (app == null || device == null) return json(new JSONObject().put("success", "false"));
            Map<String, JSONObject> regs = mDevices.computeIfAbsent(device, k -> new LinkedHashMap<>());
            JSONObject reg = regs.getOrDefault(app.getString("appKey"), new JSONObject(app.toString()).put("enabled", true));
            for (Map.Entry<String, List<String>> e : query.entrySet()) {
                if (e.getKey().equals("tag")) reg.put("tag", new JSONArray(e.getValue()));
                else if (e.getKey().equals("enabled")) reg.put("enabled", Boolean.parseBoolean(e.getValue().get(0)));
                else if (!e.getKey().equals("deviceID")) reg.put(e.getKey(), e.getValue().get(0));
            }
            regs.put(app.getString("appKey"), reg);
            return json(result.put("registration", reg.toString()));
        }
        if (path.equals("registrations")) {
            return json(result.put("registrations", new JSONArray(registrations(device).values())));
        }
        if (path.equals("notifications")) {
            String since = first(query, "overrideLastViewed");
            JSONArray notes = new JSONArray();
            for (JSONObject note : mNotes) {
                JSONObject reg = registrations(device).get(note.getString("appKey"));
                boolean isNew = since == null || note.getJSONObject("timestamp").getLong("time") > Long.parseLong(since);
                if (reg != null && reg.getBoolean("enabled") && isNew) notes.put(note);
            }
            return json(result.put("timestamp", "" + System.currentTimeMillis()).put("notifications", notes));
        }
        if (path.equals("logo")) {
            return mLogos.get(first(query, "appKey"));
        }
        if (path.equals("tokenchanged")) {
            Map<String, JSONObject> regs = mDevices.remove(first(query, "oldToken"));
            if (regs != null) mDevices.put(first(query, "newToken"), regs);
            return json(result);
        }
        if (path.startsWith("survey/") || path.equals("location")) {
            return json(result);
        }
        return null;
    }

    private Map<String, JSONObject> registrations(String device) {
        return mDevices.getOrDefault(device, new LinkedHashMap<>());
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }
}
