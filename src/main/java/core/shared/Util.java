package core.shared;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashing, file locations and request helpers shared by the servlets.
 */
public class Util {
    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hex digest of text.
     */
    public static String createUniqueHash(String text) {
        return HexFormat.of().formatHex(newDigest().digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Copies in to out and returns the hex digest of the bytes copied. Neither stream is closed.
     */
    public static String copyStreamWithHash(InputStream in, OutputStream out, int bufSize) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[bufSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A path under the static directory, which is served at the web root.
     */
    public static String mapToStaticLocation(String relativePath) {
        return new File(ServerConfig.getStaticDir(), relativePath).getPath();
    }

    /**
     * A path under the internal directory, which is never served.
     */
    public static String mapToInternalLocation(String relativePath) {
        return new File(ServerConfig.getInternalDir(), relativePath).getPath();
    }

    public static File createStaticTempFile(String prefix, String ext, String subdir) throws IOException {
        return createTempFile(mapToStaticLocation(subdir), prefix, ext);
    }

    public static File createInternalTempFile(String prefix, String ext, String subdir) throws IOException {
        return createTempFile(mapToInternalLocation(subdir), prefix, ext);
    }

    private static File createTempFile(String dir, String prefix, String ext) throws IOException {
        File folder = new File(dir);
        folder.mkdirs();
        return File.createTempFile(prefix, "." + ext, folder);
    }

    /**
     * A DocReference from the request's parameters. With session authentication on, the request
     * needs the cookie of a known session; with it or session caching on, a session's documents
     * are cached apart.
     */
    public static DocReference generateAPIDocRef(HttpServletRequest request) throws Exception {
        String extraHash = null;
        if (ServerConfig.isSessionAuthEnabled() || ServerConfig.isSessionCachingEnabled()) {
            String authKey = null;
            for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0]) {
                if (cookie.getName().equals(ServerConfig.getSCookieName())) {
                    authKey = cookie.getValue();
                }
            }
            BlackBoxAuthenticator.AuthSession session = BlackBoxAuthenticator.getSession(authKey);
            if (session != null) {
                extraHash = createUniqueHash(session.getAuthKey());
            } else if (ServerConfig.isSessionAuthEnabled()) {
                throw new Exception("No authenticated session for this request");
            }
        }
        return new DocReference(
            request.getParameter("uri"),
            request.getParameter("filename"),
            request.getParameter("ext"),
            extraHash,
            request.getParameter("password"),
            request.getParameter("cacheKey"),
            request.getParameter("officeOptions"),
            request.getParameter("rastOptions"),
            request.getParameter("cadOptions")
        );
    }
}
