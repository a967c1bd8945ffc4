// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinTask;

public final class ForkJoinUtil {
    private ForkJoinUtil() {
    }

    /**
     * The pool of the current worker thread; on a plain thread, an executor that runs each
     * command at once in the calling thread.
     */
    public static Executor getPool() {
        final Executor pool = ForkJoinTask.getPool();
        return pool != null ? pool : Runnable::run;
    }

    public static boolean inForkJoinPool() {
        return ForkJoinTask.inForkJoinPool();
    }
}
