/*
 * Keeps per-install state in the private "misthop" preferences (device id, token, licence key and
 * dashboard JSON), and per-process state in volatile static fields that any thread may read or
 * replace. http makes one blocking request and turns every I/O failure into code 0, so network
 * errors never reach callers as exceptions. testDelays works from lastNodes, which clearAuth
 * empties along with the stored token, key and dashboard. connected is written by
 * MistHopVpnService, and currentNode changes through selectNode.
 */
package co.pelbeto.misthop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Backend calls and the app state shared by MainActivity and MistHopVpnService. */
public final class MistHopCore {

    /**
     * Read only in http, as the prefix swapped for misthop.api; a URL that does not contain this
     * exact origin goes out unchanged.
     */
    private static final String API = "https://api.vpn-backend.example";

    /** The node list last given by the backend, as objects with tag, server and server_port. */
    public static volatile JSONArray lastNodes = new JSONArray();
    /**
     * MistHopVpnService sets this true once establish gives a tunnel and false in onDestroy.
     */
    public static volatile boolean connected;
    /**
     * selectNode overwrites this with any string, null included, and the service shows it as its
     * notification text.
     */
    public static volatile String currentNode = "⚡ Auto Fastest";

    /**
     * Code 0 is not a real HTTP status, so it marks a request that got no answer at all.
     */
    public static final class HttpRes {
        public final int code;
        public final String body;

        HttpRes(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // Android hands back the same instance for a name within a process, and apply updates it
        // in memory at once, so a read just after a write sees the new value.
        return ctx.getSharedPreferences("misthop", Context.MODE_PRIVATE);
    }

    /** Made once and kept; clearAuth leaves it in place. */
    public static synchronized String getDeviceId(Context ctx) {
        String id = prefs(ctx).getString("device_id", null);
        // The method is synchronized so that two first calls cannot both find null and store
        // different ids.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static void saveAuth(Context ctx, String token, String key) {
        // Both values go in one edit, so they are stored together or not at all.
        prefs(ctx).edit().putString("token", token).putString("license_key", key).apply();
    }

    public static String getToken(Context ctx) {
        return prefs(ctx).getString("token", null);
    }

    public static void clearAuth(Context ctx) {
        prefs(ctx).edit().remove("token").remove("license_key").remove("dashboard").apply();
        // The field gets a new array instead of the old one being emptied, so a testDelays loop
        // already holding the old array runs on undisturbed.
        lastNodes = new JSONArray();
    }

    /** The last dashboard saved, or JSONObject.NULL when there is none. */
    public static Object getCachedDashboard(Context ctx) throws JSONException {
        String json = prefs(ctx).getString("dashboard", null);
        // A stored string that is not valid JSON throws JSONException here rather than giving
        // NULL.
        return json == null ? JSONObject.NULL : new JSONObject(json);
    }

    public static void saveDashboardCache(Context ctx, String json) {
        prefs(ctx).edit().putString("dashboard", json).apply();
    }

    /**
     * A request that cannot reach the server is answered with code 0 and an empty body. The system
     * property misthop.api, when set, replaces the backend's origin in url.
     */
    public static HttpRes http(String method, String url, String auth, String body, int timeoutMs) {
        String api = System.getProperty("misthop.api");
        if (api != null) url = url.replace(API, api);
        HttpURLConnection c = null;
        try {
            // A malformed URL, or an unknown method at setRequestMethod, raises an IOException
            // subclass and so also ends as code 0.
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
            if (body != null) {
                // setDoOutput must come before getOutputStream, and the stream is closed before
                // getResponseCode, so the body is fully sent before the reply is read.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A connect or read timeout raises SocketTimeoutException, an IOException, which gives
            // code 0 as well.
            int code = c.getResponseCode();
            // Codes from 400 on carry their body in the error stream, which may be absent.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (in) {
                    in.transferTo(buf);
                }
            }
            // The body is always decoded as UTF-8, whatever charset the reply declares, and it is
            // "" when there was no stream.
            return new HttpRes(code, buf.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new HttpRes(0, "");
        } finally {
            // This runs on both the success and the failure path.
            if (c != null) c.disconnect();
        }
    }

    public static void selectNode(String tag) {
        currentNode = tag;
    }

    /** Times a TCP connect to each node; a node that cannot be reached gets -1. */
    public static JSONObject testDelays() throws JSONException {
        // The volatile field is read once, so the loop keeps this array even if clearAuth replaces
        // the field meanwhile.
        JSONArray nodes = lastNodes;
        JSONObject out = new JSONObject();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            long ms;
            // Timing starts before InetSocketAddress resolves the host name, so the figure
            // includes the lookup.
            long start = System.nanoTime();
            try (Socket s = new Socket()) {
                // Nodes are tried one after another with a 3000 ms limit each, so three
                // unreachable nodes take about 9 s. A port outside 0–65535 throws
                // IllegalArgumentException, giving -1. A missing server or server_port key throws
                // JSONException out of the method.
                s.connect(new InetSocketAddress(n.getString("server"), n.getInt("server_port")), 3000);
                // Integer division drops the fraction: 2,900,000 ns gives 2.
                ms = (System.nanoTime() - start) / 1_000_000;
            } catch (IOException | IllegalArgumentException e) {
                ms = -1;
            }
            // When two nodes share a tag, the later one overwrites the earlier.
            out.put(n.getString("tag"), ms);
        }
        return out;
    }
}
