/*
 * Publishes server metrics in Prometheus form. All metric objects are built and registered with
 * the default registry when the class loads, whatever the configuration. Only when Prometheus use
 * is enabled does the constructor add JVM metrics, fill the fixed info labels from a
 * BlackBoxMonitor snapshot and start a one-second sampling task for CPU, memory, queue and health
 * values. The static websocket methods update their metrics directly and do not depend on the
 * constructor having run.
 */
package core.blackbox;

import core.shared.BlackBoxMonitor;
import core.shared.CustomLogLevels;
import core.shared.ServerConfig;

import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.core.metrics.Info;
import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrometheusCollector {
    private static final Logger sLogger = LogManager.getLogger("PrometheusCollector");

    /**
     * A single thread runs every scheduled sampling task.
     */
    private static final ScheduledExecutorService collectorScheduler = Executors.newSingleThreadScheduledExecutor();

    /****************************************************************************
     Cumulative information
     ****************************************************************************/
    private static final Info softwareInfo = Info.builder()
            .name("software_info")
            .labelNames(
                    "id",
                    "os_version",
                    "main_thread_pool_size"
            )
            .register();

    private static final Info hardwareInfo = Info.builder()
            .name("hardware_info")
            .labelNames(
                    "num_cpu_cores",
                    "total_memory"
            )
            .register();

    private static final Info wvsVersionInfo = Info.builder()
            .name("version_info")
            .labelNames(
                    "wvs_version",
                    "build_version"
            )
            .register();

    /****************************************************************************
     Periodic collected data
     ****************************************************************************/
    private static final Gauge cpuValues = Gauge.builder().name("cpu_usage_percent")
            .help("Total CPU usage in percent.")
            .register();

    private static final Gauge memValues = Gauge.builder().name("mem_free_mb")
            .help("Memory available in megabytes.")
            .register();

    /**
     * One gauge series per queue_type label; the sampling task writes "main queue", "convert
     * queue" and "fetch queue".
     */
    private static final Gauge queueValues = Gauge.builder().name("queue_sizes")
            .help("Size of the job queues.")
            .labelNames("queue_type")
            .register();

    /**
     * Each window label gets its own histogram series, fed one observation per sample. The
     * histogram therefore records the spread of sampled delays rather than individual jobs.
     */
    private static final Histogram queueDurations = Histogram.builder().name("queue_delay_times")
            .help("A colllection of queue delays for different time windows.")
            .labelNames("window")
            .register();

    /**
     * Set to 1 when healthy and 0 otherwise, and only updated on samples where queue times are
     * available.
     */
    private static final Gauge healthValues = Gauge.builder().name("health_response")
            .help("Whether the server reported healthy or not.")
            .register();

    /**
     * Takes one sample per run. The body sits inside a try because a scheduled task that throws is
     * never run again; catching and logging keeps sampling alive after a failed sample.
     */
    static class MetricsCollectorTask implements Runnable {
        @Override
        public void run(){
            try {
                BlackBoxMonitor.SysInfo sysInfo = new BlackBoxMonitor.SysInfo();
                cpuValues.set(sysInfo.cpu_load);
                // The "available" entry must be a Long. Anything else throws ClassCastException,
                // which is logged and skips the rest of this sample.
                memValues.set((Long)sysInfo.memoryData.get("available"));
                queueValues.labelValues("main queue").set(sysInfo.main_queue_length);
                queueValues.labelValues("convert queue").set(sysInfo.convert_queue_length);
                queueValues.labelValues("fetch queue").set(sysInfo.fetch_queue_length);

                double[] queueTimes = BlackBoxMonitor.getQueueTimes();
                // The array must hold at least five values, with indexes 0 to 4 matching the 50 ms
                // to 60000 ms windows in order.
                if (queueTimes != null) {
                    queueDurations.labelValues("50ms").observe(queueTimes[0]);
                    queueDurations.labelValues("2000ms").observe(queueTimes[1]);
                    queueDurations.labelValues("5000ms").observe(queueTimes[2]);
                    queueDurations.labelValues("30000ms").observe(queueTimes[3]);
                    queueDurations.labelValues("60000ms").observe(queueTimes[4]);
                    healthValues.set(BlackBoxMonitor.sIsHealthy.getHealthStatus() ? 1 : 0);
                }
            }
            catch(Exception ex) {
                sLogger.error(ex);
            }
        }
    }

    private static final Gauge websocketActive = Gauge.builder().name("websocket_active")
            .help("Number of active websockets.")
            .register();

    /**
     * Unlike websocketActive, this counter never goes down, so it keeps a running total of
     * connections.
     */
    private static final Counter totalConnections = Counter.builder().name("overall_connections")
            .help("Number of total connections made.")
            .register();

    private static final Histogram websocketDurations = Histogram.builder().name("websocket_duration")
            .help("Number of total connections made.")
            .unit(Unit.SECONDS)
            .register();

    /****************************************************************************
     Socket timings
     ****************************************************************************/
    public static void reportWSDuration(long time) {
        // The argument is in nanoseconds; for example, 1500000000 becomes 1.5 seconds.
        websocketDurations.observe(Unit.nanosToSeconds(time));
    }

    /**
     * Each call should be matched by one decWSCount when the socket ends, or the active gauge
     * drifts. The total counter is only ever increased here.
     */
    public static void incWSCount() {
        websocketActive.inc();
        totalConnections.inc();
    }

    public static void decWSCount() {
        websocketActive.dec();
    }

    public PrometheusCollector() {
        // When disabled, nothing is scheduled and the info labels stay unset, though the metrics
        // above are still registered.
        if (!ServerConfig.shouldUsePrometheus()) {
            return;
        }
        sLogger.log(CustomLogLevels.BASIC, "Enabling Prometheus metric collection...");

        // jvm related metrics
        JvmMetrics.builder().register();

        // Pull static information
        BlackBoxMonitor.SysInfo sysInfo = new BlackBoxMonitor.SysInfo();
        // Info labels are strings, so numeric values such as the executor size are formatted as
        // text.
        softwareInfo.setLabelValues(
                sysInfo.server_id,
                sysInfo.os_info,
                String.format("%s", ServerConfig.calculateExecutorSize())
        );

        int cpuCores = Runtime.getRuntime().availableProcessors();
        // The total memory value gets an " MB" suffix; for example, 16000 becomes "16000 MB".
        hardwareInfo.setLabelValues(
                String.format("%s", cpuCores),
                String.format("%s MB", sysInfo.memoryData.get("total"))
        );

        wvsVersionInfo.setLabelValues(
                ServerConfig.getVersion(),
                String.format("%s", ServerConfig.getBuildDate())
        );

        // Setup thread that periodically pulls data
        // First sample after one second, then one every second.
        collectorScheduler.scheduleAtFixedRate(new MetricsCollectorTask(), 1000, 1000, TimeUnit.MILLISECONDS);
    }
}
