/*
 * Checks the probe endpoints and the Prometheus text at /metrics over HTTP against the shared
 * server of TestServer. LifeCheck should answer 200 with an empty body. HealthCheck should turn to
 * 503 once a job has waited longer than maxQueueDelay allows, and answer customHealthCode instead
 * when that is set.
 */
package core.blackbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ProbesAndMetricsTest extends TestServer {
    @Test
    void lifeCheckPassesWhileTheJobSystemRuns() throws Exception {
        HttpResponse<String> response = get("/blackbox/LifeCheck");
        assertEquals(200, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void healthCheckFailsWhenJobsWaitTooLong() throws Exception {
        assertEquals(200, get("/blackbox/HealthCheck").statusCode());

        // With maxQueueDelay at -1, the single thumbnail job below is expected to be enough to
        // fail the check; resetSettings clears the setting after the test.
        setting("maxQueueDelay", "-1");
        get("/blackbox/GetThumb?uri=" + PDF);
        assertEquals(503, get("/blackbox/HealthCheck").statusCode());

        // The test expects 299 to replace the failing status of 503, still with an empty body.
        setting("customHealthCode", "299");
        HttpResponse<String> response = get("/blackbox/HealthCheck");
        assertEquals(299, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void metricsShowTheServerAndItsJobs() throws Exception {
        get("/blackbox/GetThumb?size=small&uri=" + PDF);
        // A fixed pause of 2.5 seconds gives the job just requested time to be recorded before
        // /metrics is read.
        Thread.sleep(2500);
        String metrics = get("/metrics").body();
        // Most names end in a space, a brace or a label, so they match one series rather than any
        // longer name with the same prefix; jvm_threads_ only checks that some JVM thread series
        // is there.
        for (String name : new String[] {"software_info{", "hardware_info{", "version_info{build_version=",
                "cpu_usage_percent ", "mem_free_mb ", "queue_sizes{queue_type=\"main queue\"}",
                "queue_sizes{queue_type=\"convert queue\"}", "queue_sizes{queue_type=\"fetch queue\"}",
                "queue_delay_times_count{window=\"60000ms\"}", "health_response 1.0", "jvm_threads_"}) {
            assertTrue(metrics.contains(name), name);
        }
        assertTrue(metrics.contains("wvs_version=\"1.0.0\""));
        // metric parses the unlabelled sample, so this also proves the value is a number.
        assertTrue(metric("mem_free_mb") > 0);
    }
}
