package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import java.util.Map;

import jsr166e.ForkJoinPool;

/**
 * Reports the fork-join scheduler to the shared metrics registry "PUDB" instead of JMX: the
 * counter {@code PUDB.<store>.tasks} and the gauge {@code PUDB.<store>.highContentionLocks}.
 */
public class MetricsForkJoinSchedulerMonitor extends JMXForkJoinSchedulerMonitor {
    private final MetricRegistry registry = SharedMetricRegistries.getOrCreate("PUDB");
    private final String prefix;
    private final Counter tasks;

    public MetricsForkJoinSchedulerMonitor(String name, ForkJoinPool pool, Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        super(name, highContentionLocks, false);
        this.prefix = MetricRegistry.name("PUDB", name);
        unregister(); // the metrics of an earlier store of the same name
        this.tasks = registry.counter(MetricRegistry.name(prefix, "tasks"));
        registry.register(MetricRegistry.name(prefix, "highContentionLocks"), (Gauge<Integer>) () -> getHighContentionLocks().size());
    }

    @Override
    public void doneTask(long run) {
        tasks.inc();
    }

    @Override
    public void unregister() {
        registry.removeMatching((n, m) -> n.startsWith(prefix + "."));
    }
}
