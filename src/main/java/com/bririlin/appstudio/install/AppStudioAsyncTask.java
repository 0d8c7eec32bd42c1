package com.bririlin.appstudio.install;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An AsyncTask-like task whose background work runs at a chosen thread priority. Tasks started
 * with {@link #execute(Object[])} share one worker and queue by task priority (a lower value runs
 * first, as with Android thread priorities); {@link #executeOnExecutor(Executor, Object[])} runs
 * on the given executor. The result or the cancellation is delivered on the main thread.
 */
public abstract class AppStudioAsyncTask<Params, Progress, Result> {

    /**
     * One core thread, so tasks started with execute() run one at a time. The priority queue only
     * reorders tasks waiting behind the running one, and it needs every queued Runnable to be
     * Comparable, which PrioritizedRunnable is.
     */
    private static final Executor DEFAULT_EXECUTOR = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final int mThreadPriority;
    private final int mTaskPriority;
    private volatile boolean mCancelled;
    private volatile Thread mWorkerThread;

    public AppStudioAsyncTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public AppStudioAsyncTask(int threadPriority) {
        this(threadPriority, Process.THREAD_PRIORITY_DEFAULT);
    }

    public AppStudioAsyncTask(int threadPriority, int taskPriority) {
        mThreadPriority = threadPriority;
        mTaskPriority = taskPriority;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Marks the task cancelled; a running background step is interrupted only when asked to.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        Thread worker = mWorkerThread;
        if (mayInterruptIfRunning && worker != null) {
            worker.interrupt();
        }
        return true;
    }

    public final AppStudioAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DEFAULT_EXECUTOR, params);
    }

    public final AppStudioAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        // Runs on the calling thread before the task is queued, which is the main thread only if
        // the caller is on it.
        onPreExecute();
        executor.execute(new PrioritizedRunnable() {
            @Override
            public void run() {
                Result result = null;
                // A task cancelled before its turn skips doInBackground and reaches onCancelled
                // with a null result.
                if (!mCancelled) {
                    mWorkerThread = Thread.currentThread();
                    // Set on every run because a pooled thread keeps whatever priority the
                    // previous task gave it.
                    Process.setThreadPriority(mThreadPriority);
                    try {
                        result = doInBackground(params);
                    } finally {
                        mWorkerThread = null;
                        // Clears an interrupt from cancel(true) so it does not carry over to the
                        // next task on the same pooled thread.
                        Thread.interrupted();
                    }
                }
                final Result finalResult = result;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, so a cancel that comes after
                        // doInBackground finished still leads to onCancelled.
                        if (mCancelled) {
                            onCancelled(finalResult);
                        } else {
                            onPostExecute(finalResult);
                        }
                    }
                });
            }
        });
        return this;
    }

    /** Orders the tasks queued on the shared worker by their task priority. */
    private abstract class PrioritizedRunnable implements Runnable, Comparable<PrioritizedRunnable> {
        @Override
        public int compareTo(PrioritizedRunnable other) {
            // Lower runs first: THREAD_PRIORITY_DEFAULT (0) comes before
            // THREAD_PRIORITY_LESS_FAVORABLE (+1). Tasks of equal priority keep no set order.
            return Integer.compare(mTaskPriority, other.owner().mTaskPriority);
        }

        private AppStudioAsyncTask<?, ?, ?> owner() {
            return AppStudioAsyncTask.this;
        }
    }
}
