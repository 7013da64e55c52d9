package core.shared;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Authentication sessions, each known by a random key that the client holds in its session
 * cookie.
 */
public class BlackBoxAuthenticator {
    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, AuthSession> sSessions = new ConcurrentHashMap<>();

    public static class AuthSession {
        private final String mAuthKey;

        AuthSession(String authKey) {
            mAuthKey = authKey;
        }

        public String getAuthKey() {
            return mAuthKey;
        }
    }

    /**
     * Makes and keeps a session with a new random auth key. The token is not checked here.
     */
    public static AuthSession createSession(String token) {
        byte[] key = new byte[32];
        sRandom.nextBytes(key);
        AuthSession session = new AuthSession(HexFormat.of().formatHex(key));
        sSessions.put(session.getAuthKey(), session);
        return session;
    }

    /**
     * The session with this auth key, or null when there is none.
     */
    public static AuthSession getSession(String authKey) {
        return authKey != null ? sSessions.get(authKey) : null;
    }
}
