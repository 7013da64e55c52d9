package core.shared;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Load and health of the server: system samples, work under way and the jobs' queue delays.
 */
public class BlackBoxMonitor {
    /**
     * Fetches and conversions under way.
     */
    static final AtomicInteger sFetches = new AtomicInteger();
    static final AtomicInteger sConversions = new AtomicInteger();

    private static final long[] WINDOWS_MS = {50, 2000, 5000, 30000, 60000};
    // {start time, queue delay} in ms of each job started in the last minute, oldest first.
    private static final ArrayDeque<long[]> sDelays = new ArrayDeque<>();
    private static boolean sAnyJobStarted = false;

    public static final HealthStatus sIsHealthy = new HealthStatus();

    public static class HealthStatus {
        /**
         * True while the mean queue delay of the last 5000 ms is within maxQueueDelay.
         */
        public boolean getHealthStatus() {
            long[] window = window(5000);
            return window[1] == 0 || (double) window[0] / window[1] <= ServerConfig.getMaxQueueDelay();
        }
    }

    /**
     * A sample of the system, taken when made.
     */
    public static class SysInfo {
        public final double cpu_load;
        public final Map<String, Object> memoryData = new HashMap<>();
        public final int main_queue_length = BlackBoxServerJobs.getQueueLength();
        public final int convert_queue_length = sConversions.get();
        public final int fetch_queue_length = sFetches.get();
        public final String server_id = ManagementFactory.getRuntimeMXBean().getName();
        public final String os_info = System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")";

        public SysInfo() {
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            cpu_load = Math.max(0, os.getCpuLoad()) * 100;
            memoryData.put("available", os.getFreeMemorySize() / (1024 * 1024));
            memoryData.put("total", os.getTotalMemorySize() / (1024 * 1024));
        }
    }

    static synchronized void reportQueueDelay(long delayMs) {
        sDelays.addLast(new long[] {System.currentTimeMillis(), delayMs});
        sAnyJobStarted = true;
    }

    /**
     * {sum of the queue delays in ms, number of jobs} of the jobs started in the last ms
     * milliseconds.
     */
    private static synchronized long[] window(long ms) {
        long now = System.currentTimeMillis();
        while (!sDelays.isEmpty() && now - sDelays.peekFirst()[0] > WINDOWS_MS[WINDOWS_MS.length - 1]) {
            sDelays.removeFirst();
        }
        long[] window = {0, 0};
        for (long[] delay : sDelays) {
            if (now - delay[0] <= ms) {
                window[0] += delay[1];
                window[1]++;
            }
        }
        return window;
    }

    /**
     * Null until a job has started, then the mean queue delay in seconds of the jobs started in
     * the last 50, 2000, 5000, 30000 and 60000 ms (0 for a window with none).
     */
    public static synchronized double[] getQueueTimes() {
        if (!sAnyJobStarted) {
            return null;
        }
        double[] means = new double[WINDOWS_MS.length];
        for (int i = 0; i < WINDOWS_MS.length; i++) {
            long[] window = window(WINDOWS_MS[i]);
            means[i] = window[1] == 0 ? 0 : window[0] / 1000.0 / window[1];
        }
        return means;
    }
}
