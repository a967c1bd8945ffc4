// Stand-in for the fork-join preview library: a thin layer over the JDK pool, written from its callers in this repository.
package jsr166e;

import java.lang.Thread.UncaughtExceptionHandler;

public class ForkJoinPool extends java.util.concurrent.ForkJoinPool {
    public ForkJoinPool() {
    }

    public ForkJoinPool(int parallelism) {
        super(parallelism);
    }

    public ForkJoinPool(int parallelism, ForkJoinWorkerThreadFactory factory, UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode);
    }
}
