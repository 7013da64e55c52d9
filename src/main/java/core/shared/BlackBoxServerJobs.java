package core.shared;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The job system: one executor that runs the document jobs, and the probes of its state.
 */
public class BlackBoxServerJobs {
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            ServerConfig.calculateExecutorSize(), ServerConfig.calculateExecutorSize(),
            0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private static volatile int sLastStatus = 200;

    /**
     * Submits a job that applies the merge elements to the document and posts a "docmod" result
     * with the new PDF's URL.
     */
    public static void getDocModSubscribe(DocReference docRef, String reqID, List<String> mergeElements,
                                          WaitingJobSubscriber subscriber) {
        sExecutor.execute(new ServerJob("docmod", subscriber) {
            @Override
            protected Result work() throws Exception {
                return new Result(docRef.modify(reqID, mergeElements));
            }
        });
    }

    /**
     * Submits a job that renders a page and posts an "image" result with the PNG's URL.
     */
    public static void getRenderSubscribe(DocReference docRef, int page, int size, WaitingJobSubscriber subscriber) {
        sExecutor.execute(new ServerJob("image", subscriber) {
            @Override
            protected Result work() throws Exception {
                return new Result(docRef.renderPage(page, size));
            }
        });
    }

    /**
     * True while the executor runs.
     */
    public static boolean getLifeCheck() {
        return !sExecutor.isShutdown();
    }

    /**
     * True while the job system is alive and jobs don't wait too long; otherwise records the
     * status for getLastStatus: 500 when not alive, 503 when jobs wait too long.
     */
    public static boolean getHealthCheck() {
        if (!getLifeCheck()) {
            sLastStatus = 500;
            return false;
        }
        if (!BlackBoxMonitor.sIsHealthy.getHealthStatus()) {
            sLastStatus = 503;
            return false;
        }
        return true;
    }

    public static int getLastStatus() {
        return sLastStatus;
    }

    static int getQueueLength() {
        return sExecutor.getQueue().size();
    }

    /**
     * Stops taking jobs; those already submitted still run.
     */
    static void shutdown() {
        sExecutor.shutdown();
    }
}
