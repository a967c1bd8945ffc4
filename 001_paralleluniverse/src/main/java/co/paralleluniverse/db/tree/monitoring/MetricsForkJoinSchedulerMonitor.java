package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import java.util.Map;

import jsr166e.ForkJoinPool;

/**
 * Reports the fork-join scheduler to a metrics registry.
 */
public class MetricsForkJoinSchedulerMonitor extends JMXForkJoinSchedulerMonitor {
    public MetricsForkJoinSchedulerMonitor(String name, ForkJoinPool pool, Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        super(name, pool, highContentionLocks);
    }
}
