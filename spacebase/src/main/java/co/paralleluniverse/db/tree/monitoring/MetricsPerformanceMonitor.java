package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import java.util.concurrent.TimeUnit;

/**
 * Reports the engine's performance to the shared metrics registry named after the product: a
 * timer per operation kind, {@code <productName>.<store>.<op>}, and the gauge
 * {@code <productName>.<store>.queueLength}. No MBean is registered.
 */
public class MetricsPerformanceMonitor extends JMXPerformanceMonitor {
    private final MetricRegistry registry;
    private final String prefix;

    public MetricsPerformanceMonitor(String productName, String name) {
        this.registry = SharedMetricRegistries.getOrCreate(productName);
        this.prefix = MetricRegistry.name(productName, name);
        removeMetrics(); // those of an earlier store of the same name
    }

    @Override
    public void setStore(Tree tree, final Scheduler scheduler) {
        registry.register(MetricRegistry.name(prefix, "queueLength"), (Gauge<Integer>) scheduler::getQueueLength);
    }

    @Override
    public void unregisterMBean() {
        removeMetrics();
    }

    @Override
    public void jobDone(String opName, long startNanos) {
        registry.timer(MetricRegistry.name(prefix, opName)).update(nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }

    private void removeMetrics() {
        registry.removeMatching((name, metric) -> name.startsWith(prefix + "."));
    }
}
