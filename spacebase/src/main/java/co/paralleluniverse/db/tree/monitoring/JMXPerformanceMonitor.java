/*
 * Counts finished jobs and their time, and serves the figures over JMX. jobDone adds to three
 * lock-free counters: one per operation name, a total count and a total of elapsed nanoseconds.
 * The getters sum these on read, so a read taken during updates may mix counts from before and
 * after a job. The queue length is read live from the scheduler passed to setStore.
 * DbParamsMonitor and JMXForkJoinSchedulerMonitor also use the static register and unregister.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * JMX view of the engine's performance, registered as
 * {@code <productName>:type=Performance,name=<store>}.
 */
public class JMXPerformanceMonitor implements PerformanceMonitor, PerfMXBean {
    private final ObjectName mbeanName;
    private final Map<String, LongAdder> jobsDone = new ConcurrentHashMap<String, LongAdder>();
    private final LongAdder jobs = new LongAdder();
    private final LongAdder jobNanos = new LongAdder();
    private volatile Scheduler scheduler;

    public JMXPerformanceMonitor(String productName, String name, Class<?> mxbeanInterface) {
        // Wrapping the bean in a StandardMBean with the MXBean flag set exposes the attributes the
        // given interface declares.
        this.mbeanName = register(new StandardMBean(this, (Class<Object>) mxbeanInterface, true), productName, "Performance", name);
    }

    /**
     * For a subclass that reports elsewhere: no MBean is registered.
     */
    protected JMXPerformanceMonitor() {
        // With no name, unregisterMBean does nothing.
        this.mbeanName = null;
    }

    public void setStore(Tree tree, Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void unregisterMBean() {
        if (mbeanName != null)
            unregister(mbeanName);
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public void jobDone(String opName, long startNanos) {
        // computeIfAbsent creates the counter for a new operation name once, even under concurrent
        // calls.
        jobsDone.computeIfAbsent(opName, k -> new LongAdder()).increment();
        jobs.increment();
        jobNanos.add(nanoTime() - startNanos);
    }

    @Override
    public Map<String, Long> getJobsDone() {
        final Map<String, Long> map = new TreeMap<String, Long>();
        for (Map.Entry<String, LongAdder> e : jobsDone.entrySet())
            map.put(e.getKey(), e.getValue().sum());
        return map;
    }

    @Override
    public double getMeanLatencyMicros() {
        final long n = jobs.sum();
        // Example: 4 jobs totalling 2,000,000 ns give 2000 µs and a mean of 500. With no jobs this
        // returns 0 rather than dividing by zero.
        return n == 0 ? 0 : jobNanos.sum() / 1000.0 / n;
    }

    @Override
    public int getQueueLength() {
        // The volatile field is read once, so the null check and the call use the same scheduler.
        // Before setStore this reports 0.
        final Scheduler s = scheduler;
        return s != null ? s.getQueueLength() : 0;
    }

    /**
     * Registers bean on the platform MBeanServer as {@code <domain>:type=<type>,name=<name>},
     * replacing a bean already registered under that name.
     */
    public static ObjectName register(Object bean, String domain, String type, String name) {
        try {
            final ObjectName objectName = new ObjectName(domain + ":type=" + type + ",name=" + name);
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (server.isRegistered(objectName))
                unregister(objectName);
            server.registerMBean(bean, objectName);
            return objectName;
        } catch (JMException e) {
            // Any JMX failure, such as a malformed name, becomes an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public static void unregister(ObjectName objectName) {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (InstanceNotFoundException e) {
            // already gone
        } catch (JMException e) {
            throw new RuntimeException(e);
        }
    }
}
