/*
 * Adapts NoPerformanceMonitor to the spatial monitor interface, adding no members.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;

class NoSpatialPerformanceMonitor extends NoPerformanceMonitor implements SpatialPerformanceMonitor {
}
