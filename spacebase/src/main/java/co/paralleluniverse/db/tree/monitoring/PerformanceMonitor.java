package co.paralleluniverse.db.tree.monitoring;

/**
 * Records what the engine does.
 */
public interface PerformanceMonitor {
    long nanoTime();

    /**
     * Called once when a job ends. opName is the simple class name of the job's operation;
     * startNanos was taken from nanoTime() when the job started.
     */
    void jobDone(String opName, long startNanos);
}
