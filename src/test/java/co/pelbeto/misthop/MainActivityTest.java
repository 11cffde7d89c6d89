/*
 * Runs MainActivity under Robolectric and calls its JavaScript bridge exactly as the page does. It
 * checks the answers, the stored auth state, the services and activities started, and the scripts
 * evaluated in the WebView. A LicenseServerStub on loopback, reached through misthop.api, answers
 * every request with 403, so the backend paths covered are refusal and, through a closed port, no
 * answer. launch builds a fresh activity for each test, and TunnelShadow is applied only where
 * establish must give a descriptor.
 */
package co.pelbeto.misthop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The service compares intent actions to the STOP string, and the tests expect the bridge to
     * send these two.
     */
    private static final String START = "co.pelbeto.misthop.START", STOP = "co.pelbeto.misthop.STOP";
    /**
     * The field is static so that one server on one port serves every test in the class.
     */
    private static LicenseServerStub backend;
    private Application app;
    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * seq gives each call a new id, so the poll in call cannot match the answer to an earlier
     * call.
     */
    private int seq;

    /** Stands in for the OS, which gives a tunnel once the app is prepared. */
    @Implements(VpnService.Builder.class)
    public static class TunnelShadow {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // This returns the read end of a new pipe, a real descriptor, so the service's close
            // call works on it.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = new LicenseServerStub();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void launch() {
        // The property is set before the activity is built so that its requests reach the loopback
        // server; one test points it at a closed port instead.
        System.setProperty("misthop.api", backend.url());
        // connected is static and would otherwise carry a tunnel left by an earlier test.
        MistHopCore.connected = false;
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("co.pelbeto.misthop");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // This expects the WebView to be the first child of the content view.
        webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the bridge as the page does and gives the value answered for that id. */
    private JSONObject call(String action, String args) throws Exception {
        String id = "t" + ++seq;
        // An answer is found by the quoted id followed by a comma. For id t3, a script ending in
        // "t3",{"ok":true}); yields {"ok":true}, taken from after the key up to the last ");".
        String key = JSONObject.quote(id) + ",";
        ((MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("MistHopBridge")).call(id, action, args);
        // The bridge may answer from another thread, so the test idles the main looper and polls
        // every 10 ms, giving up after about 10 s.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(key)) {
                return new JSONObject(js.substring(js.indexOf(key) + key.length(), js.lastIndexOf(");")));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + action);
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static int closedPort() throws IOException {
        // The port is free again once the socket closes, so a connect to it is refused as long as
        // nothing else binds it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void launcherStartsThePageWithTheBridge() {
        assertTrue(controller.get().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("file:///android_asset/ui.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MistHopBridge"));
        // The test drives the activity lifecycle to check that pause, resume and destroy reach the
        // WebView.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void pageDefinesBothCallbacksAndSendsEveryAction() throws IOException {
        String html;
        try (InputStream in = app.getAssets().open("ui.html")) {
            // The checks below look only for substrings, so they prove the callbacks and action
            // names appear in the page, not that they run.
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("window.__mhResolve = function"));
        assertTrue(html.contains("window.onNativeVpnState = function"));
        for (String a : new String[] {"activate", "status", "connect", "disconnect", "select", "delays", "logout", "open-url"}) {
            assertTrue(a, html.contains("'" + a + "'"));
        }
    }

    @Test
    public void activateIsRefusedWithTheServersMessage() throws Exception {
        // org.json accepts the single-quoted args. The 403 detail message is expected back as
        // _error, with no token stored.
        assertEquals(LicenseServerStub.MESSAGE, call("activate", "{'license_key':'KEY-1'}").getString("_error"));
        assertNull(MistHopCore.getToken(app));
    }

    @Test
    public void statusWithoutTokenGivesTheCachedDashboard() throws Exception {
        // With no token saved, status is expected to answer unauthenticated with this cached
        // dashboard and a null expiredReason.
        MistHopCore.saveDashboardCache(app, "{'plan':'pro'}");
        JSONObject s = call("status", null);
        assertFalse(s.getBoolean("authenticated"));
        assertTrue(s.isNull("expiredReason"));
        assertEquals("pro", s.getJSONObject("dashboard").getString("plan"));
    }

    @Test
    public void refusedTokenExpiresTheLicense() throws Exception {
        // With a token present, the 403 from the stub is expected to clear the token, report
        // LICENSE_EXPIRED and send STOP to the service.
        MistHopCore.saveAuth(app, "token", "KEY-1");
        JSONObject s = call("status", null);
        assertEquals("LICENSE_EXPIRED", s.getString("expiredReason"));
        assertFalse(s.getBoolean("authenticated"));
        assertNull(MistHopCore.getToken(app));
        assertEquals(STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void unreachableBackendKeepsTheSessionButFailsActivation() throws Exception {
        // A refused connect makes http answer code 0. The test expects status to keep the session
        // but activate to report HTTP 0.
        System.setProperty("misthop.api", "http://127.0.0.1:" + closedPort());
        MistHopCore.saveAuth(app, "token", "KEY-1");
        assertTrue(call("status", null).getBoolean("authenticated"));
        assertEquals("Activation failed (HTTP 0)", call("activate", null).getString("_error"));
    }

    @Test
    @Config(shadows = TunnelShadow.class)
    public void connectWithConsentBringsTheTunnelUp() throws Exception {
        // A null prepare result means consent is already given, so connect is expected to start
        // the service with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(call("connect", null).getBoolean("starting"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(START, start.getAction());
        // Robolectric does not run started services by itself, so the START intent is fed to a
        // service built here.
        MistHopVpnService svc = Robolectric.buildService(MistHopVpnService.class, start).create().startCommand(0, 1).get();
        assertTrue(MistHopCore.connected);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // The node is quoted because the state script is expected to carry it as a JSON string.
        assertTrue(lastScript().contains("onNativeVpnState(true," + JSONObject.quote(MistHopCore.currentNode) + ")"));
    }

    @Test
    public void consentIsAskedAndItsAnswerFollowed() throws Exception {
        // Here the prepare result is not preset, and the test expects connect to open the consent
        // activity for a result.
        ShadowActivity activity = shadowOf(controller.get());
        call("connect", null);
        ShadowActivity.IntentForResult ask = activity.getNextStartedActivityForResult();
        // A cancelled answer is expected to report "VPN permission cancelled" and start no
        // service; the later RESULT_OK is expected to send START.
        activity.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastScript().contains("onNativeVpnState(false,\"VPN permission cancelled\")"));
        assertNull(shadowOf(app).getNextStartedService());
        call("connect", null);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tunnelNotEstablishedStaysDisconnected() {
        Intent start = new Intent(app, MistHopVpnService.class).setAction(START);
        // Without TunnelShadow, establish gives no descriptor here, so the service takes its
        // stopSelf path and connected stays false.
        MistHopVpnService svc = Robolectric.buildService(MistHopVpnService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(MistHopCore.connected);
    }

    @Test
    @Config(shadows = TunnelShadow.class)
    public void disconnectTakesTheTunnelDown() throws Exception {
        Intent start = new Intent(app, MistHopVpnService.class).setAction(START);
        ServiceController<MistHopVpnService> svc = Robolectric.buildService(MistHopVpnService.class, start).create().startCommand(0, 1);
        assertFalse(call("disconnect", null).getBoolean("connected"));
        // The STOP intent that disconnect sent is fed to the same service as start id 2.
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // stopSelf does not destroy the service under Robolectric, so onDestroy is run here to
        // reach the disconnected notice.
        svc.destroy();
        assertFalse(MistHopCore.connected);
        assertTrue(lastScript().contains("onNativeVpnState(false,null)"));
    }

    @Test
    public void selectSetsTheTagOrAutoFastest() throws Exception {
        assertEquals("de-1", call("select", "{'tag':'de-1'}").getString("currentNode"));
        assertEquals("de-1", MistHopCore.currentNode);
        // A select without a tag is expected to return currentNode to the auto label.
        call("select", null);
        assertEquals("⚡ Auto Fastest", MistHopCore.currentNode);
    }

    @Test
    public void delaysTimesEachNodeOrGivesMinusOne() throws Exception {
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // org.json accepts the unquoted keys and values. The listening socket completes
            // connects from its backlog without accept, so "up" gets a time while the closed port
            // gives -1.
            MistHopCore.lastNodes = new JSONArray("[{tag:up,server:'127.0.0.1',server_port:" + open.getLocalPort()
                    + "},{tag:down,server:'127.0.0.1',server_port:" + closedPort() + "}]");
            JSONObject d = call("delays", null).getJSONObject("delays");
            assertTrue(d.getLong("up") >= 0);
            assertEquals(-1, d.getLong("down"));
        }
    }

    @Test
    public void logoutStopsAndForgetsAllButTheDevice() throws Exception {
        MistHopCore.saveAuth(app, "token", "KEY-1");
        // lastNodes is static and the token is in preferences, so logout is checked against both
        // while the device id must survive it.
        MistHopCore.lastNodes = new JSONArray("[{'tag':'de-1'}]");
        String device = MistHopCore.getDeviceId(app);
        assertTrue(call("logout", null).getBoolean("ok"));
        assertNull(MistHopCore.getToken(app));
        assertEquals(0, MistHopCore.lastNodes.length());
        assertEquals(device, MistHopCore.getDeviceId(app));
        assertEquals(STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void openUrlOpensOnlyWebLinks() throws Exception {
        // A file: URL is expected to be answered ok but open nothing; only the https link is
        // expected to start ACTION_VIEW.
        assertTrue(call("open-url", "{'url':'file:///etc/hosts'}").getBoolean("ok"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        call("open-url", "{'url':'https://vpn-backend.example/'}");
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://vpn-backend.example/", view.getDataString());
    }

    @Test
    public void unknownActionOrFailingCallAnswersError() throws Exception {
        assertEquals("Unknown action", call("fly", null).getString("_error"));
        // Args that are not JSON are expected to come back as an _error answer, not as a thrown
        // exception.
        assertTrue(call("select", "not json").has("_error"));
    }
}
