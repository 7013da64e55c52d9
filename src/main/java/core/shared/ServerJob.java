package core.shared;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job run on the job system's executor. It posts its result, or an error with its message, to
 * its subscriber and then ends it.
 */
public abstract class ServerJob implements Runnable {
    private static final Logger sLogger = LogManager.getLogger("ServerJob");

    /**
     * What a job made: a file, by its URL relative to the web root.
     */
    public static class Result {
        private final String mURL;

        public Result(String url) {
            mURL = url;
        }

        public String getURL() {
            return mURL;
        }
    }

    private final String mType;
    private final WaitingJobSubscriber mSubscriber;
    private final long mQueuedAt = System.currentTimeMillis();

    protected ServerJob(String type, WaitingJobSubscriber subscriber) {
        mType = type;
        mSubscriber = subscriber;
    }

    protected abstract Result work() throws Exception;

    @Override
    public void run() {
        BlackBoxMonitor.reportQueueDelay(System.currentTimeMillis() - mQueuedAt);
        try {
            mSubscriber.post(mType, work());
        } catch (Exception e) {
            sLogger.error("Job " + mType + " failed: ", e);
            mSubscriber.postError(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            mSubscriber.end();
        }
    }
}
