package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import java.util.HashMap;
import java.util.Map;

import jsr166e.ForkJoinPool;

/**
 * JMX view of the fork-join scheduler: its pool and its high-contention locks.
 */
public class JMXForkJoinSchedulerMonitor implements ForkJoinSchedulerMXBean {
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;

    public JMXForkJoinSchedulerMonitor(String name, ForkJoinPool pool, Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        this.highContentionLocks = highContentionLocks;
    }

    public void doneTask(long run) {
    }

    public void unregister() {
    }

    @Override
    public Map<String, Integer> getHighContentionLocks() {
        final Map<String, Integer> map = new HashMap<String, Integer>();
        if (highContentionLocks != null) {
            for (Map.Entry<ForkJoinReadWriteLock, Integer> e : highContentionLocks.entrySet())
                map.put(e.getKey().toString(), e.getValue());
        }
        return map;
    }
}
