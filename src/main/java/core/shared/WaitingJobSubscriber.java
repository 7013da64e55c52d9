package core.shared;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the results a job posts and hands them, one at a time, to the thread that waits for
 * them.
 */
public class WaitingJobSubscriber {
    /**
     * One posted result, or an error in mError.
     */
    public static class WaitingResult {
        public final String mType;
        public final Object mResult;
        public final Object mError;

        WaitingResult(String type, Object result, Object error) {
            mType = type;
            mResult = result;
            mError = error;
        }
    }

    // Marks the end of the job; never handed out.
    private static final WaitingResult END = new WaitingResult(null, null, null);

    private final LinkedBlockingQueue<WaitingResult> mResults = new LinkedBlockingQueue<>();
    private boolean mEnded = false;

    public void post(String type, Object result) {
        mResults.add(new WaitingResult(type, result, null));
    }

    public void postError(String error) {
        mResults.add(new WaitingResult(null, null, error));
    }

    /**
     * Called by the job once it has posted everything.
     */
    public void end() {
        mResults.add(END);
    }

    /**
     * Blocks until the next result, or returns null once the job has ended and nothing is left.
     */
    public WaitingResult waitForSomething() throws InterruptedException {
        if (mEnded) {
            return null;
        }
        WaitingResult result = mResults.take();
        if (result == END) {
            mEnded = true;
            return null;
        }
        return result;
    }
}
