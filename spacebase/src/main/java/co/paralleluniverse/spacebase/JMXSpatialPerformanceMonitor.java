/*
 * Makes the JMX performance monitor serve as a spatial one, passing its superclass "SpaceBase",
 * the given name and the PerfMXBean interface.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerfMXBean;

class JMXSpatialPerformanceMonitor extends JMXPerformanceMonitor implements SpatialPerformanceMonitor {
    JMXSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name, PerfMXBean.class);
    }
}
