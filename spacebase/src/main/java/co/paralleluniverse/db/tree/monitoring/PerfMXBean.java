package co.paralleluniverse.db.tree.monitoring;

import java.util.Map;

/**
 * The engine's performance as seen over JMX.
 */
public interface PerfMXBean {
    /**
     * Jobs done so far, by operation kind (e.g. Insert, Delete, SpatialVisit).
     */
    Map<String, Long> getJobsDone();

    /**
     * Mean time from start to end of all jobs done so far, in microseconds.
     */
    double getMeanLatencyMicros();

    /**
     * Jobs waiting in the scheduler.
     */
    int getQueueLength();
}
