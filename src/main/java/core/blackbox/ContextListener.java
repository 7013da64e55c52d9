/*
 * Hooks servlet context startup and shutdown. Startup builds a Prometheus collector kept in a
 * static field, then logs a start message and system info at the BASIC level. Shutdown calls
 * ServerConfig.terminate before logging the stop. Startup exceptions are logged as fatal and not
 * rethrown, so contextInitialized still returns normally.
 */
package core.blackbox;

import core.shared.CustomLogLevels;
import core.shared.Info;
import core.shared.ServerConfig;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listener for context activation / destruction.
 * @see ServerConfig
 */
@WebListener()
public class ContextListener implements ServletContextListener {
    private static final Logger sLogger = LogManager.getLogger("BlackboxContextListener");
    private static PrometheusCollector pCollector;

    /**
     * Create the Prometheus collector and log startup and system information.
     */
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // If the collector constructor throws, both startup log lines are skipped and only the
        // fatal entry is written.
        try {
            pCollector = new PrometheusCollector();
            sLogger.log(CustomLogLevels.BASIC, "Blackbox servlet has been started.");
            sLogger.log(CustomLogLevels.BASIC, Info.systemInfo());
        } catch (Exception e) {
            sLogger.fatal("Error during init sequence:", e);
        }
    }

    /**
     * On context destruction, terminate the server configuration.
     */
    public void contextDestroyed(ServletContextEvent sevent) {
        ServerConfig.terminate();
        sLogger.info("Blackbox servlet has been stopped.");
    }
}
