package co.pelbeto.misthop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence and sign-in backend (https://api.vpn-backend.example), which cannot be
 * had here. It refuses every request, whatever key, token or path is sent: HTTP 403 with
 * {"detail":{"message":...}}. The app reaches it when the system property misthop.api is url().
 */
public final class LicenseServerStub {

    static final String MESSAGE = "License refused by the stand-in server";
    private final HttpServer server;

    public LicenseServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] b = ("{\"detail\":{\"message\":\"" + MESSAGE + "\"}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(403, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
