/*
 * Checks that a store's monitoring reflects its configuration and activity. It reads attributes
 * from the platform MBean server by ObjectName, or counters from the shared Dropwizard metric
 * registry. Each test builds a named store, drives inserts or a full query, and compares the
 * reported figures. Performance beans sit under the SpaceBase domain, and Structure, Params and
 * ForkJoinScheduler beans sit under PUDB. Every test shuts its stores down, and some tests check
 * that shutdown unregisters the beans and removes the metric names.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import java.lang.management.ManagementFactory;
import jsr166e.ForkJoinPool;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import static org.junit.Assert.*;
import org.junit.Test;

public class MonitoringTest {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    private static ObjectName name(String domain, String type, String store) throws Exception {
        return new ObjectName(domain + ":type=" + type + ",name=" + store);
    }

    /**
     * Always 2-D, width 8, compressed and single precision; callers vary only the monitoring type,
     * and passing null gives a store with no monitoring.
     */
    private static SpaceBase<Integer> build(String name, MonitorType type) {
        return new SpaceBaseBuilder().setDimensions(2).setNodeWidth(8).setCompressed(true).setSinglePrecision(true)
                .setMonitoringType(type).build(name);
    }

    /**
     * Element i gets the unit square from (i, i) to (i+1, i+1), so successive elements run along
     * the diagonal.
     */
    private static void insert(SpaceBase<Integer> sb, int from, int to) {
        for (int i = from; i < to; i++)
            sb.insert(i, AABB.create(i, i + 1, i, i + 1));
    }

    private static void queryAll(SpaceBase<Integer> sb) {
        // Accepting every container and element makes one call visit the whole store; the visitor
        // discards what it receives.
        sb.query(new SpatialQuery<Integer>() {
            @Override
            public Result queryContainer(AABB aabb) {
                return Result.SOME;
            }

            @Override
            public boolean queryElement(AABB aabb, Integer elem) {
                return true;
            }
        }, new SpatialVisitor<Integer>() {
            @Override
            public void visit(Integer elem, SpatialToken token) {
            }

            @Override
            public void done() {
            }
        });
    }

    private long jobsDone(ObjectName perf, String op) throws Exception {
        // JobsDone is tabular data keyed by operation name; a missing row is read as 0 so that an
        // operation with no recorded jobs counts as zero.
        final CompositeData row = ((TabularData) server.getAttribute(perf, "JobsDone")).get(new Object[]{op});
        return row == null ? 0 : (Long) row.get("value");
    }

    @Test
    public void jmxBeansShowWhatTheStoreDoes() throws Exception {
        final SpaceBase<Integer> sb = build("monJmx", MonitorType.JMX);
        final ObjectName perf = name("SpaceBase", "Performance", "monJmx");
        final ObjectName structure = name("PUDB", "Structure", "monJmx");
        final ObjectName params = name("PUDB", "Params", "monJmx");

        assertEquals(2, server.getAttribute(params, "Dimensions"));
        assertEquals(8, server.getAttribute(params, "NodeWidth"));
        assertEquals(2, server.getAttribute(params, "_m"));
        assertEquals(true, server.getAttribute(params, "Compressed"));
        assertEquals(true, server.getAttribute(params, "SinglePrecision"));

        insert(sb, 0, 5);
        // Five elements fit in one node of width 8, so the tree is a single root: height 1 and one
        // node.
        assertEquals(1, server.getAttribute(structure, "Height"));
        assertEquals(1, server.getAttribute(structure, "NodeCount"));
        assertEquals(5, server.getAttribute(structure, "ElementCount"));
        insert(sb, 5, 100);
        assertEquals(100, server.getAttribute(structure, "ElementCount"));
        // 100 elements at most 8 per node need 13 leaves, then 2 parents, then a root, which makes
        // at least three levels.
        assertTrue((Integer) server.getAttribute(structure, "Height") >= 3);
        // at least 13 leaves, 2 nodes above them and the root
        assertTrue((Integer) server.getAttribute(structure, "NodeCount") >= 16);

        // The count is read before the query, so the check does not depend on whether earlier
        // queries were counted.
        final long queries = jobsDone(perf, "QueryVisit");
        queryAll(sb);
        // One job per insert call across both batches, 5 + 95 = 100.
        assertEquals(100, jobsDone(perf, "Insert"));
        assertEquals(queries + 1, jobsDone(perf, "QueryVisit"));
        assertTrue((Double) server.getAttribute(perf, "MeanLatencyMicros") > 0);
        // Every call so far ran synchronously and has returned, so nothing should be waiting.
        assertEquals(0, server.getAttribute(perf, "QueueLength"));
        sb.shutdown();
    }

    @Test
    public void parallelStoreShowsItsForkJoinScheduler() throws Exception {
        // A fork-join executor is what makes the store expose a ForkJoinScheduler bean, which is
        // found under the store's name.
        final SpaceBase<Integer> sb = new SpaceBaseBuilder().setDimensions(2).setContentionBackpressure(2)
                .setExecutor(new ForkJoinPool(4, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true)).build("monFJ");
        final ObjectName scheduler = name("PUDB", "ForkJoinScheduler", "monFJ");
        insert(sb, 0, 100);
        // Only the type of HighContentionLocks is checked, not its contents.
        assertTrue(server.getAttribute(scheduler, "HighContentionLocks") instanceof TabularData);
        sb.shutdown();
        assertFalse(server.isRegistered(scheduler));
    }

    @Test
    public void shutdownRemovesTheBeans() throws Exception {
        final ObjectName[] beans = {name("SpaceBase", "Performance", "monAgain"), name("PUDB", "Structure", "monAgain"), name("PUDB", "Params", "monAgain")};
        // The store is built and shut down at once, and the same name is then reused to show that
        // all three beans are registered again.
        build("monAgain", MonitorType.JMX).shutdown();
        for (ObjectName bean : beans)
            assertFalse(server.isRegistered(bean));
        final SpaceBase<Integer> sb = build("monAgain", MonitorType.JMX);
        for (ObjectName bean : beans)
            assertTrue(server.isRegistered(bean));
        sb.shutdown();
    }

    @Test
    public void metricsGetTheFiguresAndNoneRecordsNothing() throws Exception {
        // The registry named SpaceBase is shared across the process, so every check is limited to
        // names prefixed with this store's name.
        final MetricRegistry registry = SharedMetricRegistries.getOrCreate("SpaceBase");
        final SpaceBase<Integer> sb = build("monMetrics", MonitorType.METRICS);
        // METRICS monitoring does not register the JMX Performance bean.
        assertFalse(server.isRegistered(name("SpaceBase", "Performance", "monMetrics")));
        insert(sb, 0, 10);
        // Timer names take the form SpaceBase.<store>.<operation>, so ten inserts give a count of
        // 10.
        assertEquals(10, registry.timer("SpaceBase.monMetrics.Insert").getCount());
        assertEquals(0, registry.getGauges().get("SpaceBase.monMetrics.queueLength").getValue());
        sb.shutdown();
        // After shutdown, no metric under this store's prefix remains.
        assertTrue(registry.getNames().stream().noneMatch(n -> n.startsWith("SpaceBase.monMetrics.")));

        // A null monitoring type must produce neither a JMX bean nor any metric for the store.
        final SpaceBase<Integer> none = build("monNone", null);
        insert(none, 0, 10);
        assertFalse(server.isRegistered(name("SpaceBase", "Performance", "monNone")));
        assertTrue(registry.getNames().stream().noneMatch(n -> n.startsWith("SpaceBase.monNone.")));
        none.shutdown();
    }
}
