package core.blackbox;

import core.shared.ServerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * BB Servlet that clears the sCookie.
 */
public class CookieKiller extends HttpServlet {

    /**
     * Overriding doGet.
     *
     * @param request  HTTP Request for servlet.
     * @param response HTTP Response for servlet.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Kill the cookie
        response.setHeader("Set-Cookie", ServerConfig.getSCookieName() + "=cleared; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        // The header above removes the cookie only if its path matches the one the cookie was set
        // with. The body stays empty.
        response.setContentLength(0);
    }
}
