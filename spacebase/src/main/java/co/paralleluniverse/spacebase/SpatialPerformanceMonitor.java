/*
 * Marker type for performance monitors of the spatial store.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

public interface SpatialPerformanceMonitor extends PerformanceMonitor {
}
