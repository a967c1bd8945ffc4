package co.paralleluniverse.db.tree.monitoring;

/**
 * Reports the engine's performance to a metrics registry.
 */
public class MetricsPerformanceMonitor implements PerformanceMonitor {
    public MetricsPerformanceMonitor(String productName, String name) {
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }
}
