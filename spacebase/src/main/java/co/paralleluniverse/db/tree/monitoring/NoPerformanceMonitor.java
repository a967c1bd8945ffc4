/*
 * Records nothing: nanoTime reads the system clock and jobDone discards its arguments.
 */
package co.paralleluniverse.db.tree.monitoring;

/**
 * Records nothing.
 */
public class NoPerformanceMonitor implements PerformanceMonitor {
    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public void jobDone(String opName, long startNanos) {
    }
}
