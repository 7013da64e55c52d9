package core.blackbox;

import core.shared.BlackBoxAuthenticator;
import core.shared.CustomLogLevels;
import core.shared.ServerConfig;

import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WSSessionConfigurator extends ServerEndpointConfig.Configurator {
    private static final Logger sLogger = LogManager.getLogger("WSSessionConfigurator");

    public WSSessionConfigurator() {}

    /**
     * Forwards request cookies when configured and, if session authentication or caching
     * is enabled, creates a new session and sets its authentication cookie on the response.
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig serverEndpointConfig, HandshakeRequest request, HandshakeResponse response) {
        
        List<String> cookieReqHeaders = request.getHeaders().get("cookie");
        // If we should forward cookies and they exist, forward them, otherwise skip.
        if(ServerConfig.shouldForwardCookies() && ((cookieReqHeaders != null) && (cookieReqHeaders.size() > 0))) {
            serverEndpointConfig.getUserProperties().put("cookie.forwards", cookieReqHeaders.get(0));
        }

        if (ServerConfig.isSessionAuthEnabled() || ServerConfig.isSessionCachingEnabled()) {
            try {
                BlackBoxAuthenticator.AuthSession session = BlackBoxAuthenticator.createSession("none");

                String newCookieValue = session.getAuthKey();
                sLogger.log(CustomLogLevels.BASIC, "Creating new authentication session [REDACTED]");
                String authCookie = String.format("trnsockserv=%s; Path=/; HttpOnly;", newCookieValue);

                // Add the Secure flag
                if(ServerConfig.shouldSecureCookies()) {
                    authCookie = authCookie + " Secure;";
                }

                ArrayList<String> cookieList = new ArrayList<>(3);
                cookieList.add(authCookie);

                Map<String, List<String>> headers = response.getHeaders();
                headers.put("Set-Cookie", cookieList);

                // Expose the session key to the endpoint
                serverEndpointConfig.getUserProperties().put("ws.auth.id", newCookieValue);
            
            } catch(Exception e) {
                sLogger.error("Failed to modify handshake for authenticator: " + e);
            }
        }
    }
}
