/*
 * Hosts the app's web-based screen from a bundled asset page and gives that page a JavaScript
 * bridge for license activation, status refresh, VPN connect and disconnect, node selection, delay
 * tests, logout and opening links. Each bridge call runs on a worker pool, uses MistHopCore or the
 * backend, and replies later by calling window.__mhResolve with the caller's id and a JSON payload
 * on the UI thread. VPN state is pushed to the page through the static notifyState, which reaches
 * the most recently created activity. Connecting may first show the system VPN consent dialog, and
 * its result decides in onActivityResult whether the service starts.
 */
package co.pelbeto.misthop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code for the system VPN consent screen; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int REQ_VPN = 1001;
    /**
     * Lets the static notifyState reach a live WebView without holding an activity handle;
     * volatile because worker threads read it while the UI thread sets and clears it.
     */
    private static volatile MainActivity activeInstance;
    private WebView webView;
    /**
     * Bridge work runs here so blocking HTTP calls stay off the JavaBridge and UI threads;
     * shutdownNow in onDestroy interrupts tasks still running.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Registered before loadUrl so the page already sees MistHopBridge on its first load; only
        // methods marked @JavascriptInterface, here just call, are visible to scripts.
        webView.addJavascriptInterface(new Bridge(), "MistHopBridge");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/ui.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Timers are paused and resumed as a pair with onPause, so the page stops running its
            // timers while the activity is in the background.
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity created before this one is
        // destroyed keeps receiving state pushes.
        if (activeInstance == this) activeInstance = null;
        pool.shutdownNow();
        // Nulling the field makes UI-thread tasks queued by emit or notifyState skip the destroyed
        // view instead of evaluating script on it.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /** Pushes the VPN state to the web UI, if an activity is alive. */
    public static void notifyState(boolean connected, String node) {
        MainActivity a = activeInstance;
        if (a == null) return;
        // Uses the captured instance so a later change of activeInstance doesn't redirect this
        // push; for example, notifyState(true, "Tokyo") runs window.onNativeVpnState &&
        // window.onNativeVpnState(true,"Tokyo"); and the && guard skips the call if the page
        // hasn't defined the handler.
        a.runOnUiThread(() -> {
            if (a.webView == null) return;
            String js = "window.onNativeVpnState && window.onNativeVpnState(" + connected + ","
                    + (node == null ? "null" : JSONObject.quote(node)) + ");";
            a.webView.evaluateJavascript(js, null);
        });
    }

    private void launchVpnService() {
        Intent svc = new Intent(this, MistHopVpnService.class);
        svc.setAction("co.pelbeto.misthop.START");
        // The START action tells the service to bring the tunnel up; because it is started as a
        // foreground service, Android expects it to call startForeground soon after.
        startForegroundService(svc);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode != REQ_VPN) return;
        if (resultCode == Activity.RESULT_OK) {
            launchVpnService();
        } else {
            // A refused consent reaches the page as connected=false, with the message passed in
            // the node slot.
            notifyState(false, "VPN permission cancelled");
        }
    }

    /**
     * The id is quoted but jsonInner is inserted as raw script, so callers must pass well-formed
     * JSON text; emit("7", "{\"ok\":true}") runs window.__mhResolve("7",{"ok":true});.
     */
    private void emit(String id, String jsonInner) {
        runOnUiThread(() -> {
            if (webView == null) return;
            webView.evaluateJavascript(
                    "window.__mhResolve && window.__mhResolve(" + JSONObject.quote(id) + "," + jsonInner + ");",
                    null);
        });
    }

    // ══════════════════════════════════════════════════════════════════════
    // JS ↔ Java bridge
    // ══════════════════════════════════════════════════════════════════════
    final class Bridge {
        @JavascriptInterface
        public void call(String id, String action, String argsJson) {
            pool.execute(() -> {
                try {
                    // Null or empty args become an empty object; malformed JSON throws and is
                    // reported by the outer catch.
                    JSONObject a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
                    switch (action) {

                        case "activate": {
                            // A missing key is sent as an empty string and left for the server to
                            // reject.
                            String key = a.optString("license_key", "").trim();
                            JSONObject body = new JSONObject();
                            body.put("license_key", key);
                            body.put("device_id", MistHopCore.getDeviceId(MainActivity.this));
                            body.put("device_name", Build.MODEL);
                            body.put("platform", "android");
                            MistHopCore.HttpRes r = MistHopCore.http("POST",
                                    "https://api.vpn-backend.example/api/v1/auth/activate", null, body.toString(), 15000);
                            // Only 200 counts as success: the returned token and license key are
                            // stored and the whole response body is passed on to the page.
                            if (r.code == 200) {
                                JSONObject j = new JSONObject(r.body);
                                MistHopCore.saveAuth(MainActivity.this,
                                        j.getString("access_token"), j.getString("license_key"));
                                emit(id, j.toString());
                            } else {
                                // Message precedence is detail.message when detail is an object,
                                // then detail itself when it is a non-empty string, then the error
                                // field, else this default; a 400 with {"detail":"Key revoked"}
                                // yields "Key revoked", and an unparseable body keeps the default.
                                String msg = "Activation failed (HTTP " + r.code + ")";
                                try {
                                    JSONObject ej = new JSONObject(r.body);
                                    Object det = ej.opt("detail");
                                    if (det instanceof JSONObject) msg = ((JSONObject) det).optString("message", msg);
                                    else if (det instanceof String && !((String) det).isEmpty()) msg = (String) det;
                                    else if (ej.has("error")) msg = ej.optString("error", msg);
                                } catch (Exception ignored) {}
                                emit(id, new JSONObject().put("_error", msg).toString());
                            }
                            break;
                        }

                        case "status": {
                            String auth = MistHopCore.getToken(MainActivity.this);
                            // Starting from the cached dashboard lets the page still show the last
                            // known data when the request fails.
                            Object dashboard = MistHopCore.getCachedDashboard(MainActivity.this);
                            Object expiredReason = JSONObject.NULL;
                            boolean authenticated = false;
                            // With no stored token nothing is fetched and the reply has
                            // authenticated=false alongside any cached dashboard.
                            if (auth != null && !auth.isEmpty()) {
                                MistHopCore.HttpRes r = MistHopCore.http(
                                        "GET", "https://api.vpn-backend.example/api/v1/user/dashboard", auth, null, 5000);
                                if (r.code == 200) {
                                    dashboard = new JSONObject(r.body);
                                    MistHopCore.saveDashboardCache(MainActivity.this, r.body);
                                    // Nodes are fetched only after the dashboard succeeds; a
                                    // failed or empty node reply keeps the previous lastNodes.
                                    MistHopCore.HttpRes nr = MistHopCore.http(
                                            "GET", "https://api.vpn-backend.example/api/v1/user/nodes", auth, null, 5000);
                                    if (nr.code == 200) {
                                        JSONObject nj = new JSONObject(nr.body);
                                        JSONArray arr = nj.optJSONArray("nodes");
                                        if (arr != null) MistHopCore.lastNodes = arr;
                                    }
                                    authenticated = true;
                                } else if (r.code == 401 || r.code == 403) {
                                    Intent stop = new Intent(MainActivity.this, MistHopVpnService.class);
                                    stop.setAction("co.pelbeto.misthop.STOP");
                                    startService(stop);
                                    MistHopCore.clearAuth(MainActivity.this);
                                    dashboard = JSONObject.NULL;
                                    expiredReason = "LICENSE_EXPIRED";
                                } else {
                                    authenticated = true;
                                }
                            }
                            JSONObject st = new JSONObject();
                            st.put("authenticated", authenticated);
                            st.put("expiredReason", expiredReason);
                            st.put("connected", MistHopCore.connected);
                            st.put("currentNode", MistHopCore.currentNode);
                            st.put("dashboard", dashboard);
                            st.put("nodes", MistHopCore.lastNodes);
                            emit(id, st.toString());
                            break;
                        }

                        case "connect":
                            // VpnService.prepare returns null once consent is already granted, so
                            // the service starts directly; otherwise the consent screen opens and
                            // onActivityResult continues.
                            runOnUiThread(() -> {
                                Intent prep = VpnService.prepare(MainActivity.this);
                                if (prep != null) {
                                    startActivityForResult(prep, REQ_VPN);
                                } else {
                                    launchVpnService();
                                }
                            });
                            // Sent immediately, before consent or service start, so it only
                            // acknowledges the request; the real state reaches the page via
                            // notifyState.
                            emit(id, "{\"starting\":true}");
                            break;

                        case "disconnect": {
                            Intent stop = new Intent(MainActivity.this, MistHopVpnService.class);
                            stop.setAction("co.pelbeto.misthop.STOP");
                            startService(stop);
                            emit(id, "{\"connected\":false}");
                            break;
                        }

                        case "select": {
                            // Without a tag the auto-fastest choice is selected, and the chosen
                            // tag is echoed back as currentNode.
                            String tag = a.optString("tag", "⚡ Auto Fastest");
                            MistHopCore.selectNode(tag);
                            emit(id, new JSONObject().put("currentNode", tag).toString());
                            break;
                        }

                        case "delays": {
                            JSONObject out = MistHopCore.testDelays();
                            emit(id, new JSONObject().put("delays", out).toString());
                            break;
                        }

                        case "logout": {
                            String auth = MistHopCore.getToken(MainActivity.this);
                            // The device unregister result is ignored; stopping the VPN and
                            // clearing auth happen regardless of whether that request succeeds.
                            if (auth != null) {
                                MistHopCore.http("DELETE",
                                        "https://api.vpn-backend.example/api/v1/user/devices/" + MistHopCore.getDeviceId(MainActivity.this),
                                        auth, null, 5000);
                            }
                            Intent stop = new Intent(MainActivity.this, MistHopVpnService.class);
                            stop.setAction("co.pelbeto.misthop.STOP");
                            startService(stop);
                            MistHopCore.clearAuth(MainActivity.this);
                            emit(id, "{\"ok\":true}");
                            break;
                        }

                        case "open-url": {
                            String url = a.optString("url", "");
                            // Only http and https links are opened; anything else is dropped but
                            // still answered with ok.
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                runOnUiThread(() -> {
                                    try {
                                        // Failures such as no app able to handle the link are
                                        // swallowed, since the reply has already been sent.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } catch (Exception ignored) {}
                                });
                            }
                            emit(id, "{\"ok\":true}");
                            break;
                        }

                        default:
                            emit(id, "{\"_error\":\"Unknown action\"}");
                    }
                } catch (Exception e) {
                    // The message is quoted into valid JSON, and a null message becomes "Error",
                    // so the page always gets a readable _error.
                    emit(id, "{\"_error\":" + JSONObject.quote(e.getMessage() == null ? "Error" : e.getMessage()) + "}");
                }
            });
        }
    }
}
