/*
 * Publishes the fork-join scheduler's high-contention locks over JMX. It keeps the map it is
 * given, not a copy, and converts it on each read, so readers see the map's current contents. A
 * subclass can pass registerMBean false to skip registration, and then unregister does nothing.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import java.util.HashMap;
import java.util.Map;
import javax.management.ObjectName;

import jsr166e.ForkJoinPool;

/**
 * JMX view of the fork-join scheduler, registered as
 * {@code PUDB:type=ForkJoinScheduler,name=<store>}: its high-contention locks.
 */
public class JMXForkJoinSchedulerMonitor implements ForkJoinSchedulerMXBean {
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;
    private final ObjectName mbeanName;

    public JMXForkJoinSchedulerMonitor(String name, ForkJoinPool pool, Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        this(name, highContentionLocks, true);
    }

    protected JMXForkJoinSchedulerMonitor(String name, Map<ForkJoinReadWriteLock, Integer> highContentionLocks, boolean registerMBean) {
        this.highContentionLocks = highContentionLocks;
        // mbeanName stays null when registration is skipped, and unregister checks for that.
        this.mbeanName = registerMBean ? JMXPerformanceMonitor.register(this, "PUDB", "ForkJoinScheduler", name) : null;
    }

    /**
     * Called when a task has run for the run-th time. The bean has no figure for it.
     */
    public void doneTask(long run) {
    }

    public void unregister() {
        if (mbeanName != null)
            JMXPerformanceMonitor.unregister(mbeanName);
    }

    @Override
    public Map<String, Integer> getHighContentionLocks() {
        // Keys become the locks' toString text, so two locks with the same text leave one entry. A
        // null map reads as empty.
        final Map<String, Integer> map = new HashMap<String, Integer>();
        if (highContentionLocks != null) {
            for (Map.Entry<ForkJoinReadWriteLock, Integer> e : highContentionLocks.entrySet())
                map.put(e.getKey().toString(), e.getValue());
        }
        return map;
    }
}
