package core.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings from blackbox.properties. A JVM system property of the same name overrides a
 * setting each time it is read.
 */
public class ServerConfig {
    private static final Properties sSettings = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/blackbox.properties")) {
            sSettings.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String get(String name) {
        return System.getProperty(name, sSettings.getProperty(name, ""));
    }

    private static boolean isOn(String name) {
        return Boolean.parseBoolean(get(name));
    }

    public static boolean shouldStripURLs() {
        return isOn("stripURLs");
    }

    /**
     * The name of the session cookie that WSSessionConfigurator sets.
     */
    public static String getSCookieName() {
        return "trnsockserv";
    }

    public static boolean isHealthCheckRequest(String uri) {
        String healthCheckUri = get("healthCheckUri");
        return !healthCheckUri.isEmpty() && healthCheckUri.equals(uri);
    }

    public static boolean shouldPreventRawDocumentAccess() {
        return isOn("preventRawDocumentAccess");
    }

    public static boolean isSessionAuthEnabled() {
        return isOn("sessionAuth");
    }

    public static boolean isSessionCachingEnabled() {
        return isOn("sessionCaching");
    }

    public static boolean shouldSecureCookies() {
        return isOn("secureCookies");
    }

    public static boolean shouldForwardCookies() {
        return isOn("forwardCookies");
    }

    public static boolean isAnnotationServer() {
        return isOn("annotationServer");
    }

    public static boolean shouldUsePrometheus() {
        return isOn("prometheus");
    }

    public static int getCustomHealthCode() {
        return Integer.parseInt(get("customHealthCode"));
    }

    /**
     * The longest mean queue delay, in milliseconds, that still counts as healthy.
     */
    public static long getMaxQueueDelay() {
        return Long.parseLong(get("maxQueueDelay"));
    }

    public static String getStaticDir() {
        return get("staticDir");
    }

    public static String getInternalDir() {
        return get("internalDir");
    }

    // One thread per processor, at least two.
    public static int calculateExecutorSize() {
        return Math.max(2, Runtime.getRuntime().availableProcessors());
    }

    public static String getVersion() {
        return get("version");
    }

    public static String getBuildDate() {
        return get("buildDate");
    }

    /**
     * Stops the job system, so that nothing runs on after the context is destroyed.
     */
    public static void terminate() {
        BlackBoxServerJobs.shutdown();
    }
}
