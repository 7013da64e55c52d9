/*
 * Checks the WebSocket side of the server: the handshake at /blackbox/socket, the session cookie
 * it may set, the socket counts at /metrics, and that with sessionAuth on GetPDF works only for a
 * cookie that a handshake issued. One Jetty WebSocketClient, started once before all tests, opens
 * every socket. handshakeCookie opens and closes a socket only to read the handshake headers.
 * awaitNoSocket polls /metrics until the server no longer counts an open socket.
 */
package core.blackbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SessionsTest extends TestServer {
    // Public, so that the client can call it.
    public static class Listener extends Session.Listener.AbstractAutoDemanding {
    }

    private static final WebSocketClient sClient = new WebSocketClient();

    @BeforeAll
    static void start() throws Exception {
        sClient.start();
    }

    private static Session openSocket() throws Exception {
        return sClient.connect(new Listener(),
                URI.create(BASE.replace("http", "ws") + "/blackbox/socket")).get(5, TimeUnit.SECONDS);
    }

    /**
     * The Set-Cookie header of a handshake, null when there is none.
     */
    private static String handshakeCookie() throws Exception {
        Session session = openSocket();
        session.close();
        return session.getUpgradeResponse().getHeader("Set-Cookie");
    }

    @Test
    void theHandshakeSetsTheSessionCookieWhenSessionsAreOn() throws Exception {
        // No session setting is on here, which relies on resetSettings having cleared any earlier
        // test's settings.
        assertNull(handshakeCookie());

        setting("sessionAuth", "true");
        // 64 hex digits are 32 bytes written in hex.
        assertTrue(handshakeCookie().matches("trnsockserv=[0-9a-f]{64}; Path=/; HttpOnly;"));

        setting("sessionAuth", "false");
        // sessionCaching alone also makes the handshake set the cookie, and secureCookies adds the
        // Secure flag.
        setting("sessionCaching", "true");
        setting("secureCookies", "true");
        assertTrue(handshakeCookie().matches("trnsockserv=[0-9a-f]{64}; Path=/; HttpOnly; Secure;"));
    }

    private static void awaitNoSocket() throws Exception {
        // Polls up to 50 times at 100 ms, about 5 seconds, because the server may drop a closed
        // socket from its count only after the client has closed it.
        for (int i = 0; i < 50 && metric("websocket_active") != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, metric("websocket_active"));
    }

    @Test
    void socketsAreCountedInTheMetrics() throws Exception {
        awaitNoSocket();
        double connections = metric("overall_connections_total");
        double durations = metric("websocket_duration_seconds_count");
        Session session = openSocket();
        // The server is expected to count the socket as soon as the handshake has finished.
        assertEquals(1, metric("websocket_active"));
        session.close();
        awaitNoSocket();
        // The totals only grow, so they are compared with the values read before, not with fixed
        // numbers.
        assertEquals(connections + 1, metric("overall_connections_total"));
        assertEquals(durations + 1, metric("websocket_duration_seconds_count"));
    }

    @Test
    void withSessionAuthGetPDFNeedsAKnownSession() throws Exception {
        setting("sessionAuth", "true");
        String path = "/blackbox/GetPDF?uri=" + PDF;
        HttpResponse<String> without = get(path);
        // Without a Cookie header the request is expected to fail with 500 and a message about the
        // missing session.
        assertEquals(500, without.statusCode());
        assertTrue(without.body().contains("No authenticated session"), without.body());

        // Keeps only the name=value part of Set-Cookie, which is the form a Cookie request header
        // takes.
        String cookie = handshakeCookie().split(";")[0];
        HttpResponse<String> with = send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Cookie", cookie));
        assertEquals(200, with.statusCode());
        // TrnAuth is expected to carry a 64-character token, the same length as the cookie value.
        assertEquals(64, with.headers().firstValue("TrnAuth").orElse("").length());
        assertTrue(with.body().startsWith("{\"uri\":\"../Data/"));
    }
}
