package core.shared;

/**
 * Readable information on this build and the machine it runs on.
 */
public class Info {
    public static String systemInfo() {
        BlackBoxMonitor.SysInfo sysInfo = new BlackBoxMonitor.SysInfo();
        return "System information:"
                + "\n  Version: " + ServerConfig.getVersion()
                + "\n  Build date: " + ServerConfig.getBuildDate()
                + "\n  OS: " + sysInfo.os_info
                + "\n  Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version")
                + "\n  Cores: " + Runtime.getRuntime().availableProcessors()
                + "\n  Memory: " + sysInfo.memoryData.get("available") + " of " + sysInfo.memoryData.get("total") + " MB available";
    }
}
