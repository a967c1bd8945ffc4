/*
 * JMX management interface reporting a fork-join scheduler's high-contention locks.
 */
package co.paralleluniverse.db.tree.monitoring;

import java.util.Map;

public interface ForkJoinSchedulerMXBean {
    Map<String, Integer> getHighContentionLocks();
}
