package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

/**
 * JMX view of the engine's performance.
 */
public class JMXPerformanceMonitor implements PerformanceMonitor {
    public JMXPerformanceMonitor(String productName, String name, Class<?> mxbeanInterface) {
    }

    public void setStore(Tree tree, Scheduler scheduler) {
    }

    public void unregisterMBean() {
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }
}
