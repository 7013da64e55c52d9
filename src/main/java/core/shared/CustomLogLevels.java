package core.shared;

import org.apache.logging.log4j.Level;

/**
 * Log levels of the server's own.
 */
public class CustomLogLevels {
    /**
     * Start-up and session messages; more severe than INFO, so printed at the INFO threshold.
     */
    public static final Level BASIC = Level.forName("BASIC", 350);
}
