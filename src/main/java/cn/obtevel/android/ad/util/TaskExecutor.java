/*
 * Shared holder of one cached thread pool that runs submitted Runnables such as HttpRequest on
 * background threads, creating threads as needed and reusing idle ones.
 */
package cn.obtevel.android.ad.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private static TaskExecutor instance = null;

    private ExecutorService executor;

    private TaskExecutor() {
        this.executor = Executors.newCachedThreadPool();
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public final void execute(final Runnable runnable) {
        this.executor.submit(runnable);
    }

}
