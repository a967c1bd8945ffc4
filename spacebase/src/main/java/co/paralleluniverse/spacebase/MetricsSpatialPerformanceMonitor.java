/*
 * Makes the metrics performance monitor serve as a spatial one, passing its superclass "SpaceBase"
 * and the given name.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;

class MetricsSpatialPerformanceMonitor extends MetricsPerformanceMonitor implements SpatialPerformanceMonitor {
    MetricsSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name);
    }
}
