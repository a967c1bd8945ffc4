package co.paralleluniverse.db.tree.monitoring;

/**
 * Records what the engine does.
 */
public interface PerformanceMonitor {
    long nanoTime();
}
