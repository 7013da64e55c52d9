/*
 * Checks two plain endpoints: ServerCheck, whose JSON flag is expected to follow the
 * annotationServer setting, and CookieKiller, which is expected to send an empty body and a
 * Set-Cookie that overwrites trnsockserv.
 */
package core.blackbox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServerSettingsTest extends TestServer {
    @Test
    void serverCheckTellsWhetherThisIsAnAnnotationServer() throws Exception {
        HttpResponse<String> response = get("/blackbox/ServerCheck");
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
        // The flag is the string "false", quoted, not a JSON boolean.
        assertEquals("{\"isAnnotServer\":\"false\"}", response.body());

        setting("annotationServer", "true");
        assertEquals("{\"isAnnotServer\":\"true\"}", get("/blackbox/ServerCheck").body());
    }

    @Test
    void cookieKillerClearsTheSessionCookie() throws Exception {
        HttpResponse<String> response = get("/blackbox/CookieKiller");
        assertEquals(200, response.statusCode());
        assertEquals("", response.body());
        // An expiry at the Unix epoch is already past, so a browser drops the cookie.
        assertEquals("trnsockserv=cleared; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT",
                response.headers().firstValue("Set-Cookie").orElse(""));
    }
}
